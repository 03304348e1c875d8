package com.evsadex.fortmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.evsadex.fortmonitor.backend.data.Target;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

/** The start, sign-in, server list, balance, sign-out, push token and periodic update jobs, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest extends AppTestSupport {

    /**
     * Already signed in, the main screen shows the objects and starts no other activity, so the
     * sign-in screen is skipped.
     */
    @Test
    public void startWhenSignedInShowsTheObjects() {
        signIn("demo", "demo");
        MainActivity main = launch(MainActivity.class, null).get();
        waitFor(() -> hasText(main.findViewById(R.id.content), "MAN TGX 18.440"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Without a session, main starts sign-in; after the result comes back, main loads the objects,
     * alarms and balance.
     */
    @Test
    public void signInLoadsObjectsEventsAndBalanceAndAsksForNotifications() throws Exception {
        MainActivity main = launch(MainActivity.class, null).get();
        SignInActivity signIn = next(main, SignInActivity.class);
        assertEquals("Test server", text(signIn, R.id.server_selected_text));
        signIn(signIn, "demo", "demo");
        returnResult(signIn, main);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("demo", server.lastRequest("signin").getString("login"));
        View header = header(main);
        waitFor(() -> hasText(main.findViewById(R.id.content), "MAN TGX 18.440")
                && server.lastRequest("getalarms") != null && shown(header.findViewById(R.id.nav_header_balance)));
        // The notification permission is the first one main requests.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void signInErrorsAreShown() {
        SignInActivity a = launch(SignInActivity.class, null).get();
        signIn(a, "", "x");
        assertEquals(app.getString(R.string.please_enter_login), ((EditText) a.findViewById(R.id.login)).getError().toString());
        signIn(a, "demo", "");
        assertEquals(app.getString(R.string.please_enter_password), ((EditText) a.findViewById(R.id.password)).getError().toString());

        // Each case holds a login, a password and the name of the string resource its dialog must
        // show.
        String[][] cases = {{"demo", "wrong", "auth_error_message"}, {"unpaid", "unpaid", "billing_blocking_error_message"},
                {"banned", "banned", "admin_blocking_error_message"}};
        for (String[] c : cases) {
            signIn(a, c[0], c[1]);
            // Looks up the resource id by name from the case's third entry.
            assertDialog(app.getResources().getIdentifier(c[2], "string", app.getPackageName()));
        }
        server.stop();
        signIn(a, "demo", "demo");
        assertDialog(R.string.network_error_message);
    }

    /**
     * Adds, edits, chooses and deletes servers, and checks that the choice survives launching the
     * screen again.
     */
    @Test
    public void serverListAddEditDeleteChooseOutlivesRestart() throws Exception {
        SignInActivity a = launch(SignInActivity.class, null).get();
        a.findViewById(R.id.server_selected_add).performClick();
        SignInAddEditServerActivity add = next(a, SignInAddEditServerActivity.class);
        // Nothing answers at port 1, so the check fails and the server is not saved.
        save(add, "Office", "127.0.0.1:1");
        assertDialog(R.string.check_server_error_message);
        save(add, "Office", server.address());
        returnResult(add, a);
        assertEquals("Office", text(a, R.id.server_selected_text));

        // edit it from its row's menu, then restart the screen
        a.findViewById(R.id.server_selected).performClick();
        // The added server is at position 2, after two rows that were already there.
        row(a, 2).findViewById(R.id.more).performClick();
        menu(R.id.server_edit);
        SignInAddEditServerActivity edit = next(a, SignInAddEditServerActivity.class);
        assertEquals("Office", text(edit, R.id.name));
        save(edit, "Office 2", server.address());
        returnResult(edit, a);
        // A new activity reads the stored list, so the edit must have been saved, not just shown.
        SignInActivity b = launch(SignInActivity.class, null).get();
        assertEquals("Office 2", text(b, R.id.server_selected_text));

        // choose another, delete the chosen one: the default server takes its place
        b.findViewById(R.id.server_selected).performClick();
        // Position 1 is Test server here.
        row(b, 1).performClick();
        assertEquals("Test server", text(b, R.id.server_selected_text));
        b.findViewById(R.id.server_selected).performClick();
        // Deletes the row just chosen, so the default server name must take its place.
        row(b, 1).findViewById(R.id.more).performClick();
        menu(R.id.server_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the deletion's posted work before the chosen text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.default_server_name), text(b, R.id.server_selected_text));
        SignInActivity c = launch(SignInActivity.class, null).get();
        // Three rows before the delete leave two.
        assertEquals(2, ((RecyclerView) c.findViewById(R.id.server_selected_list)).getAdapter().getItemCount());
        assertEquals(app.getString(R.string.default_server_name), text(c, R.id.server_selected_text));
    }

    /**
     * This account's balance is low: two days left, a red background, and a click opens the
     * payment page with the login in its query.
     */
    @Test
    public void drawerHeaderShowsAccountAndLowBalanceThatOpensPayment() {
        signIn("agro", "agro2024");
        MainActivity main = launch(MainActivity.class, null).get();
        View header = header(main);
        waitFor(() -> shown(header.findViewById(R.id.nav_header_balance))
                && ((ImageView) header.findViewById(R.id.nav_header_icon)).getDrawable() != null);
        assertEquals("agro", text(header, R.id.nav_header_login));
        assertEquals("Test server", text(header, R.id.nav_header_server));
        assertTrue(text(header, R.id.nav_header_balance_value).contains("15.20"));
        assertEquals("2 days left", text(header, R.id.nav_header_balance_days_left));
        assertEquals(R.drawable.bg_rect_red_corners_2dp,
                shadowOf(header.findViewById(R.id.nav_header_balance).getBackground()).getCreatedFromResId());
        header.findViewById(R.id.nav_header_balance).performClick();
        Intent pay = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("http://pay.example.com/fleet?account=agro", pay.getDataString());
    }

    /**
     * Sign-out asks first; after confirming, it clears the session, the selection and the objects,
     * starts sign-in and sends signout with the old token.
     */
    @Test
    public void signOutAsksThenClearsEverythingAndReturnsToSignIn() throws Exception {
        signIn("demo", "demo");
        MainActivity main = launch(MainActivity.class, null).get();
        waitFor(() -> hasText(main.findViewById(R.id.content), "MAN TGX 18.440"));
        String token = server.lastRequest("getlistsfortree").getString("token");
        // A selection is made so that its clearing can be checked.
        app.getSelection().select(101);
        // The spinner in the header switches the drawer to the account menu, which shows the
        // sign-out item.
        header(main).findViewById(R.id.nav_header_spinner).performClick();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_account_sign_out).isVisible());
        nav.getMenu().performIdentifierAction(R.id.nav_account_sign_out, 0);
        // Until the dialog is confirmed, the session is kept.
        assertTrue(backend().isSigned());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(backend().isSigned());
        assertEquals(0, app.getSelection().getSelectedCount());
        assertEquals(SignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> server.lastRequest("signout") != null);
        assertEquals(token, server.lastRequest("signout").getString("token"));
        assertTrue(backend().getTargetsSource().getData().targets.isEmpty());
        assertTrue(backend().getTargetsSource().isNotRequestedYet());
    }

    /**
     * A token received before sign-in goes in the signin request; a later one is sent on its own
     * with configurenotifications.
     */
    @Test
    public void newPushTokenIsStoredAndSentWhenSignedIn() throws Exception {
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onNewToken("token-1");
        signIn("demo", "demo");
        assertEquals("token-1", server.lastRequest("signin").getJSONObject("notificationsConfiguration_v2").getString("registrationId"));
        service.onNewToken("token-2");
        waitFor(() -> server.lastRequest("configurenotifications") != null);
        JSONObject sent = server.lastRequest("configurenotifications");
        assertEquals("token-2", sent.getJSONObject("notificationsConfiguration_v2").getString("registrationId"));
        assertTrue(sent.getJSONObject("notificationsConfiguration_v2").getBoolean("criticalAlertsEnabled"));
    }

    /**
     * Updates repeat while main is in front and keep going for 5 seconds of looper time after the
     * pause, then stop.
     */
    @Test
    public void periodicUpdatesRefreshWhileInFrontAndStop5sAfterThePause() throws Exception {
        signIn("demo", "demo");
        // Sets the shortest interval, so several updates happen within the test.
        backend().setUpdateInterval(1);
        ActivityController<MainActivity> main = launch(MainActivity.class, null);
        waitFor(() -> hasText(main.get().findViewById(R.id.content), "MAN TGX 18.440"));
        Target before = backend().getTargetsSource().getData().getTarget(101);
        // A later receive time for object 101 proves that at least one periodic update arrived.
        waitFor(() -> backend().getTargetsSource().getData().getTarget(101).latestDataReceiveTime > before.latestDataReceiveTime);

        main.pause();
        // Four seconds after the pause, still within the 5 seconds, a new update request must
        // still come.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        JSONObject update = server.lastRequest("getfullupdateinfo");
        waitFor(() -> server.lastRequest("getfullupdateinfo") != update);
        // This makes the 5 seconds since the pause, after which no new update may start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(1500); // an update already under way ends
        JSONObject last = server.lastRequest("getfullupdateinfo");
        Thread.sleep(2500);
        // Compared by reference: any new request would be a new object.
        assertSame(last, server.lastRequest("getfullupdateinfo"));
    }

    // ---- helpers ----

    private static void signIn(SignInActivity a, String login, String password) {
        ((EditText) a.findViewById(R.id.login)).setText(login);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        // The click runs the sign-in; callers wait for its outcome.
        a.findViewById(R.id.sign_in_button).performClick();
    }

    /**
     * Waits for a showing dialog, compares its message, then dismisses and resets it so the next
     * call cannot see this one.
     */
    private static void assertDialog(int messageId) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(d.getContext().getString(messageId), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.dismiss();
        ShadowDialog.reset();
    }

    /**
     * The list is measured and laid out by hand, since findViewHolderForAdapterPosition finds only
     * bound rows.
     */
    private static View row(SignInActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.server_selected_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Calls the latest popup's listener directly with the item, as a tap on it would.
     */
    private static void menu(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** The drawer's header, with the drawer opened as a user opens it. */
    private static View header(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation, so the header is at once in place to be read.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    /**
     * Searches the whole window, so it also finds views in the activity's toolbar or lists.
     */
    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void save(SignInAddEditServerActivity a, String name, String address) {
        ((EditText) a.findViewById(R.id.name)).setText(name);
        ((EditText) a.findViewById(R.id.address)).setText(address);
        // The screen checks the address with the server before it saves.
        a.findViewById(R.id.save_button).performClick();
    }

    /** Waits for the screen to finish and hands its result to the one that started it. */
    private static void returnResult(Activity from, Activity to) {
        // The request intent is rebuilt for the finished class, since receiveResult needs a
        // request that names it.
        waitFor(from::isFinishing);
        shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /**
     * Counts a view only if it is shown, so a hidden view with the text does not match.
     */
    private static boolean hasText(View v, String text) {
        // contentEquals compares the text's characters without converting a styled text to a
        // String first.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
