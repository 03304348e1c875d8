/*
 * Offers a dialog of date-range presets and reports the user's choice to an OnChangedListener. The
 * rolling presets (last 3 and 24 hours) are reported as a duration with a null range. The calendar
 * presets are reported with duration 0 and a concrete TimeRange. The custom item opens
 * EditPeriodActivity, whose result the caller must forward through onActivityResult, where it
 * comes back under the select_ellipsis preset.
 */
package com.evsadex.fortmonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.evsadex.fortmonitor.backend.data.TimeRange;

class DateRangeHelper {
    /**
     * Durations are in milliseconds: 3 × 3,600,000 = 10,800,000 ms, and HOURS_24 works out to
     * 86,400,000 ms.
     */
    private static final long HOURS_3 = 3 * DateUtils.HOUR_IN_MILLIS;
    private static final long HOURS_24 = 24 * DateUtils.HOUR_IN_MILLIS;

    /**
     * The dialog shows the items in this order, and its click index is mapped straight back into
     * this array, so reordering entries changes both the list and the mapping together.
     */
    private static final int[] DATE_RANGE_PRESET_IDS = {
        R.string.last_3_hours,
        R.string.last_24_hours,
        R.string.current_day,
        R.string.previous_day,
        R.string.current_week,
        R.string.last_week,
        R.string.current_month,
        R.string.last_month,
        R.string.select_ellipsis,
    };

    interface OnChangedListener {
        /**
         * Callers get one of two shapes: a positive duration with a null timeRange, or duration 0
         * with a non-null timeRange.
         */
        void onChanged(@StringRes int presetId, long duration, TimeRange timeRange);
    }

    /**
     * Builds "start – end" from the app's shared formatter and appends the preset's caption in
     * parentheses, e.g. "… (Last 3 hours)".
     */
    static String format(@NonNull Context context, @StringRes int presetId, @NonNull TimeRange timeRange) {
        // Relies on the application context being FortMonitorApp.
        DateTimeFormatter formatter = ((FortMonitorApp)context.getApplicationContext()).getDateTimeFormatter();
        String string =
            formatter.formatDateTime(timeRange.startTimestamp) + " – " +
            formatter.formatDateTime(timeRange.endTimestamp);
        // A custom range gets no caption suffix, only the two timestamps.
        if (presetId != R.string.select_ellipsis)
            string += " (" + context.getString(presetId) + ")";
        return string;
    }

    /**
     * The same code is used when launching the editor and when matching its result in
     * onActivityResult.
     */
    private static final int REQUEST_CODE = 1019;

    static void showSelectDialog(@NonNull Fragment fragment, @NonNull TimeRange currentValue, @NonNull OnChangedListener onChangedListener) {
        showSelectDialog(null, fragment, currentValue, onChangedListener);
    }

    static void showSelectDialog(@NonNull Activity activity, @NonNull TimeRange currentValue, @NonNull OnChangedListener onChangedListener) {
        showSelectDialog(activity, null, currentValue, onChangedListener);
    }

    /**
     * Exactly one of activity or fragment is expected to be non-null, and activity wins if both
     * are given; EditPeriodActivity.open applies the same rule.
     */
    private static void showSelectDialog(@Nullable Activity activity, @Nullable Fragment fragment, @NonNull TimeRange currentValue, @NonNull OnChangedListener onChangedListener) {
        Context context = activity != null ? activity : fragment.requireContext();

        final CharSequence[] items = new CharSequence[DATE_RANGE_PRESET_IDS.length];
        for (int i = 0; i < items.length; ++i)
            items[i] = context.getString(DATE_RANGE_PRESET_IDS[i]);

        new AlertDialog.Builder(context).
            setItems(items, (dialog, which) -> {
                // which is the clicked position in items, which was built from
                // DATE_RANGE_PRESET_IDS in the same order.
                int presetId = DATE_RANGE_PRESET_IDS[which];
                switch (presetId) {
                    case R.string.last_3_hours:
                        onChangedListener.onChanged(presetId, HOURS_3, null);
                        break;
                    case R.string.last_24_hours:
                        onChangedListener.onChanged(presetId, HOURS_24, null);
                        break;
                    case R.string.current_day:
                        onChangedListener.onChanged(presetId, 0, TimeRange.today());
                        break;
                    case R.string.previous_day:
                        onChangedListener.onChanged(presetId, 0, TimeRange.yesterday());
                        break;
                    case R.string.current_week:
                        onChangedListener.onChanged(presetId, 0, TimeRange.thisWeek());
                        break;
                    case R.string.last_week:
                        onChangedListener.onChanged(presetId, 0, TimeRange.lastWeek());
                        break;
                    case R.string.current_month:
                        onChangedListener.onChanged(presetId, 0, TimeRange.thisMonth());
                        break;
                    case R.string.last_month:
                        onChangedListener.onChanged(presetId, 0, TimeRange.lastMonth());
                        break;
                    case R.string.select_ellipsis:
                        // The listener is not called here; the editor starts prefilled with
                        // currentValue, and its result arrives later through onActivityResult.
                        EditPeriodActivity.open(activity, fragment, REQUEST_CODE, currentValue);
                        break;
                }
            }).show();
    }

    static void onActivityResult(int requestCode, int resultCode, @Nullable Intent data, @NonNull OnChangedListener onChangedListener) {
        // Other request codes, a cancelled editor and a null intent are all ignored.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            long start = data.getLongExtra(EditPeriodActivity.EXTRA_START, 0);
            long end = data.getLongExtra(EditPeriodActivity.EXTRA_END, 0);
            // getLongExtra falls back to 0 for a missing extra, so zero or negative values are
            // rejected; the code does not check whether start comes before end.
            if (start > 0 && end > 0)
                onChangedListener.onChanged(R.string.select_ellipsis, 0, new TimeRange(start, end));
        }
    }
}
