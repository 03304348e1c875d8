/*
 * Opens in one of three modes chosen by the intent extras: a list of objects with their current
 * markers, one object's track over a chosen period, or the track around one alert. A retained view
 * model owns the backend subscriptions, the chosen period and the loaded data, so these survive
 * recreation. The activity installs a callback only while it is resumed. Every backend answer or
 * source change lands in the view model and then reaches handleDataChanges, which clears the map
 * and redraws geofences, markers, the track and the loading, error and empty states from scratch.
 */
package com.evsadex.fortmonitor;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.evsadex.fortmonitor.backend.ChangesHandler;
import com.evsadex.fortmonitor.backend.DataSource;
import com.evsadex.fortmonitor.backend.Result;
import com.evsadex.fortmonitor.backend.data.Alert;
import com.evsadex.fortmonitor.backend.data.AlertAndTrack;
import com.evsadex.fortmonitor.backend.data.GeoFancy;
import com.evsadex.fortmonitor.backend.data.Position;
import com.evsadex.fortmonitor.backend.data.Target;
import com.evsadex.fortmonitor.backend.data.TimeRange;
import com.evsadex.fortmonitor.backend.data.Track;
import com.evsadex.fortmonitor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import stubs.map.MapView;

/**
 * Shows objects at their positions with the list of them, an object's track over a chosen
 * period, or an alert's place and the track around it; geofences are drawn in every case. Which
 * one depends on the extras: ids, an alert id, or only a target id (the track).
 */
public class MapActivity extends BaseActionBarBackActivity implements TargetsFragment.OnTargetClickListener {

    /**
     * When this array is present it selects the list mode, and it takes precedence over the other
     * extras in both onCreate and handleDataChanges.
     */
    private static final String EXTRA_TARGET_IDS = "ids";
    /**
     * Read as 0 when absent, which is the case in the list mode.
     */
    private static final String EXTRA_TARGET_ID = "target_id";
    // Alert is not Parcelable, so the fields the screen shows travel one by one.
    private static final String EXTRA_ALERT_ID = "alert_id";
    /**
     * Used as the title; an empty or missing text falls back to a generic event title.
     */
    private static final String EXTRA_ALERT_TEXT = "alert_text";
    /**
     * Read with Alert.LEVEL_NORMAL as the default and turned into the colour of the object's
     * marker.
     */
    private static final String EXTRA_ALERT_LEVEL = "alert_level";
    /**
     * The alert's start is used twice: as the subtitle time and as the moment whose nearest track
     * point gets the marker.
     */
    private static final String EXTRA_ALERT_START = "alert_start";

    /**
     * Passing an array, even one with a single id, always opens the list mode.
     */
    public static void open(Context context, long[] targetIds) {
        context.startActivity(new Intent(context, MapActivity.class)
                .putExtra(EXTRA_TARGET_IDS, targetIds));
    }

    public static void open(Context context, long targetId) {
        // Wraps the id so that a single object still gets the list with one row, not the track
        // screen.
        open(context, new long[]{targetId});
    }

    /**
     * Without the ids and alert extras, the screen falls through to the period track mode.
     */
    public static void openTrack(Context context, long targetId) {
        context.startActivity(new Intent(context, MapActivity.class)
                .putExtra(EXTRA_TARGET_ID, targetId));
    }

    /**
     * The presence of the alert id, not its value, switches on the alert mode.
     */
    public static void openAlertTrack(Context context, Alert alert) {
        context.startActivity(new Intent(context, MapActivity.class)
                .putExtra(EXTRA_TARGET_ID, alert.targetId)
                .putExtra(EXTRA_ALERT_ID, alert.id)
                .putExtra(EXTRA_ALERT_TEXT, alert.text)
                .putExtra(EXTRA_ALERT_LEVEL, alert.level)
                .putExtra(EXTRA_ALERT_START, alert.timeRange.startTimestamp));
    }

