/*
 * Caches backend data on the device. The balance, the last update timestamp and two "not put yet"
 * flags go into SharedPreferences, while lists and trees go into a Room database through its DAOs.
 * Fetch methods return the stored value, or null, an empty list or a default tree when nothing is
 * stored or the read throws; put methods overwrite what is stored. Database errors in the put and
 * fetch methods are passed to CrashReporter and swallowed, so callers get no exception from them.
 * putUpdates merges incremental server changes into the cached targets and latest alerts.
 */
package com.evsadex.fortmonitor.backend;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.room.Room;

import com.evsadex.fortmonitor.backend.data.Alert;
import com.evsadex.fortmonitor.backend.data.AlertAndTrack;
import com.evsadex.fortmonitor.backend.data.Balance;
import com.evsadex.fortmonitor.backend.data.Driver;
import com.evsadex.fortmonitor.backend.data.GeoFancy;
import com.evsadex.fortmonitor.backend.data.GeoFancyLight;
import com.evsadex.fortmonitor.backend.data.NewsItem;
import com.evsadex.fortmonitor.backend.data.QuickReport;
import com.evsadex.fortmonitor.backend.data.Report;
import com.evsadex.fortmonitor.backend.data.Target;
import com.evsadex.fortmonitor.backend.data.TargetSpec;
import com.evsadex.fortmonitor.backend.data.TimeRange;
import com.evsadex.fortmonitor.backend.data.Track;
import com.evsadex.fortmonitor.crash.CrashReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class DataCache {

    private static final String LAST_UPDATE_TIMESTAMP = "last_update_timestamp";
    private static final String BALANCE = "balance";
    private static final String TARGETS_NOT_PUTTED_YET = "targets_not_putted_yet";
    private static final String GEO_FANCIES_NOT_PUTTED_YET = "geo_fancies_not_putted_yet";

    private final SharedPreferences prefs;
    private final RoomDatabaseImpl database;

    DataCache(Application application) {
        // Both store names are fixed, so all instances share one cache. On a schema version change
        // with no migration, Room rebuilds the database and the cached data is lost.
        prefs = application.getSharedPreferences("backend-cache.prefs", Context.MODE_PRIVATE);
        database = Room.databaseBuilder(application, RoomDatabaseImpl.class, "backend-cache.db")
            .fallbackToDestructiveMigration()
            .build();
    }

    /**
     * Resetting both stores also makes the two "not put yet" flags read true again and the last
     * update timestamp read 0.
     */
    void clear() {
        prefs.edit().clear().apply();
        database.clearAllTables();
    }

    /**
     * The balance is stored as one JSON string under BALANCE. The "showsupportticket" key maps to
     * isSupportRequestSupported and must match the key that fetchBalance reads. If a put throws,
     * it is reported and whatever fields were already put are still saved.
     */
    void putBalance(Balance balance) {
        JSONObject object = new JSONObject();
        try {
            object.put("balance", balance.value);
            object.put("currency", balance.currency);
            object.put("daysLeft", balance.daysLeft);
            object.put("isLowDaysLeftLimit", balance.isLowDaysLeftLimit);
            object.put("paymentUrl", balance.paymentUrl);
            object.put("showsupportticket", balance.isSupportRequestSupported);
        } catch (JSONException e) {
            CrashReporter.report(e);
        }
        prefs.edit().putString(BALANCE, object.toString()).apply();
    }

    /**
     * Returns null when nothing was stored or the JSON cannot be parsed. Missing fields fall back
     * to the opt defaults: NaN for balance, an empty string for text, 0 for the long fields and
     * false for the support flag.
     */
    Balance fetchBalance() {
        String json = prefs.getString(BALANCE, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObj = new JSONObject(json);

                Balance balance = new Balance();
                balance.value = jsonObj.optDouble("balance");
                balance.currency = jsonObj.optString("currency");
                balance.daysLeft = jsonObj.optLong("daysLeft");
                balance.isLowDaysLeftLimit = jsonObj.optLong("isLowDaysLeftLimit");
                balance.paymentUrl = jsonObj.optString("paymentUrl");
                balance.isSupportRequestSupported = jsonObj.optBoolean("showsupportticket", false);

                return balance;
            } catch (JSONException e) {
                CrashReporter.report(e);
            }
        }
        return null;
    }

    /**
     * Defaults to true, so a fresh or cleared cache reports that targets were never stored, while
     * fetchTargetsTree would still return an empty tree.
     */
    boolean fetchTargetsNotPuttedYet() {
        return prefs.getBoolean(TARGETS_NOT_PUTTED_YET, true);
    }

    /**
     * Groups and targets are each replaced as a whole. The flag turns false only after both writes
     * succeed; if the targets write fails, the new groups stay stored with the old targets and the
     * flag stays true.
     */
    void putTargetsTree(Target.Tree targetsTree) {
        try {
            database.targetGroups().replaceAll(targetsTree.groups);
            database.targets().replaceAll(targetsTree.targets);

            prefs.edit().putBoolean(TARGETS_NOT_PUTTED_YET, false).apply();
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    /**
     * If a read fails partway, the returned tree keeps whatever was added before the exception,
     * for example groups with no targets.
     */
    Target.Tree fetchTargetsTree() {
        Target.Tree targetsTree = new Target.Tree();
        try {
            targetsTree.groups.addAll(database.targetGroups().selectAll());
            targetsTree.targets.addAll(database.targets().selectAll());
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        return targetsTree;
    }

    void putTargetSpec(TargetSpec targetSpec) {
        try {
            database.targetSpecs().insert(targetSpec);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    /**
     * Returns null when the read throws, as well as when no row exists, since a single-object Room
     * query yields null then.
     */
    TargetSpec fetchTargetSpec(long targetId) {
        try {
            return database.targetSpecs().select(targetId);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        return null;
    }

    boolean fetchGeoFanciesNotPuttedYet() {
        return prefs.getBoolean(GEO_FANCIES_NOT_PUTTED_YET, true);
    }

    void putGeoFancies(List<GeoFancy> geoFancies) {
        try {
            database.geoFancies().replaceAll(geoFancies);

            prefs.edit().putBoolean(GEO_FANCIES_NOT_PUTTED_YET, false).apply();
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    /**
     * A failure yields a new empty list rather than null, so callers can iterate without a null
     * check.
     */
    List<GeoFancy> fetchGeoFancies() {
        try {
            return database.geoFancies().selectAll();
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        return new ArrayList<>();
    }

    /**
     * 0 means no update timestamp has been stored yet, which is also the case after clear.
     */
    long fetchLastUpdateTimestamp() {
        return prefs.getLong(LAST_UPDATE_TIMESTAMP, 0);
    }

    /**
     * Target rows get the new values through updateAll, new alerts are merged into the cached list
     * of latest alerts for all targets, and the server timestamp is saved last. Any failure before
     * that leaves the previous timestamp in place.
     */
    void putUpdates(DataUpdates updates) {
        try {
            database.targets().updateAll(updates.targetUpdates);

            if (updates.alerts.size() > 0) {
                // Only the list cached for Alert.ID_ALL over TIME_RANGE_LATEST is merged. If that
                // list was never cached, the incoming alerts are not stored at all and only the
                // timestamp moves forward.
                Alert.List alertsList =
                    database.alertsLists().select(Alert.ID_ALL, Alert.TIME_RANGE_LATEST.startTimestamp, Alert.TIME_RANGE_LATEST.endTimestamp);
                if (alertsList != null) {
                    // An alert sent again (when it ends, for one) replaces its cached entry.
                    for (Alert alert : updates.alerts) {
                        // The scan is linear for each incoming alert, so n incoming against m
                        // cached costs about n*m comparisons. Example: cached ids [5, 7] with
                        // incoming 7 and then 9 ends as [5, 7 replaced, 9].
                        int i = 0;
                        while (i < alertsList.alerts.size() && alertsList.alerts.get(i).id != alert.id) i++;
                        if (i < alertsList.alerts.size()) alertsList.alerts.set(i, alert);
                        else alertsList.alerts.add(alert);
                    }
                    database.alertsLists().insert(alertsList);
                }
            }

            putLastUpdateTimestamp(updates.serverTimestamp);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    void putLastUpdateTimestamp(long timestamp) {
        prefs.edit().putLong(LAST_UPDATE_TIMESTAMP, timestamp).apply();
    }

    /**
     * Looks up by target id plus the range's start and end timestamps. Returns null when nothing
     * is found or the read throws.
     */
    QuickReport fetchQuickReport(long targetId, TimeRange timeRange) {
        try {
            return database.quickReports().select(targetId, timeRange.startTimestamp, timeRange.endTimestamp);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        return null;
    }

    void putQuickReport(QuickReport report) {
        try {
            database.quickReports().insert(report);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    Alert.List fetchAlertsList(long targetId, TimeRange timeRange) {
        try {
            return database.alertsLists().select(targetId, timeRange.startTimestamp, timeRange.endTimestamp);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        return null;
    }

    void putAlertsList(Alert.List alertsList) {
        try {
            database.alertsLists().insert(alertsList);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    Track fetchTrack(long targetId, TimeRange timeRange) {
        try {
            return database.tracks().select(targetId, timeRange.startTimestamp, timeRange.endTimestamp);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        return null;
    }

    void putTrack(Track track) {
        try {
            database.tracks().insert(track);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    AlertAndTrack fetchAlertAndTrack(long alertId) {
        try {
            return database.alertAndTracks().select(alertId);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        return null;
    }

    void putAlertAndTrack(AlertAndTrack alertAndTrack) {
        try {
            database.alertAndTracks().insert(alertAndTrack);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    void putNews(List<NewsItem> news) {
        try {
            database.news().replaceAll(news);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    /**
     * Reverses in place the list the DAO returned, so callers see the opposite of selectAll's
     * order.
     */
    List<NewsItem> fetchNews() {
        try {
            List<NewsItem> news = database.news().selectAll();
            Collections.reverse(news);
            return news;
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        return new ArrayList<>();
    }

    /**
     * Reports are flattened out of their groups so both tables can be replaced; fetchReportsTree
     * later regroups them by groupId.
     */
    void putReportsTree(Report.Tree reportsTree) {
        try {
            database.reportGroups().replaceAll(reportsTree.groups);

            List<Report> reports = new ArrayList<>();
            for (Report.Tree.Group group : reportsTree.groups)
                reports.addAll(group.reports);
            database.reports().replaceAll(reports);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    /**
     * Regrouping compares every report with every group id. A report whose groupId matches no
     * stored group is left out of the tree. If a read throws, the tree keeps its default groups or
     * the groups read so far.
     */
    Report.Tree fetchReportsTree() {
        Report.Tree reportsTree = new Report.Tree();
        try {
            reportsTree.groups = database.reportGroups().selectAll();

            List<Report> reports = database.reports().selectAll();
            for (Report report : reports)
                for (Report.Tree.Group group : reportsTree.groups)
                    if (report.groupId == group.id)
                        group.reports.add(report);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        return reportsTree;
    }

    /**
     * Reports are keyed by a String id, unlike the long ids used by the other lookups here.
     */
    Report fetchReport(String id) {
        try {
            return database.reports().select(id);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        return null;
    }

    void putReportEvents(List<Report.Event> reportEvents) {
        try {
            database.reportEvents().replaceAll(reportEvents);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    List<Report.Event> fetchReportEvents() {
        try {
            return database.reportEvents().selectAll();
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        return new ArrayList<>();
    }

    void putDrivers(List<Driver> drivers) {
        try {
            database.drivers().replaceAll(drivers);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    List<Driver> fetchDrivers() {
        try {
            return database.drivers().selectAll();
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        return new ArrayList<>();
    }

    /**
     * Groups and light geofences are replaced separately. Unlike putGeoFancies, this sets no "not
     * put yet" flag.
     */
    void putGeoFanciesTree(GeoFancyLight.Tree geoFanciesTree) {
        try {
            database.geoFanciesGroups().replaceAll(geoFanciesTree.groups);
            database.geoFanciesLight().replaceAll(geoFanciesTree.geoFancies);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    /**
     * On failure, fields not yet read keep the defaults of a new tree.
     */
    GeoFancyLight.Tree fetchGeoFanciesTree() {
        GeoFancyLight.Tree geoFanciesTree = new GeoFancyLight.Tree();
        try {
            geoFanciesTree.groups = database.geoFanciesGroups().selectAll();
            geoFanciesTree.geoFancies = database.geoFanciesLight().selectAll();
        } catch (Exception e) {
            CrashReporter.report(e);
        }
        return geoFanciesTree;
    }
}
