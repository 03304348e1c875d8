package com.evsadex.fortmonitor.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.evsadex.fortmonitor.backend.data.Alert;
import com.evsadex.fortmonitor.backend.data.AlertAndTrack;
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

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Stores every kind of cached data through DataCache the way BackendDriver does (writes on the
 * requests thread, reads on the prepare thread, results handed to a ResultHandler on the main
 * thread) and reads it back, from the same cache and from a new one on the reopened database.
 * The sample objects are filled by reflection with a distinct value in every public field, and
 * objects are compared by a dump of all their public fields, so a column that a DAO forgets, swaps
 * or converts lossily shows up as a difference.
 */
@RunWith(RobolectricTestRunner.class)
// The app's own Application builds a BackendDriver (a second cache on the same file) and UI helpers.
@Config(application = Application.class)
public class DataCacheTest {
    private final ExecutorService requestsExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService prepareExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainRunner = new Handler(Looper.getMainLooper());
    private int counter;

    private final Target.Tree targetsTree = new Target.Tree();
    private final TimeRange range = new TimeRange(1_700_000_000_000L, 1_700_086_340_000L);
    private final Alert.List latestAlerts = alertsList(-1L, Alert.TIME_RANGE_LATEST);
    private final Alert.List targetAlerts = alertsList(7L, range);
    private final TargetSpec targetSpec = fill(new TargetSpec());
    private final QuickReport quickReport = fill(new QuickReport(7L, range));
    private final Track track = fill(new Track(7L, range));
    private final AlertAndTrack alertAndTrack = new AlertAndTrack();
    private final List<GeoFancy> geoFancies = list(GeoFancy.class);
    private final GeoFancyLight.Tree geoFanciesTree = fill(new GeoFancyLight.Tree());
    private final Report.Tree reportsTree = fill(new Report.Tree());
    private final List<Report.Event> reportEvents = list(Report.Event.class);
    private final List<Driver> drivers = list(Driver.class);
    private final List<NewsItem> news = list(NewsItem.class);

    @After
    public void shutDown() {
        requestsExecutor.shutdownNow();
        prepareExecutor.shutdownNow();
    }

    @Test
    public void everyKindOfDataIsStoredAndReadBackWhole() throws Exception {
        targetsTree.groups.addAll(list(Target.Tree.Group.class));
        targetsTree.targets.addAll(list(Target.class));
        alertAndTrack.alert = fill(new Alert());
        alertAndTrack.track = fill(new Track(alertAndTrack.alert.targetId, alertAndTrack.alert.timeRange));
        // Group ids are the server's array indexes, and each report names its group.
        for (int i = 0; i < reportsTree.groups.size(); ++i) {
            reportsTree.groups.get(i).id = i;
            for (Report report : reportsTree.groups.get(i).reports) {
                report.groupId = i;
            }
        }
        // The server sends news newest first; the cache gives them back in that order.
        Collections.reverse(news);

        DataCache cache = new DataCache(RuntimeEnvironment.getApplication());
        assertTrue(cache.fetchTargetsNotPuttedYet());
        assertTrue(cache.fetchGeoFanciesNotPuttedYet());
        requestsExecutor.submit(() -> {
            cache.putTargetsTree(targetsTree);
            cache.putAlertsList(latestAlerts);
            cache.putAlertsList(targetAlerts);
            cache.putTargetSpec(targetSpec);
            cache.putQuickReport(quickReport);
            cache.putTrack(track);
            cache.putAlertAndTrack(alertAndTrack);
            cache.putGeoFancies(geoFancies);
            cache.putGeoFanciesTree(geoFanciesTree);
            cache.putReportsTree(reportsTree);
            cache.putReportEvents(reportEvents);
            cache.putDrivers(drivers);
            cache.putNews(news);
        }).get(30, TimeUnit.SECONDS);

        assertAllReadBack(cache);
        assertAllReadBack(new DataCache(RuntimeEnvironment.getApplication()));
    }

