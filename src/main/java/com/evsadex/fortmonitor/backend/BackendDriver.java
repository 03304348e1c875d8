/*
 * Connects the UI, stored preferences, a local data cache and the server for one signed-in
 * session. Each public call first reads the server address and token from preferences on the
 * calling thread. It then runs the server call on a single request thread and writes a result to
 * the cache only if that session is still current. The outcome is posted to the main thread.
 * Long-lived data is exposed through DataSource objects, which load from the cache on prepare and
 * from the server on request; other data goes through paired request and fetch methods, and the
 * fetch methods read only the cache. While activated, signed in and enabled, a scheduled executor
 * pulls incremental updates for targets and alerts.
 */
package com.evsadex.fortmonitor.backend;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.LongSparseArray;
import android.util.Pair;

import com.evsadex.fortmonitor.backend.data.Alert;
import com.evsadex.fortmonitor.backend.data.AlertAndTrack;
import com.evsadex.fortmonitor.backend.data.Balance;
import com.evsadex.fortmonitor.backend.data.Command;
import com.evsadex.fortmonitor.backend.data.CommandTemplate;
import com.evsadex.fortmonitor.backend.data.Driver;
import com.evsadex.fortmonitor.backend.data.GeoFancy;
import com.evsadex.fortmonitor.backend.data.GeoFancyLight;
import com.evsadex.fortmonitor.backend.data.NewsItem;
import com.evsadex.fortmonitor.backend.data.NotificationsConfiguration;
import com.evsadex.fortmonitor.backend.data.QuickReport;
import com.evsadex.fortmonitor.backend.data.Report;
import com.evsadex.fortmonitor.backend.data.SupportRequest;
import com.evsadex.fortmonitor.backend.data.Target;
import com.evsadex.fortmonitor.backend.data.TargetSpec;
import com.evsadex.fortmonitor.backend.data.TimeRange;
import com.evsadex.fortmonitor.backend.data.Track;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BackendDriver {

    /**
     * Client identifier sent with the server check and with sign-in.
     */
    private static final String CLIENT_ID = "<CLIENT_ID>";

    /**
     * Single worker, so every network call and cache write queued here runs one at a time in
     * submission order. signOut relies on this: its cache clear runs only after every request
     * queued before it.
     */
    private final ExecutorService requestsExecutor = Executors.newSingleThreadExecutor();
    /**
     * Separate single worker for cache reads, so loading from the cache never waits behind slow
     * network calls queued on the request thread.
     */
    private final ExecutorService prepareExecutor = Executors.newSingleThreadExecutor();
    /**
     * Every result handler and every DataSource completion callback in this class is run through
     * this handler on the main thread.
     */
    private final Handler mainRunner = new Handler(Looper.getMainLooper());
    /**
     * Null while no periodic updates run. changeDataUpdateSchedule replaces it with a new executor
     * each time it starts a schedule, and never reuses an old one.
     */
    private ScheduledExecutorService scheduledExecutor = null;
    private final Prefs prefs;
    private final DataCache dataCache;
    private final ServerDriver serverDriver = new ServerDriver();
    /**
     * Starts with null data and goes back to null on recycle. The tree and list sources instead
     * keep one container and empty it.
     */
    private final DataSource<Balance> balanceSource = new DataSource<Balance>(null) {
        @Override
        void onRequestData() {
            // The session is captured on the calling thread, so the response can later be compared
            // with whatever session is current when it arrives.
            final String server = prefs.getServer();
            final String token = prefs.getToken();
            requestsExecutor.execute(() -> {
                final Result<Balance> result = serverDriver.requestBalance(server, token);
                // As in the other sources, the completion is posted even when the session changed
                // meanwhile. Only the caching depends on the check.
                if (isRequestStillValid(server, token) && result.data != null) {
                    dataCache.putBalance(result.data);
                }
                // Re-reads from the cache instead of using result.data, so a failed request still
                // leaves the last cached balance in place.
                if (isPrepared()) {
                    setData(dataCache.fetchBalance());
                }
                mainRunner.post(() -> {
                    // signIn stores the auth data only on SUCCESSFUL, and cache reads report it. Any
                    // other code passes true here.
                    onRequestDataCompleted(result.code != Result.SUCCESSFUL);
                });
            });
        }
        @Override
        void onPrepareData() {
            // Reads the cache at once on the calling thread and completes immediately. The other
            // sources do this read on the prepare thread.
            setData(dataCache.fetchBalance());
            onPrepareDataCompleted();
        }
        @Override
        void onRecycleData() {
            setData(null);
        }
    };
    /**
     * Created with an empty tree that is cleared, not replaced, on recycle. getData therefore
     * stays non-null, and signOut and the starring code use it directly.
     */
    private final DataSource<Target.Tree> targetsSource = new DataSource<Target.Tree>(new Target.Tree()) {
        @Override
        void onRequestData() {
            final String server = prefs.getServer();
            final String token = prefs.getToken();
            requestsExecutor.execute(() -> {
                final Result<TargetsTreeAndServerTime> result = serverDriver.requestTargetsTree(server, token);
                // When the session changed meanwhile, nothing is cached. The completion is still
                // posted, or the source would stay loading and the next activation would not ask.
                if (isRequestStillValid(server, token)) {
                    if (result.data != null) {
                        dataCache.putTargetsTree(result.data.targetsTree);
                        // The server time stored here is the starting point that requestDataUpdate
                        // later sends for incremental updates.
                        dataCache.putLastUpdateTimestamp(result.data.serverTime);
                    }
                    if (isPrepared()) {
                        // Data is re-read from the cache, not taken from the response, so a failed
                        // request keeps whatever tree was cached before.
                        setData(dataCache.fetchTargetsTree());
                    }
                }
                mainRunner.post(() -> {
                    onRequestDataCompleted(result.code != Result.SUCCESSFUL);
                });
            });
        }
        @Override
        void onPrepareData() {
            // The cache read runs on the prepare thread. The completion is posted to the main
            // thread only after setData, so listeners see the loaded tree.
            prepareExecutor.execute(() -> {
                setData(dataCache.fetchTargetsTree());
                mainRunner.post(() -> {
                    onPrepareDataCompleted();
                });
            });
        }
        @Override
        void onRecycleData() {
            getData().clear();
        }
        @Override
        public boolean isNotRequestedYet() {
            // Delegates to a flag kept by the cache instead of tracking requests inside this
            // source.
            return dataCache.fetchTargetsNotPuttedYet();
        }
    };
    private final DataSource<List<Alert>> alertsSource = new DataSource<List<Alert>>(new ArrayList<>()) {
        @Override
        void onRequestData() {
            final String server = prefs.getServer();
            final String token = prefs.getToken();
            // alerts of the last 24 hours
            final TimeRange timeRange = TimeRange.interval(DateUtils.DAY_IN_MILLIS);
            requestsExecutor.execute(() -> {
                final Result<Alert.List> result = serverDriver.requestAlertsList(server, token, timeRange);
                if (isRequestStillValid(server, token)) {
                    if (result.data != null) {
                        // The request covers the last 24 hours, but the list is tagged with the
                        // TIME_RANGE_LATEST marker before caching.
                        // alertsSourceFetchAndSetDataIfCan looks it up by that marker, not by a
                        // concrete interval.
                        result.data.timeRange = Alert.TIME_RANGE_LATEST;
                        dataCache.putAlertsList(result.data);
                    }
                    if (isPrepared()) {
                        alertsSourceFetchAndSetDataIfCan();
                    }
                }
                mainRunner.post(() -> {
                    onRequestDataCompleted(result.code != Result.SUCCESSFUL);
                });
            });
        }
        @Override
        void onPrepareData() {
            prepareExecutor.execute(() -> {
                // Goes through the same helper as the request path, so a missing cache entry
                // leaves the current list untouched instead of setting null.
                alertsSourceFetchAndSetDataIfCan();
                mainRunner.post(() -> {
                    onPrepareDataCompleted();
                });
            });
        }
        @Override
        void onRecycleData() {
            // Empties the list in place so later getData calls, such as those in signOut, still
            // get a non-null list.
            getData().clear();
        }
    };
    /**
     * One target details source per target id, created on demand by getTargetSpecDataSource and
     * removed when that source is recycled.
     */
    private final LongSparseArray<DataSource<TargetSpec>> targetSpecSourcesMap = new LongSparseArray<>();
    private final DataSource<List<GeoFancy>> geoFanciesSource = new DataSource<List<GeoFancy>>(new ArrayList<>()) {
        @Override
        void onRequestData() {
            final String server = prefs.getServer();
            final String token = prefs.getToken();
            requestsExecutor.execute(() -> {
                final Result<List<GeoFancy>> result = serverDriver.requestGeoFancies(server, token);
                if (isRequestStillValid(server, token)) {
                    if (result.data != null) {
                        dataCache.putGeoFancies(result.data);
                    }
                    if (isPrepared()) {
                        // As with targets, the list shown is the cached one, so a failed request
                        // keeps the previous entries.
                        setData(dataCache.fetchGeoFancies());
                    }
                }
                mainRunner.post(() -> {
                    onRequestDataCompleted(result.code != Result.SUCCESSFUL);
                });
            });
        }
        @Override
        void onPrepareData() {
            prepareExecutor.execute(() -> {
                setData(dataCache.fetchGeoFancies());
                mainRunner.post(() -> {
                    onPrepareDataCompleted();
                });
            });
        }
        @Override
        void onRecycleData() {
            getData().clear();
        }
        @Override
        public boolean isNotRequestedYet() {
            // Like the targets source, asks the cache's own flag instead of tracking requests
            // here.
            return dataCache.fetchGeoFanciesNotPuttedYet();
        }
    };
    /**
     * Same request, prepare and recycle pattern as the other sources, but it starts with null and
     * is set back to null on recycle.
     */
    private final DataSource<Report.Tree> reportsSource = new DataSource<Report.Tree>(null) {
        @Override
        void onRequestData() {
            final String server = prefs.getServer();
            final String token = prefs.getToken();
            requestsExecutor.execute(() -> {
                final Result<Report.Tree> result = serverDriver.requestReportsTree(server, token);
                if (isRequestStillValid(server, token)) {
                    if (result.data != null) {
                        dataCache.putReportsTree(result.data);
                    }
                    if (isPrepared()) {
                        // Re-read from the cache only while the source is prepared; an unprepared
                        // source keeps its data until the next prepare.
                        setData(dataCache.fetchReportsTree());
                    }
                }
                mainRunner.post(() -> {
                    onRequestDataCompleted(result.code != Result.SUCCESSFUL);
                });
            });
        }
        @Override
        void onPrepareData() {
            prepareExecutor.execute(() -> {
                setData(dataCache.fetchReportsTree());
                mainRunner.post(() -> {
                    onPrepareDataCompleted();
                });
            });
        }
        @Override
        void onRecycleData() {
            setData(null);
        }
    };

    /**
     * Preferences and cache are both built from the application. No request is made until a source
     * or method asks for one.
     */
    public BackendDriver(Application application) {
        prefs = new Prefs(application);
        dataCache = new DataCache(application);
    }

    public void setActivated(boolean isActivated) {
        if (isSigned()) {
            if (isActivated) {
                // A source that is already loading is skipped, so no second request queues behind
                // the first on the request thread. Only targets and alerts are refreshed on
                // activation; the other sources load only when asked.
                if (!targetsSource.isLoading()) {
                    targetsSource.requestData();
                }
                if (!alertsSource.isLoading()) {
                    alertsSource.requestData();
                }
            }
        }
        // Runs even when signed out or deactivated, so passing false always stops a running
        // schedule.
        changeDataUpdateSchedule(isActivated);
    }

    public boolean isPeriodicUpdatesEnabled() {
        return prefs.getPeriodicUpdatesEnabled();
    }

    public void setPeriodicUpdatesEnabled(boolean periodicUpdatesEnabled) {
        prefs.putPeriodicUpdatesEnabled(periodicUpdatesEnabled);
        // Passes true, so when signed in and enabled a new schedule starts at once with the stored
        // interval, regardless of the last setActivated value.
        changeDataUpdateSchedule(true);
    }

    public int getUpdateInterval() {
        return prefs.getUpdateInterval();
    }

    public void setUpdateInterval(int updateInterval) {
        prefs.putUpdateInterval(updateInterval);
        // Rescheduling right away makes the new interval take effect immediately, not after the
        // old period runs out.
        changeDataUpdateSchedule(true);
    }

    public void setNotifyRegId(String notifyRegId) {
        // When signed in, the new id is sent to the server at once. Otherwise it is only stored,
        // and signIn later reads it from preferences and sends it with the credentials.
        prefs.putNotifyRegId(notifyRegId);
        if (isSigned()) {
            syncNotificationsConfiguration();
        }
    }

    public void setNotificationsConfiguration(NotificationsConfiguration notificationsConfiguration) {
        // Always stored locally first; it is pushed to the server only while signed in.
        prefs.putNotificationsConfiguration(notificationsConfiguration);
        if (isSigned()) {
            syncNotificationsConfiguration();
        }
    }

    public NotificationsConfiguration getNotificationsConfiguration() {
        return prefs.getNotificationsConfiguration();
    }

    public boolean isSigned() {
        // A stored token is the only sign of a session here. signIn stores it only on success, and
        // signOut clears it.
        return prefs.getToken() != null;
    }

    public String getLogin() {
        return prefs.getLogin();
    }

    public String getServerName() {
        return prefs.getServerName();
    }

    public String getServerImageUrl() {
        String server = prefs.getServer();
        // For a stored server "S" this gives "S/img/mobile/logo.png"; with no stored server it
        // gives an empty string.
        return server != null ? server + "/img/mobile/logo.png" : "";
    }

    public void checkServer(final String server, final ResultHandler<Void> resultHandler) {
        // Needs no session: only the address and client id are sent, and the handler gets the
        // result code with null data.
        requestsExecutor.execute(() -> {
            final Result<Void> result = serverDriver.check(server, CLIENT_ID);
            mainRunner.post(() -> resultHandler.handle(result.code, null));
        });
    }

    public void signIn(String serverName, String server, String login, String password,
                       String language, final ResultHandler<Void> resultHandler) {
        // For manufacturer "A", brand "B" and model "C" this gives "A/B/C".
        final String device = TextUtils.join("/", new String[]{
                Build.MANUFACTURER, Build.BRAND, Build.MODEL});
        final String lang;
        // language must be non-null, since equals is called on it. For example, "uk" maps to
        // "uk-ua", and any other code such as "de" falls back to "en-us".
        if (language.equals("ru")) {
            lang = "ru-ru";
        } else if (language.equals("uk")) {
            lang = "uk-ua";
        } else {
            lang = "en-us";
        }
        // Read on the calling thread and sent along with the credentials in the same request.
        final String notifyRegId = prefs.getNotifyRegId();
        final NotificationsConfiguration notificationsConfiguration = prefs.getNotificationsConfiguration();
        requestsExecutor.execute(() -> {
            final Result<String> result = serverDriver.signIn(server, CLIENT_ID, device, login, password, lang, notifyRegId, notificationsConfiguration);
            if (result.code == Result.SUCCESSFUL) {
                // result.data is the new token. It is stored together with the server, its display
                // name and the login, and from then on isSigned returns true.
                prefs.putAuthData(serverName, login, server, result.data);
            }
            mainRunner.post(() -> resultHandler.handle(result.code, null));
        });
    }

    public void signOut() {

        // Captured before the auth data is cleared, because the server sign-out below still needs
        // the old session.
        final String server = prefs.getServer();
        final String token = prefs.getToken();

        // Clearing first makes isRequestStillValid false for every response of the old session
        // still in flight, so none of them can write to the cache afterwards.
        prefs.clearAuthData();
        prefs.putNotifyRegId("");
        // In-memory data is emptied at once on the calling thread; the disk cache is cleared later
        // on the request thread.
        balanceSource.setData(null);
        targetsSource.getData().clear();
        alertsSource.getData().clear();
        geoFanciesSource.getData().clear();
        reportsSource.setData(null);
        // Drops the push token on this device as well as the stored registration id above.
        FirebaseMessaging.getInstance().deleteToken();

        // Queued behind any earlier requests, so those finish (without caching, since the session
        // is gone) before the cache is cleared and the server is told.
        requestsExecutor.execute(() -> {
            dataCache.clear();
            serverDriver.signOut(server, token);
        });
    }

    public DataSource<Balance> getBalanceSource() {
        return balanceSource;
    }

    private void changeDataUpdateSchedule(boolean isActivated) {
        if (scheduledExecutor != null) {
            // shutdownNow interrupts a running update and drops pending ones, so at most one
            // schedule exists at a time.
            scheduledExecutor.shutdownNow();
            scheduledExecutor = null;
        }
        if (isSigned()) {
            if (isActivated && prefs.getPeriodicUpdatesEnabled()) {
                scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
                // The interval is in seconds and must be positive, since scheduleAtFixedRate
                // rejects a period of zero or less. With 60, the first update runs 60 seconds
                // after scheduling and then every 60 seconds.
                long interval = prefs.getUpdateInterval();
                scheduledExecutor.scheduleAtFixedRate(this::requestDataUpdate,
                        interval, interval, TimeUnit.SECONDS);
            }
        }
    }

    public DataSource<Target.Tree> getTargetsSource() {
        return targetsSource;
    }

    public void setStarredToTarget(long targetId, boolean flag) {
        // Changes the in-memory tree first; afterStarredChanged then notifies listeners, caches
        // the tree and tells the server.
        setStarredToTarget(targetsSource.getData(), targetId, flag);
        afterStarredChanged();
    }

    public void setStarredToGroup(long groupId, boolean flag) {
        // A group is starred by starring every target below it; groups themselves carry only
        // counters.
        setStarredToGroup(targetsSource.getData(), groupId, flag);
        afterStarredChanged();
    }

    private void setStarredToGroup(Target.Tree targetsTree, long groupId, boolean flag) {
        for (final Target.Tree.Group group: targetsTree.getGroupGroups(groupId, false)) {
            // Recurses into subgroups before the group's own targets, so every target anywhere
            // below the group gets the flag. Each target then updates the counters itself.
            setStarredToGroup(targetsTree, group.id, flag);
        }
        for (final Target target: targetsTree.getGroupTargets(groupId, false)) {
            setStarredToTarget(targetsTree, target.id, flag);
        }
    }

    private void setStarredToTarget(Target.Tree targetsTree, long targetId, boolean flag) {
        final Target target = targetsTree.getTarget(targetId);
        // Targets already in the requested state are skipped, so the counters never count the same
        // target twice; starring a group twice adds each target only once.
        if (target != null && target.isStarred != flag) {
            target.isStarred = flag;
            // keep the starred counters of all parent groups in sync
            Target.Tree.Group group = targetsTree.getGroup(target.groupId);
            while (group != null) {
                // For example, starring a target in group B whose parent is A adds 1 to both B and
                // A. The walk ends when getGroup returns null for the top group's parent id.
                group.targetsStarredCount += flag ? 1 : -1;
                group = targetsTree.getGroup(group.parentGroupId);
            }
        }
    }

    private void afterStarredChanged() {
        // Listeners are notified before any caching or network work, on the calling thread.
        targetsSource.notifyChanges();
        // The ids are collected on the calling thread, so the list sent to the server reflects the
        // tree at the moment of this change.
        final List<Long> starredTargetsIdsList = new ArrayList<>();
        for (Target target: targetsSource.getData().targets) {
            if (target.isStarred) {
                starredTargetsIdsList.add(target.id);
            }
        }
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        requestsExecutor.execute(() -> {
            // The whole tree is cached, so the starred flags and group counters persist together.
            // The tree is read when this task runs on the request thread.
            dataCache.putTargetsTree(targetsSource.getData());
            serverDriver.sendStarredTargetsIds(server, token, starredTargetsIdsList);
        });
    }

    public DataSource<List<Alert>> getAlertsSource() {
        return alertsSource;
    }

    private void requestDataUpdate() {
        // Runs on the scheduled executor's thread. It only reads the cache there; the network call
        // is handed to the request thread.
        final long fromTimestamp = dataCache.fetchLastUpdateTimestamp();
        // Nothing is requested while the stored timestamp is not positive. The targets source
        // stores the server time with each tree it caches.
        if (fromTimestamp > 0) {
            final String server = prefs.getServer();
            final String token = prefs.getToken();
            requestsExecutor.execute(() -> {
                final Result<DataUpdates> result = serverDriver.requestDataUpdate(server, token, fromTimestamp);
                if (isRequestStillValid(server, token)) {
                    if (result.data != null) {
                        // One update response is written into the cache, and both the targets and
                        // alerts sources are then refreshed from it.
                        dataCache.putUpdates(result.data);
                    }
                    if (targetsSource.isPrepared()) {
                        targetsSource.setData(dataCache.fetchTargetsTree());
                    }
                    if (alertsSource.isPrepared()) {
                        alertsSourceFetchAndSetDataIfCan();
                    }
                    // Unlike the source requests, the completion is posted only when the session
                    // is unchanged, and both sources get the same outcome.
                    mainRunner.post(() -> {
                        targetsSource.onUpdateDataCompleted(result.code != Result.SUCCESSFUL);
                        alertsSource.onUpdateDataCompleted(result.code != Result.SUCCESSFUL);
                    });
                }
            });
        }
    }

    private void alertsSourceFetchAndSetDataIfCan() {
        // Reads the all-targets list stored under the TIME_RANGE_LATEST marker. When nothing is
        // cached or the list holds no alerts, the current data stays as it is.
        Alert.List alertsList = dataCache.fetchAlertsList(Alert.ID_ALL, Alert.TIME_RANGE_LATEST);
        if (alertsList != null && alertsList.alerts != null) {
            alertsSource.setData(alertsList.alerts);
        }
    }

    public DataSource<TargetSpec> getTargetSpecDataSource(long targetId) {
        // Callers asking again for the same target get the same source instance until it is
        // recycled.
        DataSource<TargetSpec> dataSource = targetSpecSourcesMap.get(targetId);
        if (dataSource == null) {
            dataSource = new DataSource<TargetSpec>(null) {
                // Per-instance flag, set to false once the first request finishes, whatever its
                // outcome. It is written on the request thread.
                boolean isNotRequestedYet = true;
                @Override
                void onRequestData() {
                    final String server = prefs.getServer();
                    final String token = prefs.getToken();
                    final TimeRange timeRange = TimeRange.today();
                    requestsExecutor.execute(() -> {
                        // The three server calls run one after another on the request thread. Only
                        // the details result decides whether anything is cached and what outcome
                        // is reported.
                        final Result<TargetSpec> detailsResult = serverDriver.requestDetails(server, token, targetId);
                        final Result<Alert.List> alertsListResult = serverDriver.requestAlertsList(server, token, targetId, timeRange);
                        final Result<QuickReport> quickReportResult = serverDriver.requestQuickReport(server, token, targetId, timeRange);
                        if (isRequestStillValid(server, token) && detailsResult.data != null) {
                            // keep the first three alerts and the last three quick report events
                            if (alertsListResult.data != null && alertsListResult.data.alerts != null) {
                                // For example, with 5 alerts, subList(0, 3) adds those at
                                // positions 0, 1 and 2.
                                if (alertsListResult.data.alerts.size() > 3) {
                                    detailsResult.data.latestAlerts.addAll(alertsListResult.data.alerts.subList(0, 3));
                                } else {
                                    detailsResult.data.latestAlerts.addAll(alertsListResult.data.alerts);
                                }
                                // The full alerts list is cached as well, so a later
                                // fetchAlertsList for this target and today can return it.
                                dataCache.putAlertsList(alertsListResult.data);
                            }
                            if (quickReportResult.data != null) {
                                if (quickReportResult.data.events.size() > 3) {
                                    // For example, with 5 events, subList(2, 5) adds the last
                                    // three, at positions 2, 3 and 4.
                                    detailsResult.data.latestQuickReportEvents.addAll(quickReportResult.data.events.subList(quickReportResult.data.events.size() - 3, quickReportResult.data.events.size()));
                                } else {
                                    detailsResult.data.latestQuickReportEvents.addAll(quickReportResult.data.events);
                                }
                                dataCache.putQuickReport(quickReportResult.data);
                            }
                            // The details are cached with the extra alerts and events already
                            // added, and the source data is then re-read from the cache.
                            dataCache.putTargetSpec(detailsResult.data);
                            if (isPrepared()) {
                                setData(dataCache.fetchTargetSpec(targetId));
                            }
                        }
                        isNotRequestedYet = false;
                        mainRunner.post(() -> {
                            onRequestDataCompleted(detailsResult.code != Result.SUCCESSFUL);
                        });
                    });
                }
                @Override
                void onPrepareData() {
                    prepareExecutor.execute(() -> {
                        setData(dataCache.fetchTargetSpec(targetId));
                        mainRunner.post(() -> {
                            onPrepareDataCompleted();
                        });
                    });
                }
                @Override
                void onRecycleData() {
                    setData(null);
                    // Dropping the map entry means the next getTargetSpecDataSource call for this
                    // target builds a fresh source, with isNotRequestedYet true again.
                    targetSpecSourcesMap.remove(targetId);
                }
                @Override
                public boolean isNotRequestedYet() {
                    return isNotRequestedYet;
                }
            };
            targetSpecSourcesMap.put(targetId, dataSource);
        }
        return dataSource;
    }

    /**
     * The handler receives result.data straight from the server, not re-read from the cache.
     * Caching happens only if the session is unchanged.
     */
    public void requestAlertsList(long targetId, TimeRange timeRange, final ResultHandler<Alert.List> resultHandler) {
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        requestsExecutor.execute(() -> {
            final Result<Alert.List> result = serverDriver.requestAlertsList(server, token, targetId, timeRange);
            if (isRequestStillValid(server, token) && result.data != null) {
                dataCache.putAlertsList(result.data);
            }
            mainRunner.post(() -> {
                resultHandler.handle(result.code, result.data);
            });
        });
    }

    public void fetchAlertsList(long targetId, TimeRange timeRange, final ResultHandler<Alert.List> resultHandler) {
        prepareExecutor.execute(() -> {
            // Runs on the prepare thread, so a cache read never waits behind a network call. The
            // result can be null when nothing matching is cached.
            final Alert.List alertsList = dataCache.fetchAlertsList(targetId, timeRange);
            mainRunner.post(() -> {
                // Cache reads always report SUCCESSFUL, even when nothing is cached and the data is
                // null.
                resultHandler.handle(Result.SUCCESSFUL, alertsList);
            });
        });
    }

    public void requestQuickReport(long targetId, TimeRange timeRange, final ResultHandler<QuickReport> resultHandler) {
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        requestsExecutor.execute(() -> {
            // Same pattern as requestAlertsList: the handler gets the server's data directly, and
            // the cache is written only for the unchanged session.
            final Result<QuickReport> result = serverDriver.requestQuickReport(server, token, targetId, timeRange);
            if (isRequestStillValid(server, token) && result.data != null) {
                dataCache.putQuickReport(result.data);
            }
            mainRunner.post(() -> {
                resultHandler.handle(result.code, result.data);
            });
        });
    }

    public void fetchQuickReport(long targetId, TimeRange timeRange, final ResultHandler<QuickReport> resultHandler) {
        prepareExecutor.execute(() -> {
            // The lookup key is the target and time range; a range not requested before gives
            // null.
            final QuickReport quickReport = dataCache.fetchQuickReport(targetId, timeRange);
            mainRunner.post(() -> {
                resultHandler.handle(Result.SUCCESSFUL, quickReport);
            });
        });
    }

    public void requestTrack(long targetId, TimeRange timeRange, final ResultHandler<Track> resultHandler) {
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        requestsExecutor.execute(() -> {
            // The track goes to the cache only for the unchanged session; the handler gets the
            // code and data either way.
            final Result<Track> result = serverDriver.requestTrack(server, token, targetId, timeRange);
            if (isRequestStillValid(server, token) && result.data != null) {
                dataCache.putTrack(result.data);
            }
            mainRunner.post(() -> {
                resultHandler.handle(result.code, result.data);
            });
        });
    }

    public void fetchTrack(long targetId, TimeRange timeRange, final ResultHandler<Track> resultHandler) {
        prepareExecutor.execute(() -> {
            final Track track = dataCache.fetchTrack(targetId, timeRange);
            mainRunner.post(() -> {
                resultHandler.handle(Result.SUCCESSFUL, track);
            });
        });
    }

    public void requestAlertAndTrack(long alertId, final ResultHandler<AlertAndTrack> resultHandler) {
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        requestsExecutor.execute(() -> {
            // Looked up by alert id alone; the cached pair can be read back later with
            // fetchAlertAndTrack.
            final Result<AlertAndTrack> result = serverDriver.requestAlertAndTrack(server, token, alertId);
            if (isRequestStillValid(server, token) && result.data != null) {
                dataCache.putAlertAndTrack(result.data);
            }
            mainRunner.post(() -> {
                resultHandler.handle(result.code, result.data);
            });
        });
    }

    public void fetchAlertAndTrack(long alertId, final ResultHandler<AlertAndTrack> resultHandler) {
        prepareExecutor.execute(() -> {
            final AlertAndTrack alertAndTrack = dataCache.fetchAlertAndTrack(alertId);
            mainRunner.post(() -> {
                resultHandler.handle(Result.SUCCESSFUL, alertAndTrack);
            });
        });
    }

    public DataSource<List<GeoFancy>> getGeoFanciesSource() {
        return geoFanciesSource;
    }

    public Alert parseAlert(String alertJsonString) {
        // Only parsing: no thread switch and no cache write; it runs on the calling thread.
        return serverDriver.parseAlert(alertJsonString);
    }

    /**
     * Variant without a target id. fetchAlertsList(TimeRange) reads it back under Alert.ID_ALL.
     */
    public void requestAlertsList(TimeRange timeRange, ResultHandler<Alert.List> resultHandler) {
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        requestsExecutor.execute(() -> {
            final Result<Alert.List> result = serverDriver.requestAlertsList(server, token, timeRange);
            if (isRequestStillValid(server, token) && result.data != null) {
                dataCache.putAlertsList(result.data);
            }
            mainRunner.post(() -> {
                resultHandler.handle(result.code, result.data);
            });
        });
    }

    public void fetchAlertsList(TimeRange timeRange, ResultHandler<Alert.List> resultHandler) {
        prepareExecutor.execute(() -> {
            // Uses Alert.ID_ALL as the target key, the same key alertsSourceFetchAndSetDataIfCan
            // uses with the latest marker.
            final Alert.List alertsList = dataCache.fetchAlertsList(Alert.ID_ALL, timeRange);
            mainRunner.post(() -> {
                resultHandler.handle(Result.SUCCESSFUL, alertsList);
            });
        });
    }

    public void requestNews(ResultHandler<List<NewsItem>> resultHandler) {
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        requestsExecutor.execute(() -> {
            final Result<List<NewsItem>> result = serverDriver.requestNews(server, token);
            if (isRequestStillValid(server, token) && result.data != null) {
                dataCache.putNews(result.data);
            }
            // On success, the handler gets the list as re-read from the cache on the prepare
            // thread, not result.data. On failure it gets the code and whatever data the server
            // driver returned.
            if (result.code == Result.SUCCESSFUL) {
                fetchNews(resultHandler);
            } else {
                mainRunner.post(() -> {
                    resultHandler.handle(result.code, result.data);
                });
            }
        });
    }

    public void fetchNews(ResultHandler<List<NewsItem>> resultHandler) {
        prepareExecutor.execute(() -> {
            // Reads the news stored by requestNews; the result can be null when nothing has been
            // stored yet.
            final List<NewsItem> news = dataCache.fetchNews();
            mainRunner.post(() -> {
                resultHandler.handle(Result.SUCCESSFUL, news);
            });
        });
    }

    public NewsItem parseNewsItem(String newsItemJsonString) {
        return serverDriver.parseNewsItem(newsItemJsonString);
    }

    private void syncNotificationsConfiguration() {
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        // All values are read from preferences now. The send runs on the request thread with no
        // handler, so its outcome is never reported.
        final String notifyRegId = prefs.getNotifyRegId();
        final NotificationsConfiguration notificationsConfiguration = prefs.getNotificationsConfiguration();
        requestsExecutor.execute(() -> serverDriver.sendNotificationsConfiguration(server, token, notifyRegId, notificationsConfiguration));
    }

    public DataSource<Report.Tree> getReportsSource() {
        return reportsSource;
    }

    public void fetchReport(String reportId, ResultHandler<Report> resultHandler) {
        prepareExecutor.execute(() -> {
            // Only a cache read, keyed by the report id.
            final Report report = dataCache.fetchReport(reportId);
            mainRunner.post(() -> {
                resultHandler.handle(Result.SUCCESSFUL, report);
            });
        });
    }

    public void requestReportEvents(ResultHandler<List<Report.Event>> resultHandler) {
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        requestsExecutor.execute(() -> {
            final Result<List<Report.Event>> result = serverDriver.requestReportEvents(server, token);
            if (isRequestStillValid(server, token) && result.data != null) {
                dataCache.putReportEvents(result.data);
            }
            // As with news, success hands the handler the cached list via fetchReportEvents, so it
            // arrives after a hop through the prepare thread.
            if (result.code == Result.SUCCESSFUL) {
                fetchReportEvents(resultHandler);
            } else {
                mainRunner.post(() -> {
                    resultHandler.handle(result.code, result.data);
                });
            }
        });
    }

    public void fetchReportEvents(ResultHandler<List<Report.Event>> resultHandler) {
        prepareExecutor.execute(() -> {
            final List<Report.Event> events = dataCache.fetchReportEvents();
            mainRunner.post(() -> {
                resultHandler.handle(Result.SUCCESSFUL, events);
            });
        });
    }

    public void requestDrivers(ResultHandler<List<Driver>> resultHandler) {
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        requestsExecutor.execute(() -> {
            final Result<List<Driver>> result = serverDriver.requestDrivers(server, token);
            if (isRequestStillValid(server, token) && result.data != null) {
                dataCache.putDrivers(result.data);
            }
            // Success is answered from the cache; failure passes the server's code and data
            // straight through.
            if (result.code == Result.SUCCESSFUL) {
                fetchDrivers(resultHandler);
            } else {
                mainRunner.post(() -> {
                    resultHandler.handle(result.code, result.data);
                });
            }
        });
    }

    public void fetchDrivers(ResultHandler<List<Driver>> resultHandler) {
        prepareExecutor.execute(() -> {
            final List<Driver> drivers = dataCache.fetchDrivers();
            mainRunner.post(() -> {
                resultHandler.handle(Result.SUCCESSFUL, drivers);
            });
        });
    }

    public void requestGeoFanciesTree(ResultHandler<GeoFancyLight.Tree> resultHandler) {
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        requestsExecutor.execute(() -> {
            final Result<GeoFancyLight.Tree> result = serverDriver.requestGeoFanciesTree(server, token);
            if (isRequestStillValid(server, token) && result.data != null) {
                dataCache.putGeoFanciesTree(result.data);
            }
            // Same flow as the other request-then-fetch methods: cache on the unchanged session,
            // then answer from the cache on success.
            if (result.code == Result.SUCCESSFUL) {
                fetchGeoFanciesTree(resultHandler);
            } else {
                mainRunner.post(() -> {
                    resultHandler.handle(result.code, result.data);
                });
            }
        });
    }

    public void fetchGeoFanciesTree(ResultHandler<GeoFancyLight.Tree> resultHandler) {
        prepareExecutor.execute(() -> {
            final GeoFancyLight.Tree geoFanciesTree = dataCache.fetchGeoFanciesTree();
            mainRunner.post(() -> {
                resultHandler.handle(Result.SUCCESSFUL, geoFanciesTree);
            });
        });
    }

    public void requestCreateReport(String reportId, String format, TimeRange timeRange,
                                    List<Pair<String, long[]>> targetsAndGroups, List<Pair<String, Object>> options,
                                    ResultHandler<String> resultHandler) {
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        requestsExecutor.execute(() -> {
            // Pass-through: nothing is cached and the session is not rechecked. The returned
            // string goes to the handler as is.
            final Result<String> result = serverDriver.requestCreateReport(server, token, reportId,
                    format, timeRange, targetsAndGroups, options);
            mainRunner.post(() -> {
                resultHandler.handle(result.code, result.data);
            });
        });
    }

    public void sendSupportRequest(SupportRequest supportRequest, final ResultHandler<Void> resultHandler) {
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        requestsExecutor.execute(() -> {
            // Sent with the current session; the handler gets only the result code and whatever
            // data the driver returns.
            final Result<Void> result = serverDriver.sendSupportRequest(server, token, supportRequest);
            mainRunner.post(() -> {
                resultHandler.handle(result.code, result.data);
            });
        });
    }

    public void requestCommands(long targetId, TimeRange timeRange, final ResultHandler<List<Command>> resultHandler) {
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        requestsExecutor.execute(() -> {
            // Commands are never cached; each call goes to the server and straight back to the
            // handler.
            final Result<List<Command>> result = serverDriver.requestCommands(server, token, targetId, timeRange);
            mainRunner.post(() -> {
                resultHandler.handle(result.code, result.data);
            });
        });
    }

    public void requestCommandsUpdate(long targetId, long timeFrom, final ResultHandler<List<Command>> resultHandler) {
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        requestsExecutor.execute(() -> {
            // Asks only for changes since timeFrom; the result is not cached, so callers merge it
            // themselves.
            final Result<List<Command>> result = serverDriver.requestCommandsUpdate(server, token, targetId, timeFrom);
            mainRunner.post(() -> {
                resultHandler.handle(result.code, result.data);
            });
        });
    }

    public void sendCommand(long targetId, Command command, final ResultHandler<Pair<Command, Command>> resultHandler) {
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        requestsExecutor.execute(() -> {
            // Only the channel flag and text of the command are sent. The handler gets the command
            // as sent, paired with the command the server returned, so a caller can match the
            // reply to its request.
            final Result<Command> result = serverDriver.sendCommand(server, token, targetId, command.isGprsChannel, command.text);
            mainRunner.post(() -> {
                resultHandler.handle(result.code, new Pair<>(command, result.data));
            });
        });
    }

    public void requestCommandTemplates(long targetId, final ResultHandler<List<CommandTemplate>> resultHandler) {
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        requestsExecutor.execute(() -> {
            final Result<List<CommandTemplate>> result = serverDriver.requestCommandTemplates(server, token, targetId);
            mainRunner.post(() -> {
                resultHandler.handle(result.code, result.data);
            });
        });
    }

    public void requestSensors(long targetId, long timeFrom, final ResultHandler<Pair<Long, List<TargetSpec.Sensor>>> resultHandler) {
        final String server = prefs.getServer();
        final String token = prefs.getToken();
        requestsExecutor.execute(() -> {
            // The handler gets timeFrom together with the sensors, so a caller issuing several
            // requests can tell which answer belongs to which. Sensors are null when the details
            // carry no data.
            final Result<TargetSpec> result = serverDriver.requestDetails(server, token, targetId, timeFrom);
            final List<TargetSpec.Sensor> sensors = result.data != null ? result.data.sensors : null;
            mainRunner.post(() -> {
                resultHandler.handle(result.code, new Pair<>(timeFrom, sensors));
            });
        });
    }

    // a response is only applied if the user has not signed out or switched servers meanwhile
    private boolean isRequestStillValid(String server, String token) {
        // TextUtils.equals treats two nulls as equal, so a request started while signed out still
        // counts as valid as long as no one has signed in since.
        return TextUtils.equals(server, prefs.getServer()) && TextUtils.equals(token, prefs.getToken());
    }
}
