/*
 * Shows alerts for a chosen date range, with a range picker, loading, error and empty state views,
 * and a refresh action. The presets last 3 hours, last 24 hours and current day read the shared
 * alerts data source and filter it here. Every other preset fetches its own list into the
 * ViewModel. State lives in ViewModelImp, so it outlasts fragment re-creation. Results reach the
 * screen only through its callback, which is set between onResume and onPause, and showData
 * rebuilds the adapter's list, the range text and the state views from whichever source applies.
 */
package com.evsadex.fortmonitor;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsadex.fortmonitor.backend.ChangesHandler;
import com.evsadex.fortmonitor.backend.DataSource;
import com.evsadex.fortmonitor.backend.Result;
import com.evsadex.fortmonitor.backend.data.Alert;
import com.evsadex.fortmonitor.backend.data.Target;
import com.evsadex.fortmonitor.backend.data.TimeRange;
import com.evsadex.fortmonitor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class AlertsFragment extends BaseFragment {

    private ViewModelImp viewModel;
    private TextView dateRangeTextView;
    private DataViewHelper dataViewHelper;
    private Adapter adapter;
    /**
     * Guards showData, which touches views, so it does not run before onCreateView has built them.
     */
    private boolean isViewCreated = false;

    @NonNull
    public static AlertsFragment createInstance() {
        return new AlertsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel outlives re-creation of the fragment, so the null check makes the data
        // source subscription happen once per ViewModel; onCleared removes it.
        viewModel = new ViewModelProvider(this).get(ViewModelImp.class);
        if (viewModel.dataSource == null) {
            viewModel.dataSource = getBackend().getAlertsSource();
            viewModel.dataSource.subscribeToChanges(viewModel.changesHandler);
        }

        adapter = new Adapter();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alerts, container, false);
        dateRangeTextView = view.findViewById(R.id.date_time_range_selector_text);
        // The picker reports the chosen preset, interval and range to onDateRangeChanged.
        view.findViewById(R.id.date_time_range_selector).setOnClickListener(v -> DateRangeHelper.showSelectDialog(this, viewModel.timeRange, this::onDateRangeChanged));
        // Its refresh action runs requestData for whichever mode is active.
        dataViewHelper = new DataViewHelper(view, R.id.progress, R.id.error, R.id.empty,
                R.drawable.ic_alert_black_24dp, R.id.swipe_refresh, () -> requestData());
        RecyclerView listView = view.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        final int topBottomItemDecoration = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_without_half_spacing);
        // Adds the extra margin above the first row and below the last, so only the two ends of
        // the list get it.
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position == 0) outRect.top = topBottomItemDecoration;
                // The adapter null check guards the last-row test.
                if (parent.getAdapter() != null && (position == (parent.getAdapter().getItemCount() - 1)))
                    outRect.bottom = topBottomItemDecoration;
            }
        });
        listView.setAdapter(adapter);

        // Set before showData so the guard in handleDataChanges lets later redraws through;
        // showing at once refills the list from the ViewModel after re-creation.
        isViewCreated = true;
        showData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Results delivered while paused were not drawn, so the state is shown right away to catch
        // up.
        viewModel.callback = this::handleDataChanges;
        handleDataChanges();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without the callback, ViewModel results stop touching this fragment's views while it is
        // not resumed.
        viewModel.callback = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // DateRangeHelper reads the custom range returned from its picker and forwards it to
        // onDateRangeChanged.
        DateRangeHelper.onActivityResult(requestCode, resultCode, data, this::onDateRangeChanged);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads when the preset changes, or under the custom preset when the range differs; picking
     * the same preset again does nothing.
     */
    private void onDateRangeChanged(int presetId, long interval, TimeRange timeRange) {
        if (viewModel.presetId != presetId ||
                ((presetId == R.string.select_ellipsis) && !TimeRange.equals(viewModel.timeRange, timeRange))) {
            viewModel.presetId = presetId;
            viewModel.interval = interval;
            viewModel.timeRange = timeRange;
            // The old range's list is emptied first, so it is not shown while the new one loads.
            viewModel.alerts.clear();
            requestData();
        }
    }

    /**
     * In local mode the ViewModel list is shown as is. Otherwise the shared source is filtered to
     * alerts whose end time, or start time if not ended, is later than the range start: with a
     * range start of 500, an open alert started at 600 is kept and one ended at 400 is dropped.
     * Only the start bound is tested.
     */
    private void showData() {
        // Interval presets rebuild the range from the stored interval on every show.
        if (viewModel.interval > 0) viewModel.timeRange = TimeRange.interval(viewModel.interval);
        boolean isLocalDataUsed = isLocalDataUsed();
        adapter.data.clear();
        if (isLocalDataUsed) adapter.data.addAll(viewModel.alerts);
        else {
            for (Alert alert : viewModel.dataSource.getData()) {
                // An alert whose end timestamp is not positive is judged by its start.
                long timestamp = alert.timeRange.endTimestamp > 0 ? alert.timeRange.endTimestamp : alert.timeRange.startTimestamp;
                if (timestamp > viewModel.timeRange.startTimestamp) adapter.data.add(alert);
            }
        }
        adapter.notifyDataSetChanged();
        dateRangeTextView.setText(DateRangeHelper.format(requireContext(), viewModel.presetId, viewModel.timeRange));
        // In local mode loading and error come from the ViewModel flags; otherwise they come from
        // the data source, where preparing also counts as loading.
        boolean isLoading = isLocalDataUsed ? viewModel.isLoading : (viewModel.dataSource.isLoading() || viewModel.dataSource.isPreparing());
        boolean isError = isLocalDataUsed ? viewModel.isError : viewModel.dataSource.isError();
        dataViewHelper.handleChanges(isLoading, isError, adapter.getItemCount());
    }

    private void handleDataChanges() {
        if (isViewCreated) showData();
    }

    /**
     * Only the three shared-source presets read the data source; any other id, including the
     * custom one, uses the ViewModel's own list.
     */
    private boolean isLocalDataUsed() {
        return (viewModel.presetId != R.string.last_3_hours) &&
                (viewModel.presetId != R.string.last_24_hours) &&
                (viewModel.presetId != R.string.current_day);
    }

    /**
     * In local mode both backend calls capture the same range object, so their results are dropped
     * once a newer range has been chosen. A fetch result only replaces the list, while a request
     * result also ends loading and sets the error flag.
     */
    private void requestData() {
        if (isLocalDataUsed()) {
            viewModel.isError = false;
            viewModel.isLoading = true;
            final TimeRange timeRange = viewModel.timeRange;
            getBackend().fetchAlertsList(timeRange, (result, list) -> viewModel.handleResultFetch(timeRange, result, list));
            getBackend().requestAlertsList(timeRange, (result, list) -> viewModel.handleResultRequest(timeRange, result, list));
            // Shows the loading state before any answer arrives.
            handleDataChanges();
        } else viewModel.dataSource.requestData();
    }

    /**
     * Only the ViewModel state is reset; nothing is reloaded or redrawn here, and the local alert
     * list is kept.
     */
    public void resetTimeRange() {
        viewModel.presetId = R.string.current_day;
        viewModel.timeRange = TimeRange.today();
        viewModel.interval = 0;
    }

    /**
     * Holds the range choice, the local alert list, its load flags and the data source
     * subscription across fragment re-creation.
     */
    public static class ViewModelImp extends ViewModel {
        /**
         * Set by onResume and cleared by onPause; each result path runs it only when it is not
         * null.
         */
        Runnable callback = null;
        DataSource<List<Alert>> dataSource;

        boolean isLoading = false, isError = false;
        final List<Alert> alerts = new ArrayList<>();

        int presetId = R.string.current_day;
        TimeRange timeRange = TimeRange.today();
        long interval = 0;

        /**
         * Registered once with the data source; it forwards each change to the fragment that is
         * currently resumed, if any.
         */
        final ChangesHandler changesHandler = () -> {
            if (callback != null) callback.run();
        };

        /**
         * The results of a range that is no longer chosen are dropped.
         */
        void handleResultRequest(TimeRange timeRange, int result, Alert.List list) {
            // Compares by reference with the range captured at request time, so even an equal but
            // newly built range counts as different.
            if (timeRange != this.timeRange) return;
            isLoading = false;
            isError = result != Result.SUCCESSFUL;
            // Delegates the list update and the redraw to handleResultFetch.
            handleResultFetch(timeRange, result, list);
        }

        void handleResultFetch(TimeRange timeRange, int result, Alert.List list) {
            if (timeRange != this.timeRange) return;
            // A failed result or a missing list keeps the previous alerts.
            if ((result == Result.SUCCESSFUL) && (list != null) && (list.alerts != null)) {
                alerts.clear();
                alerts.addAll(list.alerts);
            }
            if (callback != null) callback.run();
        }

        @Override
        public void onCleared() {
            super.onCleared();
            // Ends the subscription made in onCreate so the source no longer holds this
            // ViewModel's handler.
            if (dataSource != null) dataSource.unsubscribeFromChanges(changesHandler);
        }
    }

    private class Adapter extends RecyclerView.Adapter<AlertViewHolder> {
        /**
         * A copy that showData rebuilds on every redraw.
         */
        final List<Alert> data = new ArrayList<>();

        @Override
        public AlertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AlertViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(AlertViewHolder holder, int position) {
            holder.bindData(data.get(position));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    private class AlertViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by bindData; the click listeners, made once in the constructor, read it so they act
         * on the alert bound at click time.
         */
        Alert alert = null;

        final ImageView bellView = itemView.findViewById(R.id.image);

        final TextView targetView = itemView.findViewById(R.id.target);
        final TextView textView = itemView.findViewById(R.id.text);
        final View sensorContainerView = itemView.findViewById(R.id.sensor);
        final TextView sensorNameView = itemView.findViewById(R.id.sensor_name);
        final ImageView sensorIconView = itemView.findViewById(R.id.sensor_image);
        final TextView timeFromView = itemView.findViewById(R.id.time_from_text);
        final TextView timeToView = itemView.findViewById(R.id.time_to_text);
        final View durationContainerView = itemView.findViewById(R.id.duration);
        final TextView durationView = itemView.findViewById(R.id.duration_text);

        AlertViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alert, parent, false));
            itemView.setOnClickListener(v -> MapActivity.openAlertTrack(requireContext(), alert));
            itemView.findViewById(R.id.more).setOnClickListener(v -> {
                PopupMenu menu = new PopupMenu(requireContext(), v);
                menu.inflate(R.menu.item_alert);
                menu.setOnMenuItemClickListener(menuItem -> {
                    if (menuItem.getItemId() == R.id.about_object) {
                        // Only the about-object item opens anything, yet every click is reported
                        // as handled.
                        TargetActivity.open(requireContext(), alert.targetId);
                    }
                    return true;
                });
                menu.show();
            });
        }

        void bindData(Alert alert) {
            this.alert = alert;
            // The target may be unknown to the targets source, and then the name is left blank.
            Target target = getBackend().getTargetsSource().getData().getTarget(alert.targetId);
            ViewCompat.setBackgroundTintList(bellView, ResProvider.getAlertLevelColorStateList(alert.level));
            targetView.setText(target != null ? target.name : "");
            textView.setText(alert.text);

            // The sensor block is hidden when the alert has no sensor name.
            ViewUtils.setVisible(sensorContainerView, !TextUtils.isEmpty(alert.sensorName));
            sensorNameView.setText(alert.sensorName);
            sensorIconView.setImageResource(ResProvider.getTargetSensorDrawableId(alert.sensorIcon));

            timeFromView.setText(getDateTimeFormatter().formatDateTime(alert.timeRange.startTimestamp));
            // An alert that is not completed shows a placeholder instead of an end time, and its
            // duration block is hidden, though the duration text is still set.
            timeToView.setText(alert.isCompleted() ? getDateTimeFormatter().formatDateTime(alert.timeRange.endTimestamp) : getString(R.string.not_completed));
            ViewUtils.setVisible(durationContainerView, alert.isCompleted());
            durationView.setText(getDateTimeFormatter().formatDurationShort(alert.getDuration()));
        }
    }
}