    private void assertAllReadBack(DataCache cache) {
        assertFalse(cache.fetchTargetsNotPuttedYet());
        assertFalse(cache.fetchGeoFanciesNotPuttedYet());
        assertReadBack(targetsTree, cache, DataCache::fetchTargetsTree);

        // Alerts lists are keyed by target and exact range; another range finds nothing.
        assertReadBack(latestAlerts, cache, c -> c.fetchAlertsList(-1L, Alert.TIME_RANGE_LATEST));
        assertReadBack(targetAlerts, cache, c -> c.fetchAlertsList(7L, range));
        assertNull(fetch(cache, c -> c.fetchAlertsList(-1L, range)));
        assertNull(fetch(cache, c -> c.fetchAlertsList(7L, new TimeRange(range.startTimestamp, 0))));

        assertReadBack(targetSpec, cache, c -> c.fetchTargetSpec(targetSpec.id));
        assertNull(fetch(cache, c -> c.fetchTargetSpec(targetSpec.id + 1)));
        assertReadBack(quickReport, cache, c -> c.fetchQuickReport(7L, range));
        assertNull(fetch(cache, c -> c.fetchQuickReport(8L, range)));
        assertReadBack(track, cache, c -> c.fetchTrack(7L, range));
        assertNull(fetch(cache, c -> c.fetchTrack(7L, Alert.TIME_RANGE_LATEST)));
        assertReadBack(alertAndTrack, cache, c -> c.fetchAlertAndTrack(alertAndTrack.alert.id));
        assertNull(fetch(cache, c -> c.fetchAlertAndTrack(alertAndTrack.alert.id + 1)));

        assertReadBack(geoFancies, cache, DataCache::fetchGeoFancies);
        assertReadBack(geoFanciesTree, cache, DataCache::fetchGeoFanciesTree);

        assertReadBack(reportsTree, cache, DataCache::fetchReportsTree);
        Report report = reportsTree.groups.get(1).reports.get(1);
        assertReadBack(report, cache, c -> c.fetchReport(report.id));
        assertNull(fetch(cache, c -> c.fetchReport("no such report")));
        assertReadBack(reportEvents, cache, DataCache::fetchReportEvents);
        assertReadBack(drivers, cache, DataCache::fetchDrivers);
        assertReadBack(news, cache, DataCache::fetchNews);
    }

    private <T> void assertReadBack(T expected, DataCache cache, Function<DataCache, T> read) {
        assertEquals(dump(expected), dump(fetch(cache, read)));
    }

    /**
     * Reads on the prepare thread and hands the result to a ResultHandler on the main thread, as
     * BackendDriver's fetch methods do, then waits for that handler.
     */
    private <T> T fetch(DataCache cache, Function<DataCache, T> read) {
        List<T> received = new ArrayList<>();
        ResultHandler<T> handler = (code, data) -> {
            assertEquals(1000, code);
            received.add(data);
        };
        prepareExecutor.execute(() -> {
            T data = read.apply(cache);
            mainRunner.post(() -> handler.handle(1000, data));
        });
        long deadline = System.currentTimeMillis() + 30_000;
        while (received.isEmpty()) {
            assertTrue("no result from the handler", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return received.get(0);
    }

    private Alert.List alertsList(long targetId, TimeRange timeRange) {
        Alert.List alertsList = fill(new Alert.List(targetId, null));
        alertsList.timeRange = timeRange;
        return alertsList;
    }

    private <T> List<T> list(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < 2; ++i) {
            list.add(fill(newInstance(type)));
        }
        return list;
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Gives every public non-final field a value no other field has: numbers from a counter,
     * booleans alternating, strings that sort in creation order, nested objects filled in turn and
     * lists of two filled elements. A list of the object's own type (child options) is filled one
     * level deep.
     */
    private <T> T fill(T object) {
        return fill(object, false);
    }

    private <T> T fill(T object, boolean isChild) {
        try {
            for (Field field : object.getClass().getFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0) continue;
                Class<?> type = field.getType();
                int value = ++counter;
                if (type == long.class) field.setLong(object, value * 1000L + 1);
                else if (type == int.class) field.setInt(object, value);
                else if (type == double.class) field.setDouble(object, value + 0.25);
                else if (type == boolean.class) field.setBoolean(object, value % 2 == 0);
                else if (type == String.class) field.set(object, String.format("Item %05d", value));
                else if (type == List.class) {
                    Class<?> elementType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    boolean ofOwnType = elementType == object.getClass();
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < 2 && !(ofOwnType && isChild); ++i) {
                        list.add(elementType == String.class ? String.format("tree %05d", ++counter) : fill(newInstance(elementType), ofOwnType));
                    }
                    field.set(object, list);
                } else field.set(object, fill(newInstance(type)));
            }
            return object;
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** All public instance fields, recursively, so two dumps are equal only if every field is. */
    private static String dump(Object object) {
        if (object == null || object instanceof String || object instanceof Number || object instanceof Boolean) {
            return String.valueOf(object);
        }
        StringBuilder text = new StringBuilder();
        if (object instanceof List) {
            text.append('[');
            for (Object element : (List<?>) object) text.append("\n  ").append(dump(element).replace("\n", "\n  "));
            return text.append(']').toString();
        }
        text.append(object.getClass().getSimpleName()).append('{');
        try {
            for (Field field : object.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    text.append(' ').append(field.getName()).append('=').append(dump(field.get(object)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return text.append(" }").toString();
    }
}
