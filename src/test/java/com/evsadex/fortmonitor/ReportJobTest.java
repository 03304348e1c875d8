package com.evsadex.fortmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evsadex.fortmonitor.backend.data.Report;
import com.evsadex.fortmonitor.backend.data.TimeRange;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StandInServer;

/** Job 13: pick a report type, fill the form with the pickers, create, download and open the file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp", shadows = ReportJobTest.Downloads.class)
public class ReportJobTest extends AppTestSupport {

    /** Robolectric's DownloadManager, with the media type that Android's takes from the server's reply. */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        /**
         * Returns the same type for every id; of these tests only the first one opens a file and
         * reads the type.
         */
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return "application/pdf";
        }
    }

    /**
     * Set in signedIn; its request count includes the one request signedIn spends.
     */
    private ShadowDownloadManager downloads;
    /**
     * Set in pick; the first test pauses and resumes it to check that resuming does not open the
     * file early.
     */
    private ActivityController<ReportActivity> controller;

    /**
     * Walks the whole job: a create with the required rows empty is refused, both pickers fill the
     * form, and the file opens only on completion.
     */
    @Test
    public void reportFromDrawerIsCreatedDownloadedAndOpened() throws Exception {
        ReportActivity report = openFromDrawer("Movement", "Geofence visits");
        RecyclerView form = report.findViewById(R.id.list);

        click(report.findViewById(R.id.create_button));
        // With Objects and Geofences still empty, no create request reaches the server, and both
        // rows' titles turn red.
        assertNull(server.lastRequest("generatereport"));
        int red = ContextCompat.getColor(app, R.color.red);
        assertEquals(red, ((TextView) row(form, "Objects").findViewById(R.id.text1)).getCurrentTextColor());
        assertEquals(red, ((TextView) row(form, "Geofences").findViewById(R.id.text1)).getCurrentTextColor());

        click(row(form, "Objects"));
        Activity targets = next(report, SelectTargetsActivity.class);
        // Selecting all gives three objects, the ids 101, 105 and 108 asserted on the request
        // below.
        shadowOf(targets).clickMenuItem(R.id.select_all);
        giveBack(report, targets);
        assertEquals("Selected: 3", text(row(form, "Objects"), R.id.text2));
        assertFalse(red == ((TextView) row(form, "Objects").findViewById(R.id.text1)).getCurrentTextColor());

        click(row(form, "Geofences"));
        Activity zones = next(report, SelectGeoFanciesActivity.class);
        RecyclerView zoneList = zones.findViewById(R.id.list);
        // The geofence list loads from the server, so its rows appear only after the main looper
        // has run.
        waitFor(() -> zoneList.getAdapter().getItemCount() > 0);
        // Toggles only the Routes row's selection control; the request below expects geozone 2
        // alone.
        click(row(zoneList, "Routes").findViewById(R.id.selection));
        giveBack(report, zones);

        click(report.findViewById(R.id.create_button));
        long id = downloaded();
        JSONObject sent = server.lastRequest("generatereport");
        assertEquals("zones", sent.getString("reportid"));
        assertEquals("pdf", sent.getString("fileformat"));
        // The ids are sorted first, so the check does not depend on the order in which the app
        // lists them.
        assertEquals("[101, 105, 108]", sorted(sent.getJSONObject("trees").getJSONArray("objects")));
        assertEquals("[2]", sorted(sent.getJSONObject("trees").getJSONArray("geozones")));
        // No option row was touched, so this is the form's default settings object.
        assertEquals("{\"visits\":\"all\"}", sent.getJSONObject("settings").toString());
        Uri file = shadowOf(downloads.getRequest(id)).getUri();
        // The regex drops everything after the last slash, leaving only the report folder URL to
        // compare.
        assertEquals("http://" + server.address() + "/reports/", file.toString().replaceAll("[^/]*$", ""));
        assertTrue(file.getPath().endsWith("-zones.pdf"));
        // The activity's resume is where it could look for a finished download; the request is
        // still pending, so nothing may start yet.
        controller.pause().resume(); // the file is not opened before it is there
        settle();
        assertNull(shadowOf(report).getNextStartedActivity());
        assertTrue(shown(report.findViewById(R.id.loading)));

        // The download is marked done before the broadcast, so a status query for this id finds it
        // successful.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        settle();
        Intent view = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent points at the download's content URI built from the same id, and its
        // type comes from the Downloads shadow.
        assertEquals("content://downloads/all_downloads/" + id, view.getData().toString());
        assertEquals("application/pdf", view.getType());
        assertTrue(shown(report.findViewById(R.id.content)));
    }

    /**
     * Sets a duration, a number and a period, cancels the request while it is in flight, then
     * changes two rows and creates again.
     */
    @Test
    public void optionValuesAreSentAndACancelledRequestsAnswerIsDropped() throws Exception {
        // Coming from object 104's screen, the form starts with that one object chosen.
        ReportActivity report = openForObject(104, "Movement", "Trips and stops");
        RecyclerView form = report.findViewById(R.id.list);
        assertEquals("Selected: 1", text(row(form, "Objects"), R.id.text2));
        click(row(form, "Shortest stop"));
        // The keys are looked up from the dialog's root view, because the pad lives inside the
        // latest dialog.
        View pad = ShadowDialog.getLatestDialog().findViewById(R.id.num_pad_1).getRootView();
        // The keys 1, 3, 0, 0, 0 are expected to arrive as minStop 5400 in the request below.
        for (int key : new int[]{R.id.num_pad_1, R.id.num_pad_3, R.id.num_pad_0, R.id.num_pad_0, R.id.num_pad_0}) {
            pad.findViewById(key).performClick();
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 300 is typed, but the request below expects a speedLimit of 250.
        click(row(form, "Speed limit, km/h"));
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("300");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(row(form, "Period"));
        // Taken before choosing, so the expected stamps match the app's own yesterday range; the
        // request holds them in seconds, hence the division by 1000.
        TimeRange yesterday = TimeRange.yesterday();
        choose("Yesterday");

        // Looked up now, while the main looper can still run in row; after the cancel the test
        // clicks them without settling.
        View stops = row(form, "Show stops"), fileType = row(form, "File type");
        report.findViewById(R.id.create_button).performClick();
        JSONObject first = sentAfter(null);
        assertEquals("{\"stops\":true,\"minStop\":5400,\"speedLimit\":250}", first.getJSONObject("settings").toString());
        assertEquals("{\"objects\":[104]}", first.getJSONObject("trees").toString());
        assertEquals(yesterday.startTimestamp / 1000, first.getLong("startStamp"));
        assertEquals(yesterday.endTimestamp / 1000, first.getLong("stopStamp"));

        // The main thread is not run until the request is made again, so the first answer comes late.
        report.findViewById(R.id.progress_cancel).performClick();
        // Cancelling returns to the form at once, without running the main thread.
        assertTrue(shown(report.findViewById(R.id.content)));
        // Switching Show stops off also drops minStop from the settings, as the second request
        // shows.
        stops.performClick();
        fileType.performClick();
        choose("Excel spreadsheet");
        report.findViewById(R.id.create_button).performClick();
        // The second request is found by reference, so it counts even if it matches the first one.
        JSONObject second = sentAfter(first);
        assertEquals("{\"stops\":false,\"speedLimit\":250}", second.getJSONObject("settings").toString());
        assertEquals("xls", second.getString("fileformat"));
        long id = downloaded();
        // Only one download exists, from the second request; downloaded asserts the count, so the
        // cancelled first answer enqueued nothing.
        assertTrue(shadowOf(downloads.getRequest(id)).getUri().getPath().endsWith("-trips.xls"));
    }

    /**
     * The first create fails on a stopped server; back returns to the form, and after a second
     * failure Retry resends to a new server.
     */
    @Test
    public void aFailedRequestShowsTheErrorAndRetrySendsItAgain() throws Exception {
        ReportActivity report = openForObject(112, "Drivers and fuel", "Fuel");
        // With the server down, every request fails, and the error view appears once the main
        // looper has run.
        server.stop();
        click(report.findViewById(R.id.create_button));
        waitFor(() -> shown(report.findViewById(R.id.error)));
        report.onBackPressed();
        assertTrue(shown(report.findViewById(R.id.content)));

        click(report.findViewById(R.id.create_button));
        waitFor(() -> shown(report.findViewById(R.id.error)));
        // Port 0 lets the system pick a free port, so the new server has a different address;
        // signIn points the app at it.
        server = StandInServer.start(0);
        signIn("demo", "demo"); // now with this server
        click(report.findViewById(R.id.retry));
        downloaded();
        JSONObject sent = server.lastRequest("generatereport");
        // These settings come from the Fuel form's defaults, since no row was changed.
        assertEquals("{\"price\":1.45,\"drains\":true,\"minDrain\":5}", sent.getJSONObject("settings").toString());
        assertEquals("{\"objects\":[112]}", sent.getJSONObject("trees").toString());
    }

    /**
     * Opens the screen with a Report that has only an id and a name, as if it were not in the
     * cache.
     */
    @Test
    public void aTypeThatIsNotInTheCacheStillShowsPeriodAndFileType() {
        signedIn();
        Report type = new Report();
        type.id = "zones";
        type.name = "Geofence visits";
        Activity from = launch(Activity.class, new Intent(app, Activity.class)).get();
        ReportActivity.open(from, type);
        ReportActivity report = next(from, ReportActivity.class);
        waitFor(() -> shown(report.findViewById(R.id.content)));
        // The fetching view must be hidden once the content shows, and the Period and File type
        // rows must still be built.
        assertFalse(shown(report.findViewById(R.id.fetching)));
        RecyclerView form = report.findViewById(R.id.list);
        // row throws if the text is missing, so these two calls are the assertions.
        row(form, "Period");
        row(form, "File type");
    }

    /**
     * The drawer item starts the report type list, and pick then opens the chosen type.
     */
    private ReportActivity openFromDrawer(String group, String name) {
        signedIn();
        Activity main = launch(MainActivity.class, new Intent(app, MainActivity.class)).get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_reports, 0);
        return pick(next(main, SelectReportTypeActivity.class), group, name);
    }

    /** From an object's screen, whose reports come with that object chosen. */
    private ReportActivity openForObject(long id, String group, String name) {
        // The object's id travels as the target_id extra, and the report menu item starts the type
        // list.
        signedIn();
        Activity target = launch(TargetActivity.class, new Intent(app, TargetActivity.class).putExtra("target_id", id)).get();
        shadowOf(target).clickMenuItem(R.id.report);
        return pick(next(target, SelectReportTypeActivity.class), group, name);
    }

    /**
     * Signs in with the demo account and fills the objects cache before any screen opens.
     */
    private void signedIn() {
        signIn("demo", "demo");
        // The objects are in the cache ahead, as after an earlier visit: a data source drops an
        // answer that comes before its first cache read is done (BackendDriver), which here, where
        // the main thread runs only when the test lets it, can happen on the objects list's first load.
        backend().getTargetsSource().requestData();
        // Waits until the load ends, so later screens read the objects from the cache.
        waitFor(() -> !backend().getTargetsSource().isLoading());
        // The shadow is taken from the app's own DownloadManager, so the test sees what the app
        // enqueues.
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        downloads = shadowOf(manager);
        // Android numbers downloads from 1, and the app takes 0 and less for "none"; Robolectric's
        // first id is 0, so that one is spent here.
        manager.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/")));
    }

    /**
     * Opens the group row, then the type row inside it, and launches the started ReportActivity
     * intent through a controller so it can be paused later.
     */
    private ReportActivity pick(Activity types, String group, String name) {
        RecyclerView list = types.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        click(row(list, group));
        click(row(list, name));
        controller = launch(ReportActivity.class, shadowOf(types).getNextStartedActivity());
        ReportActivity report = controller.get();
        RecyclerView form = report.findViewById(R.id.list);
        // The form is built asynchronously; an empty adapter would make row fail.
        waitFor(() -> form.getAdapter().getItemCount() > 0);
        return report;
    }

    /** The create request the stand-in received after the given one, waited for without running the main thread. */
    private JSONObject sentAfter(JSONObject previous) throws InterruptedException {
        // Waits at most 15 seconds, polling every 10 ms.
        long end = System.currentTimeMillis() + 15000;
        while (server.lastRequest("generatereport") == previous) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        return server.lastRequest("generatereport");
    }

    /** The id of the one download the app enqueued, once it is there. */
    private long downloaded() {
        // More than one request means the app enqueued one after signedIn's; settle lets any
        // further enqueue happen before the exact count is checked.
        waitFor(() -> downloads.getRequestCount() > 1);
        settle();
        assertEquals(2, downloads.getRequestCount());
        // Robolectric's ids start at 0 and signedIn took that one, so the app's download is 1.
        return 1;
    }

    /**
     * The done button only finishes the picker; the host's result callback runs only after
     * receiveResult hands the result over.
     */
    private static void giveBack(Activity host, Activity picker) {
        picker.findViewById(R.id.done_button).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(host).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    /**
     * Settles after the click, so work the click posts has run before the next check.
     */
    private static void click(View view) {
        view.performClick();
        settle();
    }

    /** Chooses the item with this text in the dialog that is showing. */
    private static void choose(String item) {
        // Clicks every item whose text matches exactly; no view is passed, only the position and
        // id.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) list.performItemClick(null, i, i);
        }
    }

    /**
     * Advances the main looper's clock by 100 ms and runs the tasks due in that time.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The list's row that shows this text. */
    private static View row(RecyclerView list, String text) {
        // Settles first, so the list has bound and laid out its rows before the search.
        settle();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view containing the text, ignoring case, so the loop keeps
        // only exact matches.
        list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (!((TextView) view).getText().toString().equals(text)) continue;
            while (view.getParent() != list) view = (View) view.getParent();
            return view;
        }
        // A missing row fails the test.
        throw new AssertionError("no row " + text);
    }

    private static String sorted(JSONArray ids) {
        long[] values = new long[ids.length()];
        // optLong gives 0 for an entry that is not a number, instead of throwing.
        for (int i = 0; i < values.length; i++) values[i] = ids.optLong(i);
        Arrays.sort(values);
        return Arrays.toString(values);
    }

    /**
     * The view must be a TextView, or the cast fails.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