    private ViewModelImp viewModel;
    /**
     * Null outside the list mode; the null check is how the code tells the modes apart.
     */
    private long[] targetIds;
    private long targetId;
    private long alertId;
    /**
     * Taken from hasExtra, so an alert whose id is 0 still counts as an alert.
     */
    private boolean isAlert;
    private MapView mapView;
    /**
     * Set only in the period track mode, so handleDataChanges writes the period text only there.
     */
    private TextView dateRangeTextView;
    private View progressView, errorView;
    private TextView emptyView;
    /**
     * Set only in the list mode; handleDataChanges uses it there without a null check.
     */
    private TargetsFragment targetsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        targetIds = getIntent().getLongArrayExtra(EXTRA_TARGET_IDS);
        targetId = getIntent().getLongExtra(EXTRA_TARGET_ID, 0);
        isAlert = getIntent().hasExtra(EXTRA_ALERT_ID);
        alertId = getIntent().getLongExtra(EXTRA_ALERT_ID, 0);
        // A track is one object's screen and takes its tint, like the other per-object screens.
        if (targetIds == null) getTheme().applyStyle(ResProvider.getTintStyleId(targetId), true);
        // Inflated after the theme change above, so the views are created with the object's tint.
        setContentView(R.layout.activity_map);

        // The provider hands back the same view model after a configuration change, which is why
        // the source fields are null-checked below instead of being subscribed on every create.
        viewModel = new ViewModelProvider(this).get(ViewModelImp.class);
        // Subscribed once per view model; onCleared unsubscribes.
        if (viewModel.targetsSource == null) {
            viewModel.targetsSource = getBackend().getTargetsSource();
            viewModel.targetsSource.subscribeToChanges(viewModel.changesHandler);
        }
        if (viewModel.geoFanciesSource == null) {
            viewModel.geoFanciesSource = getBackend().getGeoFanciesSource();
            viewModel.geoFanciesSource.subscribeToChanges(viewModel.changesHandler);
        }

        mapView = findViewById(R.id.map_view);
        progressView = findViewById(R.id.map_progress);
        errorView = findViewById(R.id.map_error);
        emptyView = findViewById(R.id.map_empty);
        // Retry repeats the whole request, both the cache read and the server call.
        findViewById(R.id.map_retry).setOnClickListener(v -> requestData());

