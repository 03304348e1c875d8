/*
 * Robolectric tests for the news list and news item screens, the launcher's handling of a news
 * extra, the settings screen and the support form. Most tests sign in, then open a screen either
 * by launching it or through the main screen's navigation drawer, act on its views, and poll with
 * waitFor until the views or the server's last recorded request show the expected result. Stopping
 * the server and then calling serverBack() drives the error and retry paths. The helpers at the
 * end find views, open the interval dialog, answer permission requests, press send and fill the
 * support form in a fixed field order.
 */
package com.evsadex.fortmonitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evsadex.fortmonitor.backend.data.NotificationsConfiguration;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NewsSettingsSupportJobsTest extends AppTestSupport {

    @Test
    public void newsFromTheDrawerListsTheNewsAndATapOpensTheItem() {
        NewsActivity news = fromDrawer(signedInMain(), R.id.nav_news, NewsActivity.class);
        RecyclerView list = news.findViewById(R.id.list);
        // The row views are read directly below, so the test waits for the three news items and
        // for at least one laid-out row.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() > 0);
        View row = list.getChildAt(0);
        assertEquals("New report: Fuel", text(row, R.id.title));
        // trim() makes the check ignore whitespace around the rendered body.
        assertEquals("The Fuel report shows refuelings and drains.\nFind it under Drivers and fuel.", text(row, R.id.text).trim());
        String time = text(row, R.id.time);
        // The exact time text depends on the formatter, so here it is only checked to be present;
        // it is compared with the item screen's time below.
        assertFalse(time.isEmpty());

        // The click goes to the card inside the row, not to the row view itself.
        row.findViewById(R.id.card).performClick();
        View item = next(news, NewsItemActivity.class).getWindow().getDecorView();
        assertEquals("New report: Fuel", text(item, R.id.title));
        assertEquals(time, text(item, R.id.time));
        assertTrue(text(item, R.id.text).startsWith("The Fuel report shows"));
    }

    @Test
    public void newsShowsTheErrorRetriesAndRefreshesOnPull() throws Exception {
        signIn("demo", "demo");
        // With the server stopped before the screen opens, the first news load fails, so the error
        // view shows and the list stays empty.
        server.stop();
        NewsActivity news = launch(NewsActivity.class, new Intent()).get();
        RecyclerView list = news.findViewById(R.id.list);
        waitFor(() -> shown(news.findViewById(R.id.error)));
        assertEquals(0, list.getChildCount());

        serverBack();
        news.findViewById(R.id.retry).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() > 0);
        assertFalse(shown(news.findViewById(R.id.error)));

        // the stand-in confirms changed notification settings in the news; a pull shows it
        NotificationsConfiguration config = backend().getNotificationsConfiguration();
        // Turning news off sends a configuration request; waiting for it makes sure the server has
        // the change before the refresh asks for news again.
        config.newsEnabled = false;
        backend().setNotificationsConfiguration(config);
        waitFor(() -> server.lastRequest("configurenotifications") != null);
        SwipeRefreshLayout swipe = news.findViewById(R.id.swipe_refresh);
        swipe.setRefreshing(true); // as a pull leaves it when it calls the listener
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 4
                && text(list.getChildAt(0), R.id.title).equals("Notification settings changed"));
        // The screen must clear the refreshing state itself once the reload ends.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void theLauncherOpensTheNewsItemItIsHandedOnlyOnce() {
        signIn("demo", "demo");
        // The extra is a JSON string with HTML text and a timestamp in seconds; the item shows the
        // text without tags and the time as 1700000000 * 1000 ms through the app's formatter.
        MainActivity main = launch(MainActivity.class, new Intent().putExtra("news",
                "{\"id\":7,\"title\":\"Hello\",\"text\":\"<p>Body <b>bold</b></p>\",\"timestamp\":1700000000}")).get();
        View item = next(main, NewsItemActivity.class).getWindow().getDecorView();
        assertEquals("Hello", text(item, R.id.title));
        assertEquals("Body bold", text(item, R.id.text).trim());
        assertEquals(app.getDateTimeFormatter().formatDateTime(1700000000000L), text(item, R.id.time));
        // The launcher removes the extra once it has handled it, so the same intent does not open
        // the item a second time.
        assertFalse(main.getIntent().hasExtra("news"));

        // a news item that is not JSON opens nothing
        main = launch(MainActivity.class, new Intent().putExtra("news", "not json")).get();
        // Text that is not JSON starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void settingsTurnPeriodicUpdatesOffAndOnAndTheIntervalRulesTheSchedule() {
        MainActivity main = signedInMain();
        // Waits until the targets list has been requested and has finished loading before settings
        // are opened.
        waitFor(() -> server.lastRequest("getlistsfortree") != null && !backend().getTargetsSource().isLoading());
        SettingsActivity settings = fromDrawer(main, R.id.nav_settings, SettingsActivity.class);
        View periodic = settings.findViewById(R.id.periodic_updates), interval = settings.findViewById(R.id.update_interval);
        assertTrue(checked(periodic));
        assertEquals("15 seconds", text(interval, R.id.text2));

        // the choices, in order; the one picked is stored and shown
        ListView choices = intervalDialog(interval);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < choices.getCount(); i++) labels.add(choices.getItemAtPosition(i).toString());
        assertEquals(Arrays.asList("5 seconds", "10 seconds", "15 seconds", "30 seconds", "45 seconds",
                "1 minute", "2 minutes", "3 minutes", "4 minutes", "5 minutes"), labels);
        // Position 2 of the ten labels is "15 seconds", the default shown above.
        assertEquals(2, choices.getCheckedItemPosition());
        // Position 6 is "2 minutes", stored as 120 seconds.
        shadowOf(choices).performItemClick(6);
        assertEquals(120, backend().getUpdateInterval());
        assertEquals("2 minutes", text(interval, R.id.text2));

        periodic.performClick();
        assertFalse(backend().isPeriodicUpdatesEnabled());
        assertFalse(checked(periodic));
        // The interval row is disabled while periodic updates are off, and it is enabled again
        // when they are turned back on.
        assertFalse(interval.isEnabled());
        periodic.performClick();
        assertTrue(backend().isPeriodicUpdatesEnabled());
        assertTrue(checked(periodic));
        assertTrue(interval.isEnabled());

        // updates now come every 2 minutes; 5 s brings the next one within waitFor's 15 s
        choices = intervalDialog(interval);
        assertEquals(6, choices.getCheckedItemPosition());
        // Keeps the last update request object; a newer request is a different object, so the
        // reference comparison in the wait below detects it.
        JSONObject before = server.lastRequest("getfullupdateinfo");
        // Position 0 is "5 seconds".
        shadowOf(choices).performItemClick(0);
        assertEquals("5 seconds", text(interval, R.id.text2));
        waitFor(() -> server.lastRequest("getfullupdateinfo") != before);

        // off: no update for longer than the interval
        periodic.performClick();
        JSONObject last = server.lastRequest("getfullupdateinfo");
        // 7 seconds is longer than the 5-second interval just chosen, so if updates were still on
        // at least one request would arrive in that time.
        long end = System.currentTimeMillis() + 7000;
        waitFor(() -> System.currentTimeMillis() > end);
        // assertSame checks identity: no newer request has replaced the one recorded when updates
        // were turned off.
        assertSame(last, server.lastRequest("getfullupdateinfo"));
    }

    @Test
    public void settingsSendTheNotificationCategoriesAsAlertLevels() throws Exception {
        SettingsActivity settings = fromDrawer(signedInMain(), R.id.nav_settings, SettingsActivity.class);
        int[] rows = {R.id.notify_critical_alerts, R.id.notify_serious_alerts, R.id.notify_inessential_alerts,
                R.id.notify_informational_alerts, R.id.notify_news};
        // defaults: critical and news on
        boolean[] on = {true, false, false, false, true};
        for (int i = 0; i < rows.length; i++) assertEquals(on[i], checked(settings.findViewById(rows[i])));

        // each click sends the whole configuration; the combined level is the most important one on
        int[][] clicks = {{1}, {0}, {2, 1}, {3, 2}, {3}, {4}};
        // Trace from the defaults (critical and news on): {1} adds serious, and critical is still
        // the most important, so level 1; {0} drops critical, so level 2; {2,1} leaves only
        // inessential, so level 3; {3,2} leaves only informational, so level 4; {3} leaves no
        // alert category on, so level 5; {4} turns news off and the level stays 5.
        int[] levels = {1, 2, 3, 4, 5, 5};
        String[] keys = {"criticalAlertsEnabled", "seriousAlertsEnabled", "inessentialAlertsEnabled", "informationalAlertsEnabled", "newsEnabled"};
        for (int c = 0; c < clicks.length; c++) {
            // All clicks of one step happen before any wait, so only the configuration that
            // follows the whole step is checked.
            for (int row : clicks[c]) {
                settings.findViewById(rows[row]).performClick();
                on[row] = !on[row];
                assertEquals(on[row], checked(settings.findViewById(rows[row])));
            }
            // Copied into effectively final locals so that the polling lambda can capture them.
            int level = levels[c];
            boolean news = on[4];
            // The older configuration block is polled for both the level and the news flag,
            // because each click sends its own request and the last one may still be on its way.
            waitFor(() -> sent("notificationsConfiguration").optInt("alertsLevel") == level && sent("notificationsConfiguration").optBoolean("newsEnabled") == news);
            // Alerts count as enabled only while at least one category is on, which is when the
            // level is below 5.
            assertEquals(level < 5, sent("notificationsConfiguration").getBoolean("alertsEnabled"));
            // The newer block carries each category as its own boolean, and it must match on[]
            // entry by entry.
            for (int i = 0; i < keys.length; i++) assertEquals(on[i], sent("notificationsConfiguration_v2").getBoolean(keys[i]));
        }
    }

    @Test
    public void signedOutTheCategoriesAreKeptAndGoWithTheNextSignIn() throws Exception {
        // Opened without signing in, so the changed categories have no session to be sent with and
        // must be kept until sign-in.
        SettingsActivity settings = launch(SettingsActivity.class, new Intent()).get();
        settings.findViewById(R.id.notify_news).performClick();
        settings.findViewById(R.id.notify_serious_alerts).performClick();
        signIn("demo", "demo");
        // No separate configuration request follows the sign-in; the categories travel inside the
        // sign-in request itself.
        assertNull(server.lastRequest("configurenotifications"));
        JSONObject sent = server.lastRequest("signin");
        assertFalse(sent.getJSONObject("notificationsConfiguration_v2").getBoolean("newsEnabled"));
        assertTrue(sent.getJSONObject("notificationsConfiguration_v2").getBoolean("seriousAlertsEnabled"));
    }

    @Test
    public void thePermissionBannerAsksForNotificationsUntilAllowed() {
        SettingsActivity settings = launch(SettingsActivity.class, new Intent()).get();
        View banner = settings.findViewById(R.id.notifications_permission_banner);
        // The permission has not been granted yet, so the banner shows at first.
        assertTrue(shown(banner));

        settings.findViewById(R.id.notifications_permission_banner_button).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        // A denial leaves the banner shown.
        answerPermission(settings, PackageManager.PERMISSION_DENIED);
        assertTrue(shown(banner));

        settings.findViewById(R.id.notifications_permission_banner_button).performClick();
        // The grant is recorded in the shadow application as well as reported in the result, so
        // that any later permission check agrees with it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answerPermission(settings, PackageManager.PERMISSION_GRANTED);
        assertFalse(shown(banner));

        // A settings screen opened after the grant hides the banner from the start.
        assertFalse(shown(launch(SettingsActivity.class, new Intent()).get().findViewById(R.id.notifications_permission_banner)));
    }

    @Test
    public void settingsOpenTheOpenSourceLicences() {
        SettingsActivity settings = launch(SettingsActivity.class, new Intent()).get();
        settings.findViewById(R.id.about_open_source_licenses).performClick();
        OssLicensesMenuActivity licences = next(settings, OssLicensesMenuActivity.class);
        assertEquals("Open-source licenses", licences.getTitle().toString());
        // The licences list is read as the first child of the activity's content view.
        ListView list = (ListView) ((ViewGroup) licences.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(list.getCount() >= 5);
        assertTrue(list.getItemAtPosition(0).toString().contains("Apache License 2.0"));
    }

    @Test
    public void supportFromTheDrawerMarksTheRequiredFieldsThenSendsEveryField() throws Exception {
        SupportActivity support = fromDrawer(signedInMain(), R.id.nav_support, SupportActivity.class);
        // Sending an empty form marks the three required fields, keeps the form shown and sends no
        // ticket.
        send(support);
        for (int id : new int[]{R.id.organization_input, R.id.mail_input, R.id.problem_input})
            assertEquals("Required", String.valueOf(((TextInputLayout) support.findViewById(id)).getError()));
        assertTrue(shown(support.findViewById(R.id.edit_form)));
        assertNull(server.lastRequest("supportticket"));

        String[] values = fill(support);
        assertNull(((TextInputLayout) support.findViewById(R.id.mail_input)).getError());
        send(support);
        waitFor(() -> shown(support.findViewById(R.id.complete)));
        assertEquals(support.getString(R.string.request_sent), text(support.findViewById(R.id.complete), R.id.text));
        JSONObject q = server.lastRequest("supportticket");
        // The keys line up index by index with fill()'s field order: organisation, mail, problem,
        // name, position, phone, car model and car number.
        String[] keys = {"organisationName", "senderEmail", "ticketText", "userName", "position", "phone", "carMark", "stateNumber"};
        for (int i = 0; i < keys.length; i++) assertEquals(values[i], q.getString(keys[i]));

        support.findViewById(R.id.ok).performClick();
        // OK on the completion view finishes the screen.
        assertTrue(support.isFinishing());
    }

    @Test
    public void supportShowsTheErrorBackKeepsTheFormAndRetrySends() throws Exception {
        signIn("demo", "demo");
        SupportActivity support = launch(SupportActivity.class, new Intent()).get();
        fill(support);
        // The server is stopped after the form is filled, so the send fails and shows the error
        // view instead of the form.
        server.stop();
        send(support);
        waitFor(() -> shown(support.findViewById(R.id.error)));
        assertEquals(support.getString(R.string.sending_error), text(support.findViewById(R.id.error), R.id.text));
        assertFalse(shown(support.findViewById(R.id.edit_form)));

        // Back from the error view returns to the form with the typed values kept, rather than
        // leaving the screen.
        support.onBackPressed();
        assertTrue(shown(support.findViewById(R.id.edit_form)));
        assertEquals("Acme", ((TextView) support.findViewById(R.id.organization)).getText().toString());
        send(support);
        waitFor(() -> shown(support.findViewById(R.id.error)));

        serverBack();
        // Retry resends the kept form to the new server.
        support.findViewById(R.id.retry).performClick();
        waitFor(() -> shown(support.findViewById(R.id.complete)));
        assertEquals("Acme", server.lastRequest("supportticket").getString("organisationName"));
    }

    private MainActivity signedInMain() {
        signIn("demo", "demo");
        return launch(MainActivity.class, new Intent()).get();
    }

    /**
     * Polls until the menu item is visible, fires it as a menu action, and hands the expected
     * activity type to next().
     */
    private static <T extends Activity> T fromDrawer(MainActivity main, int item, Class<T> type) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        waitFor(() -> nav.getMenu().findItem(item).isVisible());
        nav.getMenu().performIdentifierAction(item, 0);
        return next(main, type);
    }

    /** A new stand-in after the old one stopped, and a new session with it. */
    private void serverBack() throws Exception {
        server = StandInServer.start(0);
        signIn("demo", "demo");
    }

    private JSONObject sent(String configuration) {
        JSONObject q = server.lastRequest("configurenotifications");
        // When no configuration request exists yet, an empty JSONObject is returned, so the
        // polling lambdas read optInt 0 and optBoolean false rather than hitting a
        // NullPointerException.
        return q == null ? new JSONObject() : q.optJSONObject(configuration);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean checked(View row) {
        // Each settings row holds its toggle under R.id.switch1.
        return ((Checkable) row.findViewById(R.id.switch1)).isChecked();
    }

    private static ListView intervalDialog(View interval) {
        interval.performClick();
        // Clicking the row opens the interval dialog, which is taken to be the latest dialog
        // shown.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void answerPermission(Activity activity, int grant) {
        // Answers with the request code of the last permission request, so the activity matches
        // the answer to its own request.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{grant});
    }

    private static void send(SupportActivity support) {
        // Calls the options handler directly with the send item from the shadow's options menu,
        // instead of tapping a toolbar view.
        support.onOptionsItemSelected(shadowOf(support).getOptionsMenu().findItem(R.id.send));
    }

    private static String[] fill(SupportActivity support) {
        int[] ids = {R.id.organization, R.id.mail, R.id.problem, R.id.name, R.id.position, R.id.phone, R.id.car_model, R.id.car_number};
        String[] values = {"Acme", "fleet@acme.test", "No track for truck 7", "Ann", "Dispatcher", "+380441234567", "MAN TGX", "AA1234BB"};
        // The values must stay in the same order as ids and as the keys checked in the support
        // tests.
        for (int i = 0; i < ids.length; i++) ((TextView) support.findViewById(ids[i])).setText(values[i]);
        return values;
    }
}
