/*
 * Shows one tracked target as a collapsing header and a list. The header holds the target's image,
 * name, path, IMEI and status badges. The list holds short sections for properties, sensors,
 * latest alerts and quick-report events, and each section can open a full-screen list. A retained
 * ViewModelImp keeps the two subscribed data sources, the alerts and quick-report state and the
 * current content mode; its handlers repaint through a callback that exists only between onResume
 * and onPause. setCurrentContent switches between the main screen and the full-list container, and
 * handleDataChanges rebuilds whichever of them is visible. Intent extras can open the activity
 * straight into the alerts or quick-report list, and Back then leaves the activity.
 */
package com.evsadex.fortmonitor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evsadex.fortmonitor.backend.BackendDriver;
import com.evsadex.fortmonitor.backend.ChangesHandler;
import com.evsadex.fortmonitor.backend.DataSource;
import com.evsadex.fortmonitor.backend.Result;
import com.evsadex.fortmonitor.backend.data.Alert;
import com.evsadex.fortmonitor.backend.data.QuickReport;
import com.evsadex.fortmonitor.backend.data.Target;
import com.evsadex.fortmonitor.backend.data.TargetSpec;
import com.evsadex.fortmonitor.backend.data.TimeRange;
import com.evsadex.fortmonitor.utils.ViewUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class TargetActivity extends BaseActionBarBackActivity {

    /**
     * Opens the main screen for the given target id; only EXTRA_TARGET_ID is set, so onCreate
     * restores whatever mode the view model holds, which starts as MAIN.
     */
    public static void open(Context context, long targetId) {
        context.startActivity(newStartIntent(context, targetId));
    }

    /**
     * The extra makes onCreate show the full alerts list at once and makes Back finish the
     * activity instead of returning to the main screen.
     */
    public static void openAlerts(Context context, long targetId) {
        context.startActivity(newStartIntent(context, targetId).putExtra(EXTRA_OPEN_ALERTS, true));
    }

    /**
     * Same as openAlerts, but for the quick-report list; if both extras were ever set, onCreate
     * gives alerts priority.
     */
    public static void openQuickReport(Context context, long targetId) {
        context.startActivity(newStartIntent(context, targetId).putExtra(EXTRA_OPEN_QUICK_REPORT, true));
    }

    /**
     * All three openers build on this intent, so the target id is always present when they are
     * used; onCreate falls back to 0 if it is missing.
     */
    private static Intent newStartIntent(Context context, long targetId) {
        return new Intent(context, TargetActivity.class).putExtra(EXTRA_TARGET_ID, targetId);
    }

    private static final String EXTRA_TARGET_ID = "target_id";
    private static final String EXTRA_OPEN_ALERTS = "open_alerts";
    private static final String EXTRA_OPEN_QUICK_REPORT = "open_quick_report";

    /**
     * Read once in onCreate and then used for the theme tint, both data sources, the title lookup
     * and every backend call.
     */
    private long targetId = 0;
    /**
     * Set from the intent extras; while either flag is true, Back and the full-list toolbar arrow
     * leave the activity.
     */
    private boolean isOnlyAlerts = false;
    private boolean isOnlyQuickReport = false;

    /**
     * Header views, filled from the Target in handleDataChanges only while MAIN is the current
     * mode.
     */
    private AppCompatImageView imageView;
    private TextView nameView;
    private TextView pathView;
    private TextView imeiView;
    private View onlineView;
    private View offlineView;
    private View noDataView;
    private View blockedView;
    private View nonpaymentView;
    private View motionView;
    private View noGpsView;
    private View parkingView;
    private View alertView;
    private TextView dateTimeView;

    /**
     * The swipe refresh layout, kept under this name because it is also the snackbar anchor and is
     * shown and hidden opposite allContainer.
     */
    private View mainContainer;
    private SwipeRefreshLayout swipeRefreshView;
    /**
     * Tracks whether the toolbar currently shows the target name, so setTitle runs only when the
     * collapse threshold is crossed and not on every offset change.
     */
    private boolean titleShown = false;
    /**
     * Backs the main list; allAdapter backs the full list, and both use the same Adapter class
     * with different item mixes.
     */
    private Adapter adapter;

    /**
     * Full-screen list views shared by the PROPERTIES, SENSORS, ALERTS and QUICK_REPORT modes;
     * setCurrentContent retitles them and handleDataChanges refills them for the mode in force.
     */
    private View allContainer;
    private AppBarLayout allDateRangeAppBar;
    private TextView allDateRangeTextView;
    private View allDateRangeContainer;
    private Toolbar allToolbar;
    private DataViewHelper allDataViewHelper;
    private RecyclerView allRecyclerView;
    private Adapter allAdapter;

    /**
     * The error snackbar now on screen, or null; handleDataChanges dismisses it when a new load
     * starts, and the callback below clears the field.
     */
    private Snackbar snackbar = null;
    private final Snackbar.Callback snackbarCallback = new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar transientBottomBar, int event) {
            // The identity check keeps a dismissal of an older snackbar from clearing the
            // reference to a newer one that has replaced it.
            if (snackbar == transientBottomBar) {
                snackbar.removeCallback(this);
                snackbar = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        targetId = getIntent().getLongExtra(EXTRA_TARGET_ID, 0);
        isOnlyAlerts = getIntent().getBooleanExtra(EXTRA_OPEN_ALERTS, false);
        isOnlyQuickReport = getIntent().getBooleanExtra(EXTRA_OPEN_QUICK_REPORT, false);
        // The per-target tint style is applied before setContentView, so the views inflated from
        // the layout resolve their theme attributes with that tint.
        getTheme().applyStyle(ResProvider.getTintStyleId(targetId), true);

        setContentView(R.layout.activity_target);
        setSupportActionBar(findViewById(R.id.toolbar));
        // The title starts empty; the app bar offset listener sets the target name only once the
        // toolbar is collapsed past its scrim trigger.
        setTitle("");

        // ViewModelProvider returns the same ViewModelImp after a configuration change, so the
        // null checks create and subscribe each source only once per view model; onCleared
        // unsubscribes them.
        viewModel = new ViewModelProvider(this).get(ViewModelImp.class);
        if (viewModel.targetsSource == null) {
            viewModel.targetsSource = getBackend().getTargetsSource();
            viewModel.targetsSource.subscribeToChanges(viewModel.targetsChangesHandler);
        }
        if (viewModel.targetSpecSource == null) {
            viewModel.targetSpecSource = getBackend().getTargetSpecDataSource(targetId);
            viewModel.targetSpecSource.subscribeToChanges(viewModel.targetSpecChangesHandler);
        }

        swipeRefreshView = findViewById(R.id.swipe_refresh);
        // Pull to refresh reloads only the target spec, which feeds the properties, sensors and
        // latest sections; the header's Target comes from the targets source and is not requested
        // here.
        swipeRefreshView.setOnRefreshListener(this::requestTargetSpec);
        mainContainer = swipeRefreshView;
        imageView = findViewById(R.id.image);
        final Matrix m = new Matrix();
        // A fixed scale of 6.5 on both axes is applied to the header image through its image
        // matrix.
        m.setScale(6.5f, 6.5f);
        imageView.setImageMatrix(m);
        nameView = findViewById(R.id.name);
        pathView = findViewById(R.id.path);
        imeiView = findViewById(R.id.imei);
        onlineView = findViewById(R.id.status_online);
        offlineView = findViewById(R.id.status_offline);
        noDataView = findViewById(R.id.status_no_data);
        blockedView = findViewById(R.id.status_blocked);
        nonpaymentView = findViewById(R.id.status_non_payment);
        noGpsView = findViewById(R.id.status_no_gps);
        motionView = findViewById(R.id.status_motion);
        parkingView = findViewById(R.id.status_parking);
        alertView = findViewById(R.id.status_alert);
        dateTimeView = findViewById(R.id.status_date_time);
        final CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        ((AppBarLayout) findViewById(R.id.app_bar))
                .addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
                    // The visible height of the collapsing toolbar is its height plus the negative
                    // offset. Example: height 600, trigger 300, offset -350 gives 250, below 300,
                    // so the title is shown; at offset -200 it is 400 and the title is cleared.
                    final boolean newTitleShown =
                            verticalOffset + collapsingToolbarLayout.getHeight()
                                    < collapsingToolbarLayout.getScrimVisibleHeightTrigger();

                    if (titleShown != newTitleShown) {
                        // The target may be missing from the tree, and the title then stays empty
                        // even when collapsed.
                        final Target target = viewModel.targetsSource.getData().getTarget(targetId);
                        setTitle(newTitleShown && target != null ? target.name : "");
                        titleShown = newTitleShown;
                    }

                    // Pull to refresh works only while the app bar is fully expanded at offset 0,
                    // and a refresh already in progress keeps it enabled while the bar moves.
                    swipeRefreshView.setEnabled(verticalOffset == 0 || swipeRefreshView.isRefreshing());
                });

        findViewById(R.id.map_button).setOnClickListener(v -> MapActivity.open(this, targetId));
        findViewById(R.id.track_button).setOnClickListener(v -> MapActivity.openTrack(this, targetId));

        adapter = new Adapter();
        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        allContainer = findViewById(R.id.all_container);
        allToolbar = findViewById(R.id.all_toolbar);
        // In the direct-open modes the full list is the whole screen, so its toolbar gets a back
        // arrow; the navigation click below goes through onBackPressed, which then finishes the
        // activity.
        if (isOnlyAlerts || isOnlyQuickReport) {
            allToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        }
        allToolbar.setNavigationOnClickListener(v -> onBackPressed());
        allDateRangeAppBar = findViewById(R.id.all_date_time_range_app_bar);
        allDateRangeContainer = findViewById(R.id.date_time_range_container);
        allDateRangeTextView = allDateRangeContainer.findViewById(R.id.date_time_range_selector_text);
        // The dialog starts from the current mode's time range, which is null outside ALERTS and
        // QUICK_REPORT, and its choice comes back through onDateRangeChanged; onActivityResult
        // routes results there as well.
        allDateRangeContainer.findViewById(R.id.date_time_range_selector)
                .setOnClickListener(v -> DateRangeHelper
                        .showSelectDialog(this, getCurrentTimeRange(), this::onDateRangeChanged));
        allAdapter = new Adapter();
        allRecyclerView = findViewById(R.id.all_list);
        allRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        allRecyclerView.setAdapter(allAdapter);
        // The full list's refresh and retry action reloads whichever source backs the current
        // mode: the spec for properties and sensors, the backend lists for the other two.
        allDataViewHelper = new DataViewHelper(
                allContainer, R.id.all_loading, R.id.all_error, R.id.all_empty, R.id.all_swipe_refresh, () -> {
            switch (viewModel.currentContent) {
                case PROPERTIES:
                case SENSORS:
                    requestTargetSpec();
                    break;
                case ALERTS:
                    requestAlerts();
                    break;
                case QUICK_REPORT:
                    requestQuickReport();
                    break;
            }
        });

        // The alerts flag wins if both flags are set. Otherwise the view model's content stays, so
        // a sub-list open before a configuration change is shown again.
        if (isOnlyAlerts) {
            setCurrentContent(ALERTS);
        } else if (isOnlyQuickReport) {
            setCurrentContent(QUICK_REPORT);
        } else {
            setCurrentContent(viewModel.currentContent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds the star toggle, report, send-command and command-history items handled
        // in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.activity_target, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // handleDataChanges calls invalidateOptionsMenu on every pass, so this method runs again
        // after data changes and the star item follows the target's current starred state.
        final Target target = viewModel.targetsSource.getData().getTarget(targetId);
        final MenuItem starred = menu.findItem(R.id.starred);
        if (target != null) {
            starred.setTitle(target.isStarred ? R.string.remove_star : R.string.add_star);
            starred.setIcon(target.isStarred ? R.drawable.ic_star_black_24dp : R.drawable.ic_star_border_gray_light_24dp);
        } else {
            // Without a target in the tree there is nothing to star, so the item is hidden rather
            // than shown with a stale state.
            starred.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.starred) {
            final Target target = viewModel.targetsSource.getData().getTarget(targetId);
            if (target != null) {
                // The menu is not changed here; the icon and title are refreshed on a later pass
                // of handleDataChanges, which invalidates the menu.
                getBackend().setStarredToTarget(targetId, !target.isStarred);
            }
            // A tap on the star item is consumed even when the target is missing, so the base
            // class never sees it.
            return true;
        } else if (itemId == R.id.report) {
            SelectReportTypeActivity.openTarget(this, targetId);
            return true;
        } else if (itemId == R.id.send_command) {
            SendCommandActivity.open(this, targetId);
            return true;
        } else if (itemId == R.id.commands_history) {
            CommandHistoryActivity.open(this, targetId);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Installing the callback lets the view model handlers repaint; handleDataChanges then
        // brings the screen up to date with any change that arrived while the activity was paused.
        viewModel.callback = this::handleDataChanges;

        handleDataChanges();

        // Each mode starts a load only if nothing is loaded, nothing is loading and no error is
        // pending, so a resume neither repeats a running load nor retries a failure on its own.
        switch (viewModel.currentContent) {
            case MAIN:
            case PROPERTIES:
            case SENSORS:
                // The three spec-based modes share one source, so only a source that was never
                // requested and is not already loading is requested.
                if (viewModel.targetSpecSource.isNotRequestedYet() && !viewModel.targetSpecSource.isLoading()) {
                    requestTargetSpec();
                }
                break;
            case ALERTS:
                // A null list with both flags false means nothing has been loaded for the current
                // range yet, for example when the activity was opened straight into the alerts
                // list.
                if (!viewModel.isAlertsLoading && !viewModel.isAlertsError && viewModel.alertsList == null) {
                    requestAlerts();
                }
                break;
            case QUICK_REPORT:
                if (!viewModel.isQuickReportLoading && !viewModel.isQuickReportError && viewModel.quickReport == null) {
                    requestQuickReport();
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the callback cleared, results that arrive while paused are still stored in the view
        // model and appear when onResume repaints.
        viewModel.callback = null;
    }

    @Override
    public void onBackPressed() {
        // From a sub-list opened on the main screen, Back returns to MAIN; in MAIN or in a
        // direct-open mode it falls through to the default handling.
        if (viewModel.currentContent == MAIN || isOnlyAlerts || isOnlyQuickReport) {
            super.onBackPressed();
        } else {
            setCurrentContent(MAIN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Date range results that arrive as activity results go to the same onDateRangeChanged as
        // the dialog callback.
        DateRangeHelper.onActivityResult(requestCode, resultCode, data, this::onDateRangeChanged);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Because && binds tighter than ||, a new range is applied when the preset changes, or when
     * the custom select_ellipsis preset stays but its range differs. Picking the same named preset
     * again does nothing. Clearing the list before the request keeps the old range's items from
     * showing under the new range.
     */
    private void onDateRangeChanged(int presetId, long interval, TimeRange timeRange) {
        switch (viewModel.currentContent) {
            case ALERTS:
                if (viewModel.alertsPresetId != presetId
                        || presetId == R.string.select_ellipsis && !TimeRange.equals(viewModel.alertsTimeRange, timeRange)) {
                    viewModel.alertsPresetId = presetId;
                    viewModel.alertsInterval = interval;
                    viewModel.alertsTimeRange = timeRange;
                    viewModel.alertsList = null;
                    requestAlerts();
                }
                break;

            case QUICK_REPORT:
                if (viewModel.quickReportPresetId != presetId
                        || presetId == R.string.select_ellipsis && !TimeRange.equals(viewModel.quickReportTimeRange, timeRange)) {
                    viewModel.quickReportPresetId = presetId;
                    viewModel.quickReportInterval = interval;
                    viewModel.quickReportTimeRange = timeRange;
                    viewModel.quickReport = null;
                    requestQuickReport();
                }
                break;
        }
    }

    /**
     * Only the time-based modes have a range; the selector that uses this value sits in a
     * container that setCurrentContent shows only for those modes.
     */
    private TimeRange getCurrentTimeRange() {
        switch (viewModel.currentContent) {
            case ALERTS: return viewModel.alertsTimeRange;
            case QUICK_REPORT: return viewModel.quickReportTimeRange;
        }

        return null;
    }

    /**
     * Values of viewModel.currentContent. MAIN shows the header screen, and the other four show
     * the full-list container with their own title, data and empty icon.
     */
    private static final int MAIN = 0;
    private static final int PROPERTIES = 1;
    private static final int SENSORS = 2;
    private static final int ALERTS = 3;
    private static final int QUICK_REPORT = 4;

    private ViewModelImp viewModel = null;

    /**
     * Outlives configuration changes and holds the data source subscriptions, the current mode and
     * the per-range state of alerts and quick reports. Its handlers reach the activity only
     * through callback, which onResume sets and onPause clears.
     */
    public static class ViewModelImp extends ViewModel {
        DataSource<TargetSpec> targetSpecSource;
        DataSource<Target.Tree> targetsSource;

        /**
         * Set to handleDataChanges in onResume and null while paused; every handler checks it
         * before repainting.
         */
        Runnable callback = null;

        /**
         * Kept here rather than in the activity so that the open sub-list survives a configuration
         * change and is restored by onCreate.
         */
        int currentContent = MAIN;

        boolean isAlertsLoading = false;
        boolean isAlertsError = false;
        Alert.List alertsList = null;
        /**
         * The preset id doubles as the label resource for DateRangeHelper.format; the default
         * range is today with interval 0.
         */
        int alertsPresetId = R.string.current_day;
        TimeRange alertsTimeRange = TimeRange.today();
        /**
         * When positive, requestAlerts replaces alertsTimeRange with TimeRange.interval of this
         * value on every request; 0 keeps the stored range as it is.
         */
        long alertsInterval = 0;

        boolean isQuickReportLoading = false;
        boolean isQuickReportError = false;
        QuickReport quickReport = null;
        int quickReportPresetId = R.string.current_day;
        TimeRange quickReportTimeRange = TimeRange.today();
        long quickReportInterval = 0;

        /**
         * Spec changes repaint in all three modes that render spec data, but not in the alerts or
         * quick-report lists, which do not read it.
         */
        final ChangesHandler targetSpecChangesHandler = () -> {
            if (callback != null
                    && (currentContent == MAIN || currentContent == PROPERTIES || currentContent == SENSORS)) {
                callback.run();
            }
        };

        /**
         * Target tree changes repaint only on the main screen, where the header, title and star
         * item read the tree.
         */
        final ChangesHandler targetsChangesHandler = () -> {
            if (callback != null && currentContent == MAIN) {
                callback.run();
            }
        };

        /**
         * The results of a range that is no longer chosen are dropped, here and in the other
         * handlers.
         */
        void handleAlertsRequest(TimeRange timeRange, int resultCode, @Nullable Alert.List resultData) {
            // The comparison is by reference, so only a result tagged with the very TimeRange
            // object now stored is accepted; an interval preset makes a new object on each
            // request, which also drops late results of earlier requests for the same preset.
            if (timeRange != alertsTimeRange) return;
            isAlertsLoading = false;
            // Any result code other than SUCCESSFUL counts as an error. The flags are set before
            // handleAlertsFetch, so the repaint it triggers already sees that loading has
            // finished.
            isAlertsError = resultCode != Result.SUCCESSFUL;

            // Delegating to handleAlertsFetch reuses its store and repaint step, so both backend
            // callbacks end in the same code.
            handleAlertsFetch(timeRange, resultCode, resultData);
        }

        /**
         * The list is stored only on code SUCCESSFUL with non-null data, so a failed result keeps the
         * previously loaded list. It repaints only while the alerts list is current and the
         * activity is between onResume and onPause.
         */
        void handleAlertsFetch(TimeRange timeRange, int resultCode, @Nullable Alert.List resultData) {
            if (timeRange != alertsTimeRange) return;
            if (resultCode == Result.SUCCESSFUL && resultData != null) {
                alertsList = resultData;
            }

            if (callback != null && currentContent == ALERTS) {
                callback.run();
            }
        }

        /**
         * Mirrors handleAlertsRequest for the quick report: stale ranges are ignored by reference,
         * loading ends, and any code other than SUCCESSFUL sets the error flag.
         */
        void handleQuickReportRequest(TimeRange timeRange, int resultCode, @Nullable QuickReport resultData) {
            if (timeRange != quickReportTimeRange) return;
            isQuickReportLoading = false;
            // Any result code other than SUCCESSFUL counts as an error. The flags are set before the
            // fetch handler repaints.
            isQuickReportError = resultCode != Result.SUCCESSFUL;

            handleQuickReportFetch(timeRange, resultCode, resultData);
        }

        void handleQuickReportFetch(TimeRange timeRange, int resultCode, @Nullable QuickReport resultData) {
            // The same reference check as the request handler, so a fetch answer for an abandoned
            // range never overwrites the current report.
            if (timeRange != quickReportTimeRange) return;
            // The report is stored only on code SUCCESSFUL with non-null data, so a failed result keeps
            // the previous report.
            if (resultCode == Result.SUCCESSFUL && resultData != null) {
                quickReport = resultData;
            }

            // The repaint runs only while the quick-report list is the current mode and the
            // activity is resumed.
            if (callback != null && currentContent == QUICK_REPORT) {
                callback.run();
            }
        }

        @Override
        public void onCleared() {
            super.onCleared();
            if (targetsSource != null) {
                targetsSource.unsubscribeFromChanges(targetsChangesHandler);
            }
            if (targetSpecSource != null) {
                targetSpecSource.unsubscribeFromChanges(targetSpecChangesHandler);
            }
        }
    }

    /**
     * The single repaint path, called from onResume, setCurrentContent, both request methods and,
     * through callback, the view model handlers. Each call clears and rebuilds the visible adapter
     * from the view model's state and notifies the whole data set.
     */
    private void handleDataChanges() {
        invalidateOptionsMenu();

        if (viewModel.currentContent == MAIN) {
            // The refresh indicator shows while the spec source is loading or preparing.
            swipeRefreshView.setRefreshing(viewModel.targetSpecSource.isLoading() || viewModel.targetSpecSource.isPreparing());

            // A new load dismisses the error snackbar, and the snackbar callback then clears the
            // field.
            if (snackbar != null && viewModel.targetSpecSource.isLoading()) {
                snackbar.dismiss();
            }
            // While the source reports an error, each pass makes and shows an indefinite snackbar
            // whose Retry requests the spec again; the shared callback clears the field when it is
            // dismissed.
            if (viewModel.targetSpecSource.isError()) {
                snackbar = Snackbar.make(mainContainer, R.string.update_error, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.retry, v -> requestTargetSpec());
                snackbar.addCallback(snackbarCallback);
                snackbar.show();
            }

            final Target target = viewModel.targetsSource.getData().getTarget(targetId);
            if (target != null) {
                // The header drawable is built on the first pass that finds the target, from its
                // type and the per-target tint, and is reused on later passes.
                if (imageDrawable == null) {
                    imageDrawable = ResProvider.getTargetMapDrawable(
                            this, target.type, ResProvider.getTintColor(this, targetId));
                }
                imageView.setImageDrawable(imageDrawable);
                nameView.setText(target.name);
                pathView.setText(target.path);
                imeiView.setText(getString(R.string.imei_format, target.imei));
                // With no data only the no-data badge shows, plus the alert badge when its level
                // is not normal. With data and no block, exactly one of online or offline and one
                // of motion or parking shows. Example: hasData, not blocked, online, not moving
                // shows online and parking. The blocked badges depend only on hasData and their
                // own flags.
                ViewUtils.setVisible(onlineView, target.status.hasData && target.status.isNotBlocked && target.status.isOnline);
                ViewUtils.setVisible(offlineView, target.status.hasData && target.status.isNotBlocked && !target.status.isOnline);
                ViewUtils.setVisible(noDataView, !target.status.hasData);
                ViewUtils.setVisible(blockedView, target.status.hasData && target.status.isBlockedPerson);
                ViewUtils.setVisible(nonpaymentView, target.status.hasData && target.status.isBlockedPayment);
                ViewUtils.setVisible(noGpsView, target.status.hasData && target.status.isNotBlocked && target.status.isNoGps);
                ViewUtils.setVisible(motionView, target.status.hasData && target.status.isNotBlocked && target.status.isMoving);
                ViewUtils.setVisible(parkingView, target.status.hasData && target.status.isNotBlocked && !target.status.isMoving);
                // Any alert level other than normal shows the alert badge.
                ViewUtils.setVisible(alertView, target.latestAlertLevel != Alert.LEVEL_NORMAL);
                // The receive time shows only for a target that has data, is not blocked and has a
                // positive timestamp; the text is set either way.
                ViewUtils.setVisible(dateTimeView, !target.status.hasData
                        || !target.status.isNotBlocked
                        || target.latestDataReceiveTime <= 0
                        ? false : true);
                dateTimeView.setText(getDateTimeFormatter().formatDateTime(target.latestDataReceiveTime));
            }

            // Each section is framed by a top and a bottom decoration item. Properties and sensors
            // appear only when non-empty, list at most three entries, and add See all only past
            // three. Example: five properties give top, header, three rows, See all, bottom, which
            // is seven items. Alerts and quick report always appear and always end with See all.
            adapter.data.clear();

            // Until the spec has data the main list stays empty and only the header is filled.
            if (viewModel.targetSpecSource.getData() != null) {
                if (viewModel.targetSpecSource.getData().properties.size() > 0) {
                    adapter.data.add(sectionTopDecoration);
                    adapter.data.add(propertiesSection);
                    adapter.data.addAll(viewModel.targetSpecSource.getData().properties
                            .subList(0, Math.min(3, viewModel.targetSpecSource.getData().properties.size())));
                    if (viewModel.targetSpecSource.getData().properties.size() > 3) {
                        adapter.data.add(propertiesSeeAll);
                    }
                    adapter.data.add(sectionBottomDecoration);
                }

                if (viewModel.targetSpecSource.getData().sensors.size() > 0) {
                    adapter.data.add(sectionTopDecoration);
                    adapter.data.add(sensorsSection);
                    adapter.data.addAll(viewModel.targetSpecSource.getData().sensors
                            .subList(0, Math.min(3, viewModel.targetSpecSource.getData().sensors.size())));
                    if (viewModel.targetSpecSource.getData().sensors.size() > 3) {
                        adapter.data.add(sensorsSeeAll);
                    }
                    adapter.data.add(sectionBottomDecoration);
                }

                adapter.data.add(sectionTopDecoration);
                adapter.data.add(alertsSection);
                // An empty latest-alerts list gets a placeholder row, so the section never shows a
                // header directly above its See all row.
                if (viewModel.targetSpecSource.getData().latestAlerts.size() == 0) {
                    adapter.data.add(alertsEmpty);
                }
                adapter.data.addAll(viewModel.targetSpecSource.getData().latestAlerts);
                adapter.data.add(alertsSeeAll);
                adapter.data.add(sectionBottomDecoration);

                adapter.data.add(sectionTopDecoration);
                adapter.data.add(quickReportSection);
                if (viewModel.targetSpecSource.getData().latestQuickReportEvents.size() == 0) {
                    adapter.data.add(quickReportEmpty);
                }
                adapter.data.addAll(viewModel.targetSpecSource.getData().latestQuickReportEvents);
                adapter.data.add(quickReportSeeAll);
                adapter.data.add(sectionBottomDecoration);
            }

            // The whole data set is notified because the list is rebuilt from scratch on every
            // pass.
            adapter.notifyDataSetChanged();
        } else {
            // The full list is also rebuilt from scratch each pass; the DataViewHelper gets the
            // loading and error flags with the item count to choose what to show.
            allAdapter.data.clear();
            switch (viewModel.currentContent) {
                case PROPERTIES:
                    // Properties and sensors reuse the same spec data as the main screen, uncut,
                    // with no extra request.
                    if (viewModel.targetSpecSource.getData() != null) {
                        allAdapter.data.addAll(viewModel.targetSpecSource.getData().properties);
                    }
                    allDataViewHelper.handleChanges(viewModel.targetSpecSource.isLoading(),
                            viewModel.targetSpecSource.isError(), allAdapter.data.size());
                    break;

                case SENSORS:
                    if (viewModel.targetSpecSource.getData() != null) {
                        allAdapter.data.addAll(viewModel.targetSpecSource.getData().sensors);
                    }
                    allDataViewHelper.handleChanges(viewModel.targetSpecSource.isLoading(),
                            viewModel.targetSpecSource.isError(), allAdapter.data.size());
                    break;

                case ALERTS:
                    // The range label is refreshed on every pass so it follows changes made in
                    // onDateRangeChanged and by interval presets.
                    allDateRangeTextView.setText(DateRangeHelper.format(
                            this, viewModel.alertsPresetId, viewModel.alertsTimeRange));
                    if (viewModel.alertsList != null) {
                        allAdapter.data.addAll(viewModel.alertsList.alerts);
                    }
                    allDataViewHelper.handleChanges(viewModel.isAlertsLoading, viewModel.isAlertsError, allAdapter.data.size());
                    break;

                case QUICK_REPORT:
                    allDateRangeTextView.setText(DateRangeHelper.format(
                            this, viewModel.quickReportPresetId, viewModel.quickReportTimeRange));
                    // The totals row comes first, followed by the events. A report without events
                    // adds neither, so the helper gets a count of 0 even though totals exist.
                    if (viewModel.quickReport != null && viewModel.quickReport.events.size() > 0) {
                        allAdapter.data.add(viewModel.quickReport);
                        allAdapter.data.addAll(viewModel.quickReport.events);
                    }
                    allDataViewHelper.handleChanges(viewModel.isQuickReportLoading, viewModel.isQuickReportError, allAdapter.data.size());
                    break;
            }
            allAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Cached header drawable, built once per activity instance in handleDataChanges.
     */
    private LayerDrawable imageDrawable = null;

    private void requestTargetSpec() {
        // Only the request is made here; handleDataChanges reads the loading, error and data state
        // back from the source.
        viewModel.targetSpecSource.requestData();
    }

    private void requestAlerts() {
        // The flags are set before the backend calls, so the handleDataChanges pass at the end
        // already shows loading, and an earlier error is cleared.
        viewModel.isAlertsLoading = true;
        viewModel.isAlertsError = false;

        // With a positive interval, each request gets a new range from TimeRange.interval, and the
        // reference checks in the view model then discard answers for the previous one.
        if (viewModel.alertsInterval > 0) {
            viewModel.alertsTimeRange = TimeRange.interval(viewModel.alertsInterval);
        }

        // The local captures this request's range, so both callbacks report the range they were
        // issued for, whatever alertsTimeRange holds by then.
        final TimeRange timeRange = viewModel.alertsTimeRange;
        // The fetch callback only stores data and repaints, while the request callback also ends
        // loading and records the error flag, and then takes the same store-and-repaint step.
        getBackend().fetchAlertsList(targetId, timeRange, (code, data) -> viewModel.handleAlertsFetch(timeRange, code, data));
        getBackend().requestAlertsList(targetId, timeRange, (code, data) -> viewModel.handleAlertsRequest(timeRange, code, data));

        // Repaints at once so the list shows the loading state before any callback arrives.
        handleDataChanges();
    }

    private void requestQuickReport() {
        viewModel.isQuickReportLoading = true;
        viewModel.isQuickReportError = false;

        // A positive interval makes a new TimeRange object per request, which the reference
        // comparisons use to drop results of superseded requests.
        if (viewModel.quickReportInterval > 0) {
            viewModel.quickReportTimeRange = TimeRange.interval(viewModel.quickReportInterval);
        }

        final TimeRange timeRange = viewModel.quickReportTimeRange;
        getBackend().fetchQuickReport(targetId, timeRange, (code, data) -> viewModel.handleQuickReportFetch(timeRange, code, data));
        // The same two-callback pattern as requestAlerts: fetch only stores and repaints, and
        // request also clears loading and records the error flag.
        getBackend().requestQuickReport(targetId, timeRange, (code, data) -> viewModel.handleQuickReportRequest(timeRange, code, data));

        handleDataChanges();
    }

    /**
     * Stores the mode and swaps the visible container. The date-range bar is shown and expanded
     * only for the time-based modes, and the title and empty icon are set. No data is requested
     * here; the alerts and quick-report openers call their request method themselves.
     */
    private void setCurrentContent(int newContent) {
        viewModel.currentContent = newContent;

        ViewUtils.setVisible(allContainer, newContent != MAIN);
        ViewUtils.setVisible(mainContainer, newContent == MAIN);

        ViewUtils.setVisible(allDateRangeContainer, newContent == ALERTS || newContent == QUICK_REPORT);
        // The date-range app bar is expanded or collapsed without animation, so switching modes
        // does not animate it.
        allDateRangeAppBar.setExpanded(newContent == ALERTS || newContent == QUICK_REPORT, false);
        // The scroll position is reset because one RecyclerView serves every sub-list, and a
        // position left from the previous mode would carry over.
        allRecyclerView.scrollToPosition(0);

        switch (newContent) {
            case PROPERTIES:
                allToolbar.setTitle(R.string.properties);
                allDataViewHelper.setEmptyImageId(R.drawable.ic_note_black_24dp);
                break;

            case SENSORS:
                allToolbar.setTitle(R.string.sensors);
                allDataViewHelper.setEmptyImageId(R.drawable.ic_chip_black_24dp);
                break;

            case ALERTS:
                allToolbar.setTitle(R.string.events);
                allDataViewHelper.setEmptyImageId(R.drawable.ic_alert_black_24dp);
                break;

            case QUICK_REPORT:
                allToolbar.setTitle(R.string.summary_report);
                allDataViewHelper.setEmptyImageId(R.drawable.ic_quick_report_empty_black_80dp);
                break;
        }

        handleDataChanges();
    }

    /**
     * Shared marker instances carry no data; only their class tells the decoration holder which
     * edge to show, so one object can appear many times in the list.
     */
    private final SectionBottomDecoration sectionBottomDecoration = new SectionBottomDecoration();
    private final SectionTopDecoration sectionTopDecoration = new SectionTopDecoration();

    /**
     * The same listener serves both the header row and the See all row of a section, so both open
     * the same mode.
     */
    private final OpenSectionListener openPropertiesListener = () -> setCurrentContent(PROPERTIES);
    private final Section propertiesSection = new Section(R.string.properties, openPropertiesListener);
    private final SectionSeeAll propertiesSeeAll = new SectionSeeAll(openPropertiesListener);

    private final OpenSectionListener openSensorsListener = () -> setCurrentContent(SENSORS);
    private final Section sensorsSection = new Section(R.string.sensors, openSensorsListener);
    private final SectionSeeAll sensorsSeeAll = new SectionSeeAll(openSensorsListener);

    /**
     * Opening the alerts list always requests fresh data for the stored range, unlike properties
     * and sensors, which reuse the loaded spec.
     */
    private final OpenSectionListener openAlertsListener = () -> {
        setCurrentContent(ALERTS);
        requestAlerts();
    };
    private final Section alertsSection = new Section(R.string.events, openAlertsListener);
    private final SectionSeeAll alertsSeeAll = new SectionSeeAll(openAlertsListener);
    private final Empty alertsEmpty = new Empty(R.string.no_events_today);

    /**
     * Like alerts, opening the quick-report list always starts a new request for the stored range.
     */
    private final OpenSectionListener openQuickReportListener = () -> {
        setCurrentContent(QUICK_REPORT);
        requestQuickReport();
    };
    private final Section quickReportSection = new Section(R.string.summary_report, openQuickReportListener);
    private final SectionSeeAll quickReportSeeAll = new SectionSeeAll(openQuickReportListener);
    private final Empty quickReportEmpty = new Empty(R.string.no_actions_today);

    /**
     * Renders a mixed list of markers and backend data objects, picking the row type from each
     * item's class. Any class not listed maps to TYPE_UNKNOWN and renders as an empty Space.
     */
    static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_UNKNOWN = 0;
        private static final int TYPE_SECTION = 1;
        private static final int TYPE_SECTION_SEE_ALL = 2;
        private static final int TYPE_EMPTY = 3;
        private static final int TYPE_PROPERTY = 4;
        private static final int TYPE_SENSOR = 5;
        private static final int TYPE_ALERT = 6;
        private static final int TYPE_QUICK_REPORT_EVENT = 7;
        private static final int TYPE_QUICK_REPORT_TOTAL = 8;
        private static final int TYPE_SECTION_DECORATION = 9;

        /**
         * Owned and refilled directly by the activity, which calls notifyDataSetChanged after each
         * rebuild; the adapter itself never changes it.
         */
        final List<Object> data = new ArrayList<>();

        @Override
        public int getItemViewType(int position) {
            final Object object = data.get(position);
            if (object instanceof Section) {
                return TYPE_SECTION;
            } else if (object instanceof TargetSpec.Property) {
                return TYPE_PROPERTY;
            } else if (object instanceof TargetSpec.Sensor) {
                return TYPE_SENSOR;
            } else if (object instanceof SectionSeeAll) {
                return TYPE_SECTION_SEE_ALL;
            } else if (object instanceof Empty) {
                return TYPE_EMPTY;
            } else if (object instanceof Alert) {
                return TYPE_ALERT;
            } else if (object instanceof QuickReport.Event) {
                return TYPE_QUICK_REPORT_EVENT;
            } else if (object instanceof QuickReport) {
                return TYPE_QUICK_REPORT_TOTAL;
            } else if (object instanceof SectionDecoration) {
                return TYPE_SECTION_DECORATION;
            } else {
                return TYPE_UNKNOWN;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_SECTION:
                    return new SectionViewHolder(parent);

                case TYPE_SECTION_SEE_ALL:
                    return new SectionSeeAllViewHolder(parent);

                case TYPE_PROPERTY:
                    return new PropertyViewHolder(parent);

                case TYPE_SENSOR:
                    return new SensorViewHolder(parent);

                case TYPE_EMPTY:
                    return new EmptyViewHolder(parent);

                case TYPE_ALERT:
                    return new AlertViewHolder(parent);

                case TYPE_QUICK_REPORT_EVENT:
                    return new QuickReportEventViewHolder(parent);

                case TYPE_QUICK_REPORT_TOTAL:
                    return new QuickReportTotalViewHolder(parent);

                case TYPE_SECTION_DECORATION:
                    return new SectionDecorationViewHolder(parent);

                case TYPE_UNKNOWN:
                default:
                    return new StubViewHolder(parent);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final Object object = data.get(position);
            // Binding checks both the item and the holder type, so a mismatched pair is left
            // unbound instead of throwing a ClassCastException.
            if (object instanceof Section && (holder instanceof SectionViewHolder)) {
                ((SectionViewHolder) holder).bindData((Section) object);
            } else if (object instanceof TargetSpec.Property && (holder instanceof PropertyViewHolder)) {
                ((PropertyViewHolder) holder).bindData((TargetSpec.Property) object);
            } else if (object instanceof TargetSpec.Sensor && (holder instanceof SensorViewHolder)) {
                ((SensorViewHolder) holder).bindData((TargetSpec.Sensor) object);
            } else if (object instanceof SectionSeeAll && (holder instanceof SectionSeeAllViewHolder)) {
                ((SectionSeeAllViewHolder) holder).bindData((SectionSeeAll) object);
            } else if (object instanceof Empty && (holder instanceof EmptyViewHolder)) {
                ((EmptyViewHolder) holder).bindData((Empty) object);
            } else if (object instanceof Alert && (holder instanceof AlertViewHolder)) {
                ((AlertViewHolder) holder).bindData((Alert) object);
            } else if (object instanceof QuickReport.Event && (holder instanceof QuickReportEventViewHolder)) {
                // Neighbors decide the connecting lines. Example: in [total, e1, e2], e1 at
                // position 1 follows the totals row, so isNotFirst is false and isNotLast is true;
                // e2 at the last position gets true and false.
                boolean isNotFirst = position != 0 && data.get(position - 1) instanceof QuickReport.Event;
                boolean isNotLast = position != data.size() - 1 && data.get(position + 1) instanceof QuickReport.Event;
                ((QuickReportEventViewHolder) holder).bindData((QuickReport.Event) object, isNotFirst, isNotLast);
            } else if (object instanceof QuickReport && (holder instanceof QuickReportTotalViewHolder)) {
                ((QuickReportTotalViewHolder) holder).bindData((QuickReport) object);
            } else if (object instanceof SectionDecoration && (holder instanceof SectionDecorationViewHolder)) {
                ((SectionDecorationViewHolder) holder).bindData((SectionDecoration) object);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

    }

    /**
     * Marker types for section framing; the abstract base lets the adapter map both edges to one
     * row type.
     */
    private abstract static class SectionDecoration { }

    private static class SectionTopDecoration extends SectionDecoration { }

    private static class SectionBottomDecoration extends SectionDecoration { }

    private static class SectionDecorationViewHolder extends RecyclerView.ViewHolder {

        final View topDecoration;
        final View bottomDecoration;

        SectionDecorationViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_target_section_decoration, parent, false));
            topDecoration = itemView.findViewById(R.id.top_decoration);
            bottomDecoration = itemView.findViewById(R.id.bottom_decoration);
        }

        /**
         * One layout holds both edges, and the marker's class decides which of the two views is
         * visible.
         */
        void bindData(SectionDecoration sectionDecoration) {
            ViewUtils.setVisible(topDecoration, sectionDecoration instanceof SectionTopDecoration);
            ViewUtils.setVisible(bottomDecoration, sectionDecoration instanceof SectionBottomDecoration);
        }
    }

    /**
     * Called by section header and See all rows to switch the activity to that section's full
     * list.
     */
    private interface OpenSectionListener {
        void onOpenSection();
    }

    /**
     * Main-list section header item: the title resource plus the listener that opens the section.
     */
    private static class Section {
        final int titleId;
        final OpenSectionListener openSectionListener;

        private Section(int titleId, OpenSectionListener openSectionListener) {
            this.titleId = titleId;
            this.openSectionListener = openSectionListener;
        }
    }

    private static class SectionViewHolder extends RecyclerView.ViewHolder {

        /**
         * Not final because bindData replaces it; the click handler reads it at click time, so a
         * recycled holder opens the section it is bound to now.
         */
        OpenSectionListener openSectionListener;
        final TextView titleView;

        SectionViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_target_section, parent, false));
            titleView = itemView.findViewById(R.id.title);
            itemView.setOnClickListener((v) -> openSectionListener.onOpenSection());
        }

        void bindData(Section section) {
            this.openSectionListener = section.openSectionListener;
            titleView.setText(section.titleId);
        }
    }

    /**
     * Item for a section's See all row, which carries only the listener that opens the full list.
     */
    private static class SectionSeeAll {

        final OpenSectionListener openSectionListener;

        private SectionSeeAll(OpenSectionListener openSectionListener) {
            this.openSectionListener = openSectionListener;
        }
    }

    /**
     * Placeholder row item whose text resource explains an empty section.
     */
    private static class Empty {

        private final int textId;

        private Empty(int textId) {
            this.textId = textId;
        }
    }

    private static class SectionSeeAllViewHolder extends RecyclerView.ViewHolder {

        OpenSectionListener openSectionListener;

        SectionSeeAllViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_target_see_all, parent, false));
            // Like the section header, the click reads the listener set by the latest bindData.
            itemView.setOnClickListener((v) -> openSectionListener.onOpenSection());
        }

        void bindData(SectionSeeAll sectionSeeAll) {
            this.openSectionListener = sectionSeeAll.openSectionListener;
        }
    }

    private static class EmptyViewHolder extends RecyclerView.ViewHolder {

        final TextView textView;

        EmptyViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_target_empty, parent, false));
            textView = itemView.findViewById(R.id.text);
        }

        void bindData(Empty empty) {
            textView.setText(empty.textId);
        }
    }

    private static class PropertyViewHolder extends RecyclerView.ViewHolder {

        final ImageView imageView;
        final TextView nameView;
        final TextView valueView;

        PropertyViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_target_property, parent, false));

            imageView = itemView.findViewById(R.id.image);
            nameView = itemView.findViewById(R.id.name);
            valueView = itemView.findViewById(R.id.value);
        }

        void bindData(TargetSpec.Property data) {
            // The property icon is chosen from the property's name, and the name is also shown as
            // the row title.
            imageView.setImageResource(ResProvider.getTargetPropertyDrawableId(data.name));
            nameView.setText(data.name);
            valueView.setText(data.value);
        }
    }

    private static class SensorViewHolder extends RecyclerView.ViewHolder {

        final ImageView imageView;
        final TextView nameView;
        final TextView valueView;
        final TextView timeView;
        final ImageView alertView;

        SensorViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_target_sensor, parent, false));

            imageView = itemView.findViewById(R.id.image);
            nameView = itemView.findViewById(R.id.name);
            valueView = itemView.findViewById(R.id.value);
            timeView = itemView.findViewById(R.id.time);
            alertView = itemView.findViewById(R.id.alert);
        }

        void bindData(TargetSpec.Sensor data) {
            // The sensor icon is chosen by the sensor's own icon field, not by its name.
            imageView.setImageResource(ResProvider.getTargetSensorDrawableId(data.icon));
            nameView.setText(data.name);
            valueView.setText(data.value);
            // Timestamps from before early 2010 are treated as missing
            ViewUtils.setVisible(timeView, data.latestDataReceiveTime > 1262286000000L);
            // The text is set even when the view is hidden, so a recycled holder never keeps the
            // previous sensor's time.
            timeView.setText(getDateTimeFormatter().formatDateTime(data.latestDataReceiveTime));
            // The normal level hides the sensor alert icon. The tint follows the level either way.
            ViewUtils.setVisible(alertView, data.latestAlertLevel != Alert.LEVEL_NORMAL);
            ImageViewCompat.setImageTintList(alertView, ResProvider.getAlertLevelColorStateList(data.latestAlertLevel));
        }

        @NonNull
        private DateTimeFormatter getDateTimeFormatter() {
            return ((FortMonitorApp) itemView.getContext().getApplicationContext()).getDateTimeFormatter();
        }
    }

    private static class AlertViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set in bindData so the click handler, created once in the constructor, opens the track
         * of the alert this holder now shows.
         */
        Alert alert = null;
        final ImageView bellView;
        final TextView targetView;
        final TextView textView;
        final View sensorContainerView;
        final TextView sensorNameView;
        final ImageView sensorIconView;
        final TextView timeFromView;
        final TextView timeToView;
        final View durationContainerView;
        final TextView durationView;

        AlertViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_alert, parent, false));
            bellView = itemView.findViewById(R.id.image);
            targetView = itemView.findViewById(R.id.target);
            textView = itemView.findViewById(R.id.text);
            sensorContainerView = itemView.findViewById(R.id.sensor);
            sensorNameView = itemView.findViewById(R.id.sensor_name);
            sensorIconView = itemView.findViewById(R.id.sensor_image);
            timeFromView = itemView.findViewById(R.id.time_from_text);
            timeToView = itemView.findViewById(R.id.time_to_text);
            durationContainerView = itemView.findViewById(R.id.duration);
            durationView = itemView.findViewById(R.id.duration_text);

            // The shared alert layout has a "more" view that this screen always hides.
            ViewUtils.setVisible(itemView.findViewById(R.id.more), false);
            itemView.setOnClickListener(v -> MapActivity.openAlertTrack(itemView.getContext(), alert));
        }

        void bindData(Alert data) {
            this.alert = data;
            // The target name comes from the backend's targets tree and is left empty when the
            // alert's target is not in it.
            final Target target = getBackend().getTargetsSource().getData().getTarget(data.targetId);
            ViewCompat.setBackgroundTintList(bellView, ResProvider.getAlertLevelColorStateList(data.level));
            targetView.setText(target != null ? target.name : "");
            textView.setText(data.text);
            // The sensor row shows only for alerts that have a sensor name; an empty or null name
            // hides it.
            ViewUtils.setVisible(sensorContainerView, !TextUtils.isEmpty(data.sensorName));
            sensorNameView.setText(data.sensorName);
            sensorIconView.setImageResource(ResProvider.getTargetSensorDrawableId(data.sensorIcon));
            timeFromView.setText(getDateTimeFormatter().formatDateTime(data.timeRange.startTimestamp));
            // An ongoing alert shows the not-completed text instead of an end time and hides the
            // duration, though the duration text is still set.
            timeToView.setText(data.isCompleted() ? getDateTimeFormatter().formatDateTime(data.timeRange.endTimestamp)
                    : itemView.getContext().getString(R.string.not_completed));
            ViewUtils.setVisible(durationContainerView, data.isCompleted());
            durationView.setText(getDateTimeFormatter().formatDurationShort(data.getDuration()));
        }

        @NonNull
        private DateTimeFormatter getDateTimeFormatter() {
            return ((FortMonitorApp) itemView.getContext().getApplicationContext()).getDateTimeFormatter();
        }

        @NonNull
        private BackendDriver getBackend() {
            return ((FortMonitorApp) itemView.getContext().getApplicationContext()).getBackend();
        }

    }

    private static class QuickReportEventViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final TextView timeView;
        final TextView addressView;
        final TextView fuelView;
        final View durationView;
        final TextView durationValueView;
        final View distanceView;
        final TextView distanceValueView;
        final ImageView imageView;
        final View topLineView;
        final View bottomLineView;

        QuickReportEventViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_target_quick_report_event, parent, false));

            nameView = itemView.findViewById(R.id.name);
            timeView = itemView.findViewById(R.id.time);
            addressView = itemView.findViewById(R.id.address);
            fuelView = itemView.findViewById(R.id.fuel_counter_text);
            durationView = itemView.findViewById(R.id.duration_counter);
            durationValueView = itemView.findViewById(R.id.duration_counter_text);
            distanceView = itemView.findViewById(R.id.distance_counter);
            distanceValueView = itemView.findViewById(R.id.distance_counter_text);
            imageView = itemView.findViewById(R.id.image);
            topLineView = itemView.findViewById(R.id.top_line);
            bottomLineView = itemView.findViewById(R.id.bottom_line);
        }

        void bindData(QuickReport.Event data, boolean isNotFirst, boolean isNotLast) {
            nameView.setText(data.name);
            // The event time goes through formatTodayTimeOrDateTime rather than the full date-time
            // format used elsewhere in this file.
            timeView.setText(getDateTimeFormatter().formatTodayTimeOrDateTime(data.timestamp));
            // The address is hidden for moving events, and distance is shown only for them.
            ViewUtils.setVisible(addressView, data.type != QuickReport.Event.TYPE_MOVING);
            addressView.setText(data.address);
            // Fuel events show their fuel volume and hide the duration; other events show fuel
            // consumption together with the duration.
            fuelView.setText(getString(R.string.fuel_format, data.isTypeFuel() ? data.fuelVolume : data.fuelConsumption));
            ViewUtils.setVisible(durationView, !data.isTypeFuel());
            durationValueView.setText(getDateTimeFormatter().formatDurationShort(data.duration));
            ViewUtils.setVisible(distanceView, data.type == QuickReport.Event.TYPE_MOVING);
            distanceValueView.setText(getString(R.string.distance_format, data.distance));
            imageView.setImageResource(ResProvider.getQuickReportEventDrawableId(data.type));
            // The connecting lines come from the adapter's neighbor check, so the top line hides
            // on the first event of a run and the bottom line on the last.
            ViewUtils.setVisible(topLineView, isNotFirst);
            ViewUtils.setVisible(bottomLineView, isNotLast);
        }

        @NonNull
        private String getString(int resId, Object... formatArgs) {
            return itemView.getContext().getString(resId, formatArgs);
        }

        @NonNull
        private DateTimeFormatter getDateTimeFormatter() {
            return ((FortMonitorApp) itemView.getContext().getApplicationContext()).getDateTimeFormatter();
        }
    }

    private static class QuickReportTotalViewHolder extends RecyclerView.ViewHolder {

        final TextView distanceView;
        final TextView movingView;
        final TextView parkingView;
        final TextView fuelConsumptionView;
        final TextView fuelChargeView;
        final TextView fuelDischargeView;

        QuickReportTotalViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_target_quick_report_total, parent, false));

            // Each counter container is set up once here; bindData only updates the returned value
            // views.
            distanceView = configureCounter(R.id.distance_counter, R.drawable.ic_timeline_black_24dp, R.string.total_mileage);
            movingView = configureCounter(R.id.moving_counter, R.drawable.ic_forward_black_24dp,R.string.driving_time);
            parkingView = configureCounter(R.id.parking_counter, R.drawable.ic_parking_black_24dp,R.string.parking_time);
            fuelConsumptionView = configureCounter(R.id.fuel_consumption_counter, R.drawable.ic_fuel_black_24dp, R.string.fuel_consumption);
            fuelChargeView = configureCounter(R.id.fuel_charge_counter, R.drawable.ic_fuel_charge_black_24dp,R.string.refuelling);
            fuelDischargeView = configureCounter(R.id.fuel_discharge_counter, R.drawable.ic_fuel_discharge_black_24dp,R.string.draining);
        }

        @NonNull
        private TextView configureCounter(int id, int imageId, int textId) {
            View container = itemView.findViewById(id);
            ((ImageView)container.findViewById(R.id.image)).setImageResource(imageId);
            String text = itemView.getContext().getString(textId).replace(" ", "\n");
            ((TextView)container.findViewById(R.id.name)).setText(text);
            return container.findViewById(R.id.value);
        }

        void bindData(QuickReport data) {
            // Distance and fuel go through format string resources, and the moving and parking
            // durations use the short duration format.
            distanceView.setText(getString(R.string.distance_format, data.distance));
            movingView.setText(getDateTimeFormatter().formatDurationShort(data.movingDuration));
            parkingView.setText(getDateTimeFormatter().formatDurationShort(data.parkingDuration));
            fuelConsumptionView.setText(getString(R.string.fuel_format, data.fuelConsumption));
            fuelChargeView.setText(getString(R.string.fuel_format, data.fuelCharge));
            fuelDischargeView.setText(getString(R.string.fuel_format, data.fuelDischarge));
        }

        @NonNull
        private String getString(int resId, Object... formatArgs) {
            return itemView.getContext().getString(resId, formatArgs);
        }

        @NonNull
        private DateTimeFormatter getDateTimeFormatter() {
            return ((FortMonitorApp) itemView.getContext().getApplicationContext()).getDateTimeFormatter();
        }
    }

    /**
     * Holder for items of unknown type, shown as an empty Space so that such items render nothing.
     */
    private static class StubViewHolder extends RecyclerView.ViewHolder {
        StubViewHolder(@NonNull ViewGroup parent) {
            super(new Space(parent.getContext()));
        }
    }

}
