/*
 * Robolectric tests that open the map screen in its three modes against the test server after
 * signing in: a set of objects, one object's track, and the track of one alert. Each test calls
 * one of MapActivity's static openers from a bare caller activity, picks up the intent that call
 * started, and launches it through open(). open() waits for the geozone request and for the
 * geofence source to finish loading. Assertions read MapView's private fields by reflection and
 * the activity's view model through ViewModelProvider, and the server's last recorded request
 * shows what the screen asked for.
 */
package com.evsadex.fortmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evsadex.fortmonitor.backend.data.Alert;
import com.evsadex.fortmonitor.backend.data.Target;
import com.evsadex.fortmonitor.backend.data.TimeRange;
import com.evsadex.fortmonitor.backend.data.Track;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import stubs.map.MapView;

/** Each way into the map, with data from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTestSupport {

    /**
     * Waiting for both the geozone request and the end of its loading keeps later checks on
     * markers, shapes or the track from racing the first load.
     */
    private MapActivity open(android.content.Intent intent) {
        MapActivity map = launch(MapActivity.class, intent).get();
        waitFor(() -> server.lastRequest("getgeozoneslist") != null && !vm(map).geoFanciesSource.isLoading());
        return map;
    }

    @Test
    public void objectsShowTheirMarkersAndListAndARowCentresTheMap() throws Exception {
        signIn("demo", "demo");
        // 109 has never sent a position: it is listed but has no marker
        MapActivity.open(caller(), new long[]{101, 105, 109});
        // shadowIntent only works after a MapActivity opener has been called on caller(), since it
        // reads the intent that call started.
        MapActivity map = open(shadowIntent());
        MapView mapView = map.findViewById(R.id.map_view);
        // Markers appear only after the targets load, so the count is polled rather than read
        // once.
        waitFor(() -> field(mapView, "markers").size() == 2);
        assertTrue(field(mapView, "shapes").size() > 0); // the geofences

        RecyclerView list = map.findViewById(R.id.list);
        // The loop below clicks real child views, so it also waits until more than one row is laid
        // out, not just until the adapter holds three items.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() > 1);
        Target target = backend().getTargetsSource().getData().getTarget(101);
        // Only attached children are searched, so the row for 101 must be among the laid-out rows;
        // rows without a name view are skipped by the null check.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            if (name != null && target.name.contentEquals(name.getText())) list.getChildAt(i).performClick();
        }
        // The doubles are compared with ==, so the map centre must take the target's latitude
        // unchanged.
        waitFor(() -> value(mapView, "centerLat") == backend().getTargetsSource().getData().getTarget(101).position.latitude);
    }

    @Test
    public void trackFollowsTheChosenPeriod() throws Exception {
        signIn("demo", "demo");
        MapActivity.openTrack(caller(), 101);
        MapActivity map = open(shadowIntent());
        waitFor(() -> vm(map).track != null && !vm(map).isLoading);
        // TimeRange holds milliseconds and the request holds seconds, hence the division by 1000.
        assertEquals(TimeRange.today().startTimestamp / 1000, server.lastRequest("gettrack").getLong("startStamp"));
        assertTrue(vm(map).track.points.size() > 1);

        map.findViewById(R.id.date_time_range_selector).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // last 24 hours
        waitFor(() -> !vm(map).isLoading);
        JSONObject request = server.lastRequest("gettrack");
        // 24 * 3600 = 86400 seconds between stop and start, with 2 seconds of tolerance.
        assertEquals(24 * 3600, request.getLong("stopStamp") - request.getLong("startStamp"), 2);
        assertEquals(map.getString(R.string.last_24_hours), presetName(map));
        assertTrue(vm(map).track.points.size() > 1);
        assertFalse(vm(map).track.parkings.isEmpty());
        for (Track.Parking parking : vm(map).track.parkings) { // in milliseconds, as the points
            assertTrue(parking.startTimestamp >= request.getLong("startStamp") * 1000);
        }
        // The lambda asserts that the map's progress view is shown; it is handed to
        // choosePeriodsInTurn from the base class together with the selector.
        choosePeriodsInTurn(map.findViewById(R.id.date_time_range_selector), 5, 4,
                () -> assertTrue(shown(map.findViewById(R.id.map_progress))));
    }

    @Test
    public void alertTrackShowsWhereTheAlertHappened() throws Exception {
        signIn("demo", "demo");
        // One-element arrays let the callback write results that the test thread reads afterwards;
        // code stays 0 until the callback runs, and that is what waitFor polls.
        int[] code = {0};
        Alert.List[] alerts = new Alert.List[1];
        // 24 * 3600 * 1000 = 86,400,000 ms; the L suffix keeps the product in long arithmetic.
        backend().requestAlertsList(TimeRange.interval(24 * 3600 * 1000L), (c, d) -> { code[0] = c; alerts[0] = d; });
        waitFor(() -> code[0] != 0);
        Alert alert = null;
        for (Alert a : alerts[0].alerts) if (a.id == 2) alert = a; // 101 speeding, over
        MapActivity.openAlertTrack(caller(), alert);
        MapActivity map = open(shadowIntent());
        waitFor(() -> vm(map).alertAndTrack != null && !vm(map).isLoading);
        // The alert-track request carries the chosen alert's id.
        assertEquals(2, server.lastRequest("getalarmtrack").getLong("alarmid"));
        assertEquals(alert.text, map.getTitle().toString());
        assertTrue(vm(map).alertAndTrack.track.points.size() > 1);
        assertTrue(field(map.findViewById(R.id.map_view), "markers").size() > 0);
    }

    /**
     * Set by caller() and read by shadowIntent(); a test must call caller() first or the field is
     * still null.
     */
    private android.app.Activity caller;

    /**
     * Builds and fully sets up a new plain Activity on each call, and stores it so that
     * shadowIntent can read what it starts.
     */
    private android.app.Activity caller() {
        return caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
    }

    private android.content.Intent shadowIntent() {
        // getNextStartedActivity takes the intent off the caller's queue, so each started intent
        // is returned once.
        return org.robolectric.Shadows.shadowOf(caller).getNextStartedActivity();
    }

    private static MapActivity.ViewModelImp vm(MapActivity map) {
        // A provider scoped to the activity returns the same ViewModelImp instance the activity
        // uses, so its state can be read without going through views.
        return new androidx.lifecycle.ViewModelProvider(map).get(MapActivity.ViewModelImp.class);
    }

    private static String presetName(MapActivity map) {
        String text = ((TextView) map.findViewById(R.id.date_time_range_selector_text)).getText().toString();
        // Takes the text between the first '(' and the last ')'; "x (Last 24 hours)" gives "Last
        // 24 hours".
        return text.substring(text.indexOf('(') + 1, text.lastIndexOf(')'));
    }

    private static List<?> field(Object view, String name) {
        return (List<?>) get(view, name);
    }

    private static double value(Object view, String name) {
        // Unboxes a Double field; a field of any other type fails the cast.
        return (double) get(view, name);
    }

    /**
     * Looks only at fields declared on the object's own class, not on its superclasses; any
     * reflection failure becomes an AssertionError so that callers need no throws clause.
     */
    private static Object get(Object object, String name) {
        try {
            Field f = object.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
