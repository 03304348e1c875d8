/*
 * Drives the object lists, selection, search and event screens through Robolectric after signing
 * in against the local server set up by AppTestSupport. Assertions cover both what the views show
 * and which requests the server last recorded. Each test signs in, launches an activity, and then
 * steps the UI through small helpers that click, pick drawer or toolbar items, pull to refresh or
 * choose a period. Every helper ends by idling the main looper so that posted work and answers
 * from background threads land before the next assertion. Lists are read from the fragment in
 * R.id.content, one text per attached RecyclerView row. The 3000dp-tall window lets every row be
 * laid out, which names() relies on; for example, all 12 rows are attached in the flat view.
 */
package com.evsadex.fortmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evsadex.fortmonitor.backend.data.TimeRange;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StandInServer;

/**
 * Objects (browse, star, select, search), the events of all objects and an alert handed to the
 * launcher, as a user runs them against the stand-in. demo has 12 objects, 101, 105 and 108
 * starred; 103, 106, 107 and 109 are offline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class BrowseJobsTest extends AppTestSupport {

    @Test
    public void browseStarredAndAllObjects() throws Exception {
        MainActivity main = signedIn("demo", "demo");
        assertEquals("Starred", main.getTitle().toString());
        // The three starred objects show by name in alphabetical order.
        assertEquals(List.of("John Deere 8R 410", "MAN TGX 18.440", "Skoda Octavia"), names(main));
        drawer(main, R.id.nav_all);
        assertEquals(List.of("Agro division", "Couriers", "Logistics"), names(main));
        click(row(main, "Logistics"));
        // Inside a group, the first row is the back row carrying the group's path, followed by the
        // group's subgroups.
        assertEquals(List.of("Logistics", "Cars", "Trucks"), names(main));
        back(main, 1);
        assertEquals(List.of("Agro division", "Couriers", "Logistics"), names(main));
        menu(main, R.id.view);
        assertEquals(12, names(main).size());
        // The default passed here is true, so reading false proves that the view switch stored
        // flat mode for the All screen.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("targets_fg_is_in_tree_mode_all", true));
        menu(main, R.id.filter);
        click(content(main).findViewById(R.id.filter_connectivity_offline_chip));
        // With only the offline chip on, the four offline objects (103, 106, 107 and 109) remain,
        // shown flat and sorted.
        assertEquals(List.of("Case IH Magnum 340", "DAF XF 480", "Renault Logan", "Toyota Corolla"), names(main));
        // The last request is captured before the pull, so a different object afterwards proves
        // that the pull sent a fresh getlistsfortree request.
        JSONObject before = server.lastRequest("getlistsfortree");
        pull(main);
        waitFor(() -> server.lastRequest("getlistsfortree") != before);
        click(row(main, "DAF XF 480"));
        // Opening a row starts TargetActivity with that object's id; DAF XF 480 is 103.
        assertEquals(103, started(main, TargetActivity.class).getLongExtra("target_id", 0));
        back(main, 1);
        // Pressing back from All objects returns to the Starred screen instead of closing the
        // activity.
        assertEquals("Starred", main.getTitle().toString());
    }

    @Test
    public void emptyStarredListLinksToAllObjects() {
        // The agro account has no starred objects, so the app opens on All objects.
        MainActivity main = signedIn("agro", "agro2024");
        assertEquals("All objects", main.getTitle().toString());
        drawer(main, R.id.nav_starred);
        assertTrue(shown(content(main).findViewById(R.id.empty)));
        // The empty view replaces the whole swipe layout, not just the list inside it.
        assertFalse(shown(content(main).findViewById(R.id.swipe_refresh)));
        // The empty text acts as a link back to All objects.
        click(content(main).findViewById(R.id.empty_text_view));
        assertEquals("All objects", main.getTitle().toString());
        assertEquals(List.of("Agro division"), names(main));
    }

    @Test
    public void failedRefreshKeepsTheListAndRetries() throws Exception {
        MainActivity main = signedIn("demo", "demo");
        // The port is kept so that a restarted server answers at the address the signed-in backend
        // already uses.
        int port = server.port();
        server.stop();
        pull(main);
        waitFor(() -> shown(main.findViewById(com.google.android.material.R.id.snackbar_action)));
        // The failed refresh leaves the three starred rows in place.
        assertEquals(3, names(main).size());
        // A new server starts with no recorded requests, so a non-null lastRequest below can only
        // come from the snackbar's retry.
        server = StandInServer.start(port);
        click(main.findViewById(com.google.android.material.R.id.snackbar_action));
        waitFor(() -> server.lastRequest("getlistsfortree") != null);
    }

    /** The server gets the whole starred set; a group's star and its ancestors' follow. */
    @Test
    public void starAndUnstarObjectsAndGroups() {
        MainActivity main = signedIn("demo", "demo");
        drawer(main, R.id.nav_all);
        // Logistics starts half-starred because some, but not all, of its objects are starred.
        assertEquals(R.drawable.ic_star_half_amber_24dp, star(main, "Logistics"));
        click(row(main, "Logistics").findViewById(R.id.star));
        assertEquals(R.drawable.ic_star_amber_24dp, star(main, "Logistics"));
        // Starring Logistics adds every object under it to the already starred 108, which gives
        // 101–108 and 112. Unstarring removes them all and leaves 108, so 108 lies outside
        // Logistics.
        waitForStarred(101, 102, 103, 104, 105, 106, 107, 108, 112);
        click(row(main, "Logistics").findViewById(R.id.star));
        assertEquals(R.drawable.ic_star_border_gray_light_24dp, star(main, "Logistics"));
        waitForStarred(108);
        click(row(main, "Agro division"));
        click(row(main, "Tractors"));
        click(row(main, "Case IH Magnum 340").findViewById(R.id.star));
        // Case IH Magnum 340 is 109, and it joins 108.
        waitForStarred(108, 109);
        back(main, 2);
        // After going back to the top, Agro division shows a full star, so every object under it
        // is now starred.
        assertEquals(R.drawable.ic_star_amber_24dp, star(main, "Agro division"));
        drawer(main, R.id.nav_starred);
        click(row(main, "John Deere 8R 410").findViewById(R.id.star));
        // On the Starred screen, unstarring removes the row at once. John Deere 8R 410 is
        // therefore 108, and only 109 stays starred.
        assertEquals(List.of("Case IH Magnum 340"), names(main));
        waitForStarred(109);
    }

    @Test
    public void selectObjectsThenMapReportAndSelectedScreen() {
        MainActivity main = signedIn("demo", "demo");
        drawer(main, R.id.nav_all);
        menu(main, R.id.view);
        // A long press in the flat view starts selection mode; Volvo FH 500 is 102 and DAF XF 480
        // is 103.
        assertTrue(row(main, "Volvo FH 500").performLongClick());
        idleAfter(row(main, "DAF XF 480").performLongClick());
        View panel = content(main).findViewById(R.id.selection_panel);
        Toolbar bar = content(main).findViewById(R.id.selection_toolbar);
        assertTrue(shown(panel));
        // The selection toolbar's title is the number of selected objects.
        assertEquals("2", bar.getTitle().toString());
        bar.getMenu().performIdentifierAction(R.id.map, 0);
        // Map and report both receive the two selected ids, 102 and 103.
        assertArrayEquals(new long[]{102, 103}, started(main, MapActivity.class).getLongArrayExtra("ids"));
        bar.getMenu().performIdentifierAction(R.id.report, 0);
        assertArrayEquals(new long[]{102, 103}, started(main, SelectReportTypeActivity.class).getLongArrayExtra("item_ids"));
        click(bar);
        // Tapping the bar opens the list of selected objects, sorted by name.
        assertEquals(List.of("DAF XF 480", "Volvo FH 500"), names(next(main, SelectedTargetsActivity.class)));
        // Toolbar creates its navigation (close) button itself, so the button is found by type
        // among the toolbar's children rather than by id.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) click(bar.getChildAt(i));
        }
        assertFalse(shown(panel));
        // Closing the panel also empties the app-wide selection store.
        assertEquals(0, app.getSelection().getSelectedCount());
    }

    /** Tree rows under each filter; a group selects (all selected: deselects) what passes it. */
    @Test
    public void treeAndGroupSelectionUnderEachFilter() {
        MainActivity main = signedIn("demo", "demo");
        drawer(main, R.id.nav_all);
        menu(main, R.id.filter);
        // While a filter is open, the filter item's title switches to the disable-filter text.
        assertEquals(app.getString(R.string.disable_filter), ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.filter).getTitle());
        View content = content(main);
        click(content.findViewById(R.id.filter_connectivity_online_chip));
        assertEquals(List.of("Agro division", "Couriers", "Logistics"), names(main));
        click(row(main, "Logistics"));
        click(row(main, "Cars"));
        // Under the online filter, Logistics › Cars holds the Sales team subgroup and Ford
        // Transit.
        assertEquals(List.of("Logistics › Cars", "Sales team", "Ford Transit"), names(main));
        click(content.findViewById(R.id.filter_connectivity_offline_chip));
        // Under the offline chip the path row and subgroup stay, but the object changes to Renault
        // Logan.
        assertEquals(List.of("Logistics › Cars", "Sales team", "Renault Logan"), names(main));
        back(main, 2);
        // Couriers drops out at the top level because none of its objects is offline.
        assertEquals(List.of("Agro division", "Logistics"), names(main));
        assertTrue(row(main, "Logistics").performLongClick());
        // A long press on a group selects only its objects that pass the filter: 103, 106 and 107.
        // The fourth offline object, 109, sits in Agro division.
        assertArrayEquals(new long[]{103, 106, 107}, selected());
        menu(main, R.id.select_all);
        // Select all brings the count to all four offline objects.
        assertEquals("4", ((Toolbar) content.findViewById(R.id.selection_toolbar)).getTitle().toString());
        assertTrue(row(main, "Logistics").performLongClick());
        // All three Logistics objects are now selected, so a second long press deselects them and
        // leaves 109.
        assertArrayEquals(new long[]{109}, selected());
        menu(main, R.id.clear_selection);
        assertFalse(shown(content.findViewById(R.id.selection_panel)));
        click(content.findViewById(R.id.filter_header_close));
        // Closing the filter header removes the filter, and Couriers appears again.
        assertEquals(List.of("Agro division", "Couriers", "Logistics"), names(main));
    }

    @Test
    public void searchObjectsWithRecentSearches() {
        MainActivity main = signedIn("demo", "demo");
        menu(main, R.id.search);
        SearchTargetsActivity search = next(main, SearchTargetsActivity.class);
        // Submitting the query is what stores it as a recent search.
        query(search, "tgx", true);
        assertEquals(List.of("MAN TGX 18.440"), names(search));
        // A second, separate search screen proves that the recent entry was stored outside the
        // first one.
        SearchTargetsActivity again = launch(SearchTargetsActivity.class, new Intent(app, SearchTargetsActivity.class)).get();
        again.findViewById(R.id.search).requestFocus();
        // With a condition that is already true, waitFor idles the main looper for a single 20 ms
        // round, which lets the focus change show the recent list.
        waitFor(() -> true);
        RecyclerView recent = again.findViewById(R.id.recent_list);
        assertTrue(shown(recent));
        assertEquals("tgx", ((TextView) recent.getChildAt(0).findViewById(R.id.value)).getText().toString());
        click(recent.getChildAt(0));
        // Tapping a recent entry runs that query again.
        assertEquals(List.of("MAN TGX 18.440"), names(again));
    }

    /** Case-insensitive, by each field whose chip is on, from three characters. */
    @Test
    public void searchByEachFieldFromThreeCharacters() {
        signIn("demo", "demo");
        SearchTargetsActivity search = launch(SearchTargetsActivity.class, new Intent(app, SearchTargetsActivity.class)).get();
        // Each case holds a query, the chip of the field it should match, and the expected names.
        // "tg" has only two characters, so it matches nothing.
        Object[][] cases = {
                {"TGX", R.id.search_by_name, List.of("MAN TGX 18.440")},
                {"43882", R.id.search_by_imei, List.of("Case IH Magnum 340")},
                {"tractors", R.id.search_by_group, List.of("Case IH Magnum 340", "John Deere 8R 410")},
                {"tg", R.id.search_by_name, List.of()},
        };
        for (Object[] c : cases) {
            query(search, (String) c[0], false);
            assertEquals(c[2], names(search));
            // Turning that case's chip off must empty the results, which shows that this field
            // alone matched. The second click turns the chip back on for the next case.
            search.findViewById((Integer) c[1]).performClick();
            waitFor(() -> true);
            assertEquals(List.of(), names(search));
            search.findViewById((Integer) c[1]).performClick();
        }
    }

    @Test
    public void searchInSelectModeReturnsTheChoice() {
        signIn("demo", "demo");
        SelectTargetsActivity select = launch(SelectTargetsActivity.class,
                new Intent(app, SelectTargetsActivity.class).putExtra("ids", new long[]{101})).get();
        menu(select, R.id.search);
        Intent request = shadowOf(select).getNextStartedActivity();
        // Launching from the intent the selection screen sent carries its extras into the search
        // screen.
        SearchTargetsActivity search = launch(SearchTargetsActivity.class, request).get();
        query(search, "courier", false);
        click(row(search, "Courier 1 (Andrii)").findViewById(R.id.selection));
        Intent result = shadowOf(search).getResultIntent();
        // Tapping a search row's selection box hands back the merged set: the earlier 101 plus the
        // tapped 110.
        assertArrayEquals(new long[]{101, 110}, result.getLongArrayExtra("ids"));
        // The search result is delivered to the selection screen as Android delivers activity
        // results, and its title then counts two.
        shadowOf(select).receiveResult(request, Activity.RESULT_OK, result);
        waitFor(() -> true);
        assertEquals(app.getString(R.string.selected_count, 2), select.getTitle().toString());
    }

    @Test
    public void eventsOfAllObjectsWithAPeriod() throws Exception {
        MainActivity main = signedIn("demo", "demo");
        drawer(main, R.id.nav_alerts);
        // Periods are picked by position. The dialog lists Last 3 hours, Last 24 hours, Today,
        // Yesterday, This week, Last week, This month, Last month and Select…, so item 1 is Last
        // 24 hours.
        period(main, 1);
        assertTrue(rows(main, R.id.text).containsAll(List.of("Ignition on", "Internal battery low")));
        period(main, 0); // 3 hours: filtered from the latest events, an open one by its start
        assertTrue(rows(main, R.id.text).contains("Speeding: 97 km/h"));
        assertFalse(rows(main, R.id.text).contains("Ignition on") || rows(main, R.id.text).contains("Internal battery low"));
        View sos = row(main, R.id.text, "SOS button pressed");
        assertEquals(0xFFD50000, ((ImageView) sos.findViewById(R.id.image)).getBackgroundTintList().getDefaultColor());
        // Event rows name their object and, where there is one, the sensor.
        assertEquals("Courier 1 (Andrii)", text(sos, R.id.target));
        assertEquals("SOS", text(sos, R.id.sensor_name));
        // An alert with no end shows the not-completed text in place of an end time.
        assertEquals(app.getString(R.string.not_completed), text(sos, R.id.time_to_text));
        assertEquals("00:01:40", text(row(main, R.id.text, "Entered geofence Main depot"), R.id.duration_text));
        click(sos);
        // Tapping the row opens the map for alert 7.
        assertEquals(7, started(main, MapActivity.class).getLongExtra("alert_id", 0));
        click(sos.findViewById(R.id.more));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup shadow hands back the menu listener, which is called directly with the chosen
        // item, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.about_object));
        // "About object" opens the alert's object, 110.
        assertEquals(110, started(main, TargetActivity.class).getLongExtra("target_id", 0));
        period(main, 3);
        // Item 3 is Yesterday. getalarms stamps are in seconds, so TimeRange's millisecond start
        // is divided by 1000.
        waitFor(() -> server.lastRequest("getalarms").optLong("startStamp") == TimeRange.yesterday().startTimestamp / 1000);

        // last week, then this week: last week's late answers are dropped, this week still loads
        choosePeriodsInTurn(content(main).findViewById(R.id.date_time_range_selector), 5, 4,
                () -> assertTrue(((SwipeRefreshLayout) content(main).findViewById(R.id.swipe_refresh)).isRefreshing()));
        // Item 8 is Select…, which starts EditPeriodActivity.
        period(main, 8);
        // The handed-back custom range is one day long: 1 000 000 000 000 to 1 000 086 400 000 ms.
        shadowOf(main).receiveResult(started(main, EditPeriodActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("start", 1_000_000_000_000L).putExtra("end", 1_000_086_400_000L));
        // The range's end of 1 000 086 400 000 ms reaches getalarms as a stopStamp of 1 000 086
        // 400 seconds.
        waitFor(() -> server.lastRequest("getalarms").optLong("stopStamp") == 1_000_086_400L);
    }

    @Test
    public void launcherWithAnAlarmOpensItsTrack() {
        signIn("demo", "demo");
        // An alarm as JSON, with id 7 for object 110, and a zero end stamp.
        String alarm = "{\"id\":7,\"oid\":110,\"prior\":1,\"text\":\"SOS button pressed\",\"atimeStamp\":1700000000,\"ztimeStamp\":0}";
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("alarm", alarm)).get();
        Intent map = started(main, MapActivity.class);
        assertEquals(7, map.getLongExtra("alert_id", 0));
        assertEquals(110, map.getLongExtra("target_id", 0));
        // After handling the alarm, MainActivity removes the extra from its intent.
        assertFalse(main.getIntent().hasExtra("alarm"));
    }

    // ---- helpers ----

    private MainActivity signedIn(String login, String password) {
        signIn(login, password);
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class)).get();
        // content() stays null until the fragment in R.id.content has a view, so this wait covers
        // the first fragment transaction.
        waitFor(() -> content(main) != null);
        return main;
    }

    private void waitForStarred(long... ids) {
        waitFor(() -> {
            // Before any setstarred request, the comparison is against an empty array.
            JSONArray starred = server.lastRequest("setstarred") == null ? new JSONArray() : server.lastRequest("setstarred").optJSONArray("starred");
            long[] got = new long[starred.length()];
            for (int i = 0; i < got.length; i++) got[i] = starred.optLong(i);
            // Only the received ids are sorted, so callers must pass the expected ids in ascending
            // order.
            Arrays.sort(got);
            return Arrays.equals(ids, got);
        });
    }

    private long[] selected() {
        // The ids are sorted so that assertions do not depend on the order in which the selection
        // store returns them.
        long[] ids = app.getSelection().getSelected();
        Arrays.sort(ids);
        return ids;
    }

    private static void drawer(MainActivity main, int id) {
        // performIdentifierAction reports whether an item handled the id, and idleAfter fails the
        // test on false.
        idleAfter(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0));
    }

    private static void menu(Activity activity, int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The test fails if the item is hidden, so no step can go through a menu item a user could
        // not see.
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        idleAfter(true);
    }

    private static void back(Activity activity, int times) {
        // All presses happen before the looper runs once.
        for (int i = 0; i < times; i++) activity.onBackPressed();
        idleAfter(true);
    }

    private static void period(MainActivity main, int item) {
        click(content(main).findViewById(R.id.date_time_range_selector));
        // performItemClick returns false when the list has no item click listener, which idleAfter
        // turns into a failure.
        idleAfter(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item));
    }

    /** Pull to refresh: what SwipeRefreshLayout does at the end of a pull. */
    private static void pull(MainActivity main) throws Exception {
        SwipeRefreshLayout swipe = content(main).findViewById(R.id.swipe_refresh);
        // A real drag is the only thing that makes SwipeRefreshLayout call its listener, and
        // setRefreshing(true) never does. So the private mListener is read by reflection and
        // called directly once the spinner shows.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idleAfter(true);
    }

    private static void query(SearchTargetsActivity search, String text, boolean submit) {
        ((SearchView) search.findViewById(R.id.search)).setQuery(text, submit);
        idleAfter(true);
    }

    /**
     * performClick returns false when the view has no click listener, so a click on an inert view
     * fails the test.
     */
    private static void click(View view) { idleAfter(view.performClick()); }

    /** Lets the main looper run what the step before posted; the step must have been taken. */
    private static void idleAfter(boolean taken) {
        assertTrue(taken);
        // A single waitFor round moves the main looper's clock 20 ms, enough for posted and
        // slightly delayed work.
        waitFor(() -> true);
    }

    private static Intent started(Activity from, Class<?> type) {
        // Each call takes the next entry from the shadow's queue of started intents, so calls must
        // follow the order in which activities were started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static int star(FragmentActivity activity, String name) {
        // The star icon is identified by the drawable resource it was created from, which
        // Robolectric's drawable shadow records.
        return shadowOf(((ImageView) row(activity, name).findViewById(R.id.star)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    private static View content(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // Null until the fragment exists and has created its view.
        return fragment == null ? null : fragment.getView();
    }

    private static List<String> names(FragmentActivity activity) { return rows(activity, R.id.name); }

    /** The text of one view in each row the list shows (the back row gives its path). */
    private static List<String> rows(FragmentActivity activity, int id) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = content(activity).findViewById(R.id.list);
        // A hidden list gives an empty result.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            // Rows without the requested id fall back to R.id.value, the view where the back row
            // shows its path.
            View view = list.getChildAt(i).findViewById(id) != null ? list.getChildAt(i).findViewById(id) : list.getChildAt(i).findViewById(R.id.value);
            if (view != null) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    private static View row(FragmentActivity activity, String name) { return row(activity, R.id.name, name); }

    private static View row(FragmentActivity activity, int id, String text) {
        RecyclerView list = content(activity).findViewById(R.id.list);
        // Only rows laid out as RecyclerView children are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null && view.getText().toString().equals(text)) return list.getChildAt(i);
        }
        // On failure, the message lists the texts that were found.
        throw new AssertionError("no row " + text + " in " + rows(activity, id));
    }
}