        // Looked up once for the titles; it is null when the object is not in the tree, and each
        // title below then drops the name.
        Target target = viewModel.targetsSource.getData().getTarget(targetId);
        if (targetIds != null) {
            setTitle(R.string.map);
            ViewUtils.setVisible(findViewById(R.id.targets_container), true);
            // After recreation the fragment manager has restored the fragment already.
            targetsFragment = (TargetsFragment) getSupportFragmentManager().findFragmentById(R.id.targets_container);
            if (targetsFragment == null) {
                targetsFragment = TargetsFragment.createMapInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.targets_container, targetsFragment).commit();
            }
        } else if (isAlert) {
            String text = getIntent().getStringExtra(EXTRA_ALERT_TEXT);
            setTitle(TextUtils.isEmpty(text) ? getString(R.string.map_event_title) : text);
            String time = getDateTimeFormatter().formatDateTime(getIntent().getLongExtra(EXTRA_ALERT_START, 0));
            if (getSupportActionBar() != null)
                getSupportActionBar().setSubtitle(target != null ? target.name + ", " + time : time);
            emptyView.setText(R.string.map_no_track_for_event);
        } else {
            setTitle(target != null ? getString(R.string.map_track_title) + " [" + target.name + "]" : getString(R.string.map_track_title));
            View selector = findViewById(R.id.date_time_range_selector);
            ViewUtils.setVisible(selector, true);
            // The dialog opens on the current range, and its picks go to onDateRangeChanged, the
            // same handler onActivityResult uses.
            selector.setOnClickListener(v -> DateRangeHelper.showSelectDialog(this, viewModel.timeRange, this::onDateRangeChanged));
            dateRangeTextView = findViewById(R.id.date_time_range_selector_text);
            emptyView.setText(R.string.map_no_track_for_period);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view model calls back into this activity only while the activity is resumed.
        viewModel.callback = this::handleDataChanges;
        // Draws what the view model already holds, for example a track loaded before a rotation,
        // before any new request goes out.
        handleDataChanges();
        // Geofences are refreshed once per view model; the cached ones show meanwhile.
        if (viewModel.isGeoFanciesNotRequestedYet && !viewModel.geoFanciesSource.isLoading()) {
            viewModel.isGeoFanciesNotRequestedYet = false;
            viewModel.geoFanciesSource.requestData();
        }
        // The list mode requests nothing itself; its markers come from the targets source and its
        // change notifications.
        if (targetIds == null && viewModel.isNotRequestedYet) requestData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Answers that arrive while paused still update the view model, and the next onResume
        // draws them.
        viewModel.callback = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Hands a range chosen on another screen to the same handler the dialog uses.
        DateRangeHelper.onActivityResult(requestCode, resultCode, data, this::onDateRangeChanged);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Row clicks of the list centre the map on the object, and it stays centred as it moves.
     */
    @Override
    public void onTargetClick(Target target) {
        // Kept in the view model so the choice survives recreation; every later redraw centres on
        // the object's newest position.
        viewModel.centeredTargetId = target.id;
        handleDataChanges();
    }

    /**
     * Picking the current preset again does nothing, and so does picking the custom entry with the
     * range already shown; any other pick resets the state and reloads.
     */
    private void onDateRangeChanged(int presetId, long interval, TimeRange timeRange) {
        // Same rule as the other period screens: another preset, or another custom range.
        if (viewModel.presetId != presetId
                || presetId == R.string.select_ellipsis && !TimeRange.equals(viewModel.timeRange, timeRange)) {
            viewModel.presetId = presetId;
            viewModel.interval = interval;
            viewModel.timeRange = timeRange;
            // Drops the old period's track so it is not drawn while the new one loads.
            viewModel.track = null;
            requestData();
        }
    }

    /**
     * The cache answers first, then the server; only the server's answer ends loading.
     */
    private void requestData() {
        // Clearing this flag stops onResume from sending the request again after a rotation.
        viewModel.isNotRequestedYet = false;
        viewModel.isLoading = true;
        viewModel.isError = false;
        if (isAlert) {
            // The cached answer is read first and then the server is asked; both answers go to the
            // view model.
            getBackend().fetchAlertAndTrack(alertId, viewModel::handleAlertAndTrackFetch);
            getBackend().requestAlertAndTrack(alertId, viewModel::handleAlertAndTrackRequest);
        } else {
            // A rolling preset carries an interval, so every request, including a retry, rebuilds
            // a range that ends now; a fixed range has interval 0 and is reused as it is.
            if (viewModel.interval > 0) viewModel.timeRange = TimeRange.interval(viewModel.interval);
            // This captured object is compared by identity in handleTrackRequest, so a server
            // answer to an older request is ignored once a newer request has replaced
            // viewModel.timeRange.
            final TimeRange timeRange = viewModel.timeRange;
            getBackend().fetchTrack(targetId, timeRange, viewModel::handleTrackFetch);
            getBackend().requestTrack(targetId, timeRange, (code, data) -> viewModel.handleTrackRequest(timeRange, code, data));
        }
        // Shows the progress view at once.
        handleDataChanges();
    }

    private void handleDataChanges() {
        // Everything is redrawn on each call, so nothing drawn earlier carries over to the next
        // call.
        mapView.clear();
        for (GeoFancy geoFancy : viewModel.geoFanciesSource.getData()) {
            switch (geoFancy.type) {
                case GeoFancy.TYPE_CIRCLE:
                    // A circle is drawn around its first point using the geofence's size; a circle
                    // with no points is skipped.
                    if (!geoFancy.points.isEmpty()) {
                        Position center = geoFancy.points.get(0);
                        mapView.addCircle(center.latitude, center.longitude, geoFancy.size, geoFancy.color);
                    }
                    break;
                case GeoFancy.TYPE_LINE:
                    // Lines and areas pass all their points as one latitude/longitude array; types
                    // other than these three are not drawn.
                    mapView.addPolyline(toLatLons(geoFancy.points), geoFancy.color);
                    break;
                case GeoFancy.TYPE_AREA:
                    mapView.addPolygon(toLatLons(geoFancy.points), geoFancy.color);
                    break;
            }
        }

        Target.Tree tree = viewModel.targetsSource.getData();
        if (targetIds != null) {
            ArrayList<Target> targets = new ArrayList<>();
            // Ids missing from the tree are skipped on both the map and the list; an object
            // without a position appears in the list but gets no marker.
            for (long id : targetIds) {
                Target target = tree.getTarget(id);
                if (target == null) continue;
                targets.add(target);
                if (hasPosition(target.position)) {
                    // The marker uses the object's type icon in the object's own tint, turned by
                    // its angle only when the object asks for rotation.
                    mapView.addMarker(target.position.latitude, target.position.longitude,
                            ResProvider.getTargetMapDrawable(this, target.type, ResProvider.getTintColor(this, target.id)),
                            target.isRotateMapIcon ? (float) target.rotateMapIconAngle : 0);
                }
            }
            targetsFragment.setMapTargets(targets);
            // When the remembered object is missing or has no position, the map keeps its current
            // view.
            Target centered = tree.getTarget(viewModel.centeredTargetId);
            if (centered != null && hasPosition(centered.position)) {
                mapView.centerOn(centered.position.latitude, centered.position.longitude);
            }
            // The list mode returns here, so the progress, error and empty views keep their layout
            // state.
            return;
        }

        Target target = tree.getTarget(targetId);
        // The car icon is used when the object is not in the tree.
        int type = target != null ? target.type : Target.TYPE_CAR;
        // The alert mode draws the track from the alert answer; the other mode draws the period
        // track.
        Track track = isAlert ? (viewModel.alertAndTrack != null ? viewModel.alertAndTrack.track : null) : viewModel.track;
        boolean hasPoints = track != null && !track.points.isEmpty();
        if (hasPoints) {
            List<Position> positions = new ArrayList<>();
            for (Track.Point p : track.points) positions.add(p.position);
            mapView.addPolyline(toLatLons(positions), ResProvider.getTintColor(this, targetId));
            Drawable parkingIcon = ContextCompat.getDrawable(this, R.drawable.ic_parking_black_24dp);
            for (Track.Parking parking : track.parkings) {
                mapView.addMarker(parking.position.latitude, parking.position.longitude, parkingIcon, 0);
            }
            // The object at the end of the track, or, for an alert, at the point nearest to the
            // alert's start, in the alert level's colour.
            Track.Point point = track.points.get(track.points.size() - 1);
            // The marker starts with the object's tint; only the alert mode replaces it with the
            // alert level's colour.
            int color = ResProvider.getTintColor(this, targetId);
            if (isAlert) {
                long start = getIntent().getLongExtra(EXTRA_ALERT_START, 0);
                // Each point must be strictly closer to replace the current one. For example, with
                // points at 100, 200 and 300 and a start of 190, the search begins at 300
                // (distance 110), moves to 100 (90), then to 200 (10), and ends on 200; on a tie
                // the point already held is kept.
                for (Track.Point p : track.points) {
                    if (Math.abs(p.timestamp - start) < Math.abs(point.timestamp - start)) point = p;
                }
                color = ResProvider.getAlertLevelColor(getIntent().getIntExtra(EXTRA_ALERT_LEVEL, Alert.LEVEL_NORMAL));
            }
            // The marker is turned by the chosen point's own rotation.
            mapView.addMarker(point.position.latitude, point.position.longitude,
                    ResProvider.getTargetMapDrawable(this, type, color), (float) point.rotation);
        }

        if (dateRangeTextView != null) {
            dateRangeTextView.setText(DateRangeHelper.format(this, viewModel.presetId, viewModel.timeRange));
        }
        // Progress shows while loading. The error shows only after loading has ended with a
        // failure. The empty view shows only after a successful load with no points. So a failed
        // server answer on top of a cached track shows both the track and the error view.
        ViewUtils.setVisible(progressView, viewModel.isLoading);
        ViewUtils.setVisible(errorView, !viewModel.isLoading && viewModel.isError);
        ViewUtils.setVisible(emptyView, !viewModel.isLoading && !viewModel.isError && !hasPoints);
    }

    /**
     * Positions never received are Position.NONE.
     */
    private static boolean hasPosition(Position position) {
        // Both coordinates must differ from NONE; a single missing coordinate is enough to leave
        // the object without a marker.
        return position.latitude != Position.NONE && position.longitude != Position.NONE;
    }

    /**
     * Interleaves the coordinates, so two positions give [lat0, lon0, lat1, lon1] and an empty
     * list gives an empty array.
     */
    private static double[] toLatLons(List<Position> positions) {
        double[] latLons = new double[positions.size() * 2];
        for (int i = 0; i < positions.size(); i++) {
            latLons[2 * i] = positions.get(i).latitude;
            latLons[2 * i + 1] = positions.get(i).longitude;
        }
        return latLons;
    }

    /**
     * Outlives the activity across configuration changes and holds everything the redraw needs.
     */
    public static class ViewModelImp extends ViewModel {
        DataSource<Target.Tree> targetsSource;
        DataSource<List<GeoFancy>> geoFanciesSource;
        /**
         * Cleared before the first geofence request so that rotations do not repeat it.
         */
        boolean isGeoFanciesNotRequestedYet = true;

        /**
         * Set in onResume and cleared in onPause; while it is null, results are stored without a
         * redraw.
         */
        Runnable callback = null;

        /**
         * One handler serves both sources, and it reaches the activity only through callback, so
         * the sources never hold the activity itself.
         */
        final ChangesHandler changesHandler = () -> {
            if (callback != null) callback.run();
        };

        /**
         * Stays 0 until a list row is clicked.
         */
        long centeredTargetId = 0;

        /**
         * Defaults to the current day with no interval, so a track screen first asks for today.
         */
        int presetId = R.string.current_day;
        TimeRange timeRange = TimeRange.today();
        /**
         * When above 0, requestData recomputes timeRange from the present moment.
         */
        long interval = 0;
        boolean isNotRequestedYet = true;
        boolean isLoading = false, isError = false;
        Track track = null;
        AlertAndTrack alertAndTrack = null;

        /**
         * An answer for a period that is no longer chosen neither ends loading nor tells an error.
         */
        void handleTrackRequest(TimeRange requested, int resultCode, @Nullable Track resultData) {
            // Compared by reference, so an answer from an older request is ignored even when its
            // range is equal.
            if (requested != timeRange) return;
            isLoading = false;
            // Any code other than SUCCESSFUL marks an error.
            isError = resultCode != Result.SUCCESSFUL;
            // The data still passes through handleTrackFetch, which keeps it only when its range
            // matches.
            handleTrackFetch(resultCode, resultData);
        }

        /**
         * A track of a period that is no longer chosen is dropped.
         */
        void handleTrackFetch(int resultCode, @Nullable Track resultData) {
            // A failed or null answer keeps the previous track, and the callback still runs so
            // that the loading state gets redrawn.
            if (resultCode == Result.SUCCESSFUL && resultData != null && TimeRange.equals(resultData.timeRange, timeRange)) {
                track = resultData;
            }
            if (callback != null) callback.run();
        }

        void handleAlertAndTrackRequest(int resultCode, @Nullable AlertAndTrack resultData) {
            // There is no range to compare on this path, so any server answer ends loading.
            isLoading = false;
            isError = resultCode != Result.SUCCESSFUL;
            handleAlertAndTrackFetch(resultCode, resultData);
        }

        void handleAlertAndTrackFetch(int resultCode, @Nullable AlertAndTrack resultData) {
            // A failed server answer leaves the cached alert and track in place.
            if (resultCode == Result.SUCCESSFUL && resultData != null) {
                alertAndTrack = resultData;
            }
            if (callback != null) callback.run();
        }

        @Override
        public void onCleared() {
            super.onCleared();
            // Unsubscribes the same handler instance that was subscribed, so both sources stop
            // calling it.
            if (targetsSource != null) targetsSource.unsubscribeFromChanges(changesHandler);
            if (geoFanciesSource != null) geoFanciesSource.unsubscribeFromChanges(changesHandler);
        }
    }
}
