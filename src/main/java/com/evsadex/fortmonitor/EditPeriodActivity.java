/*
 * Lets the user edit the start and end date and time of a period and returns both as millisecond
 * extras. The initial values come from the launch intent and are kept in a ViewModel, so edits
 * survive recreation. Each row opens a picker dialog fragment. The fragment finds the same
 * ViewModel through the activity, changes the chosen Calendar in place, then asks the activity to
 * refresh its four value labels. The Done button returns the calendars with RESULT_OK and closes
 * the screen.
 */
package com.evsadex.fortmonitor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.evsadex.fortmonitor.backend.data.TimeRange;

import java.util.Calendar;

public class EditPeriodActivity extends BaseActionBarBackActivity {
    /**
     * These keys serve three purposes: launch extras, result extras, and the ARG_WHAT value that
     * tells a picker which calendar to edit.
     */
    public static final String EXTRA_START = "start";
    public static final String EXTRA_END = "end";

    private ViewModelImp viewModel = null;

    /**
     * When launched from a fragment, the result goes to that fragment's onActivityResult rather
     * than to its host activity.
     */
    public static void open(@Nullable Activity activity, @Nullable Fragment fragment, int requestCode, @NonNull TimeRange initValue) {
        if (activity != null)
            activity.startActivityForResult(createIntent(activity, initValue), requestCode);
        else
            fragment.startActivityForResult(createIntent(fragment.requireContext(), initValue), requestCode);
    }

    private static Intent createIntent(@NonNull Context context, @NonNull TimeRange initValue) {
        return new Intent(context, EditPeriodActivity.class).
            putExtra(EXTRA_START, initValue.startTimestamp).
            putExtra(EXTRA_END, initValue.endTimestamp);
    }

    private TextView startDateValueView;
    private TextView startTimeValueView;
    private TextView endDateValueView;
    private TextView endTimeValueView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_period);
        setSupportActionBar(findViewById(R.id.toolbar));

        viewModel = new ViewModelProvider(this).get(ViewModelImp.class);
        // The init flag makes the intent values apply only once, so a recreated activity keeps the
        // user's edits instead of resetting them.
        if (!viewModel.init) {
            // A missing extra defaults to the current time.
            viewModel.startCalendar.setTimeInMillis(getIntent().getLongExtra(EXTRA_START, System.currentTimeMillis()));
            viewModel.endCalendar.setTimeInMillis(getIntent().getLongExtra(EXTRA_END, System.currentTimeMillis()));
            viewModel.init = true;
        }

        // Each row creates a new picker and tags it with the calendar it edits.
        startDateValueView = configOption(R.id.start_date, R.string.start_date, (View v) -> showDialog(new DatePickerFragment(), EXTRA_START));
        startTimeValueView = configOption(R.id.start_time, R.string.start_time, (View v) -> showDialog(new TimePickerFragment(), EXTRA_START));
        endDateValueView = configOption(R.id.end_date, R.string.end_date, (View v) -> showDialog(new DatePickerFragment(), EXTRA_END));
        endTimeValueView = configOption(R.id.end_time, R.string.end_time, (View v) -> showDialog(new TimePickerFragment(), EXTRA_END));

        // The calendars are returned as they are, with no check that the start comes before the
        // end.
        findViewById(R.id.done_button).setOnClickListener((View view) -> {
            setResult(Activity.RESULT_OK, new Intent().
                putExtra(EXTRA_START, viewModel.startCalendar.getTimeInMillis()).
                putExtra(EXTRA_END, viewModel.endCalendar.getTimeInMillis()));
            finish();
        });

        showData();
    }

    /**
     * Each row layout holds a caption in text1 and a value in text2; the caption is set here, and
     * the value view is returned for showData to fill in.
     */
    private TextView configOption(int viewId, int captionId, View.OnClickListener clickListener) {
        View view = findViewById(viewId);
        ((TextView)view.findViewById(R.id.text1)).setText(captionId);
        view.setOnClickListener(clickListener);
        return view.findViewById(R.id.text2);
    }

    private void showData() {
        startDateValueView.setText(getDateTimeFormatter().formatDate(viewModel.startCalendar.getTimeInMillis()));
        startTimeValueView.setText(getDateTimeFormatter().formatTime(viewModel.startCalendar.getTimeInMillis()));
        endDateValueView.setText(getDateTimeFormatter().formatDate(viewModel.endCalendar.getTimeInMillis()));
        endTimeValueView.setText(getDateTimeFormatter().formatTime(viewModel.endCalendar.getTimeInMillis()));
    }

    /**
     * The target is passed through fragment arguments, so a recreated picker still knows which
     * calendar to edit.
     */
    private void showDialog(PickerFragment pickerFragment, String what) {
        Bundle args = new Bundle();
        args.putString(ARG_WHAT, what);
        pickerFragment.setArguments(args);
        pickerFragment.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * It must be public and static with a no-argument constructor so that ViewModelProvider's
     * default factory can instantiate it.
     */
    public static class ViewModelImp extends ViewModel {
        boolean init = false;
        final Calendar startCalendar = Calendar.getInstance();
        final Calendar endCalendar = Calendar.getInstance();
    }

    private static final String ARG_WHAT = "what";

    /**
     * The calendar is resolved in onCreate, before onCreateDialog reads it, and it is the
     * ViewModel's own instance, so edits change the activity's state directly.
     */
    private static abstract class PickerFragment extends DialogFragment {
        Calendar calendar;
        EditPeriodActivity activity;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity = (EditPeriodActivity) requireActivity();
            ViewModelImp viewModel = new ViewModelProvider(requireActivity()).get(ViewModelImp.class);
            // With no arguments it falls back to the start calendar; an unknown value gets a fresh
            // Calendar that is not in the ViewModel, so changes to it are not kept.
            String what = EXTRA_START;
            if (getArguments() != null)
                what = getArguments().getString(ARG_WHAT, EXTRA_START);
            switch(what) {
                case EXTRA_START:
                    calendar = viewModel.startCalendar;
                    break;
                case EXTRA_END:
                    calendar = viewModel.endCalendar;
                    break;
                default:
                    calendar = Calendar.getInstance();
                    break;
            }
        }
    }

    public static class DatePickerFragment extends PickerFragment implements DatePickerDialog.OnDateSetListener {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(requireContext(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // The month is zero-based, as Calendar expects; the time of day is left unchanged.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            activity.showData();
        }
    }

    public static class TimePickerFragment extends PickerFragment implements TimePickerDialog.OnTimeSetListener {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            return new TimePickerDialog(requireContext(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Seconds and milliseconds keep their previous values.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            activity.showData();
        }
    }
}
