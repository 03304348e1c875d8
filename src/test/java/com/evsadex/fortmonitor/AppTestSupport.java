package com.evsadex.fortmonitor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.evsadex.fortmonitor.backend.BackendDriver;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StandInServer;

/**
 * Starts the stand-in server on a free port and points the app's server list at it, as a user
 * who added it on the sign-in screen would have.
 */
public abstract class AppTestSupport {
    protected StandInServer server;
    protected FortMonitorApp app;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        app = (FortMonitorApp) RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sign_in_servers", "[{\"id\":\"test\",\"name\":\"Test server\",\"address\":\"" + server.address() + "\"}]")
                .putString("sign_in_current_server_id", "test")
                .commit();
    }

    @After
    public void stopServer() {
        server.stop();
        FirebaseApp.clearInstancesForTest();
    }

    protected BackendDriver backend() {
        return app.getBackend();
    }

    /**
     * Runs the main looper until the condition holds, while the backend's threads work. The
     * looper's clock moves on as it waits, so that delayed work such as layout frames runs too.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs in through the backend as the sign-in screen does, and waits for the first loads. */
    protected void signIn(String login, String password) {
        int[] code = {0};
        backend().signIn("Test server", server.address(), login, password, "en", (c, d) -> code[0] = c);
        waitFor(() -> code[0] != 0);
        backend().setActivated(true);
        // As the screens do, those that subscribe next read the cache after these answers are in it.
        waitFor(() -> !backend().getTargetsSource().isLoading() && !backend().getAlertsSource().isLoading());
    }

    protected static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The activity that the given one started last, launched as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && expected.getName().equals(intent.getComponent().getClassName()));
        return launch(expected, intent).get();
    }

    /**
     * Chooses the first period in the dialog that the selector opens, then the second before the
     * first one's answers are taken, and runs the check while the second one's request waits for
     * its answer.
     */
    protected void choosePeriodsInTurn(View selector, int first, int second, Runnable check) throws InterruptedException {
        choosePeriod(selector, first);
        JSONObject news = server.lastRequest("getnewslist");
        backend().requestNews((c, d) -> { }); // sent once the answers asked for before it are handed on
        long end = System.currentTimeMillis() + 15000;
        while (server.lastRequest("getnewslist") == news) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        synchronized (server) { // the stand-in answers only after this block
            choosePeriod(selector, second);
            shadowOf(Looper.getMainLooper()).idle();
            check.run();
        }
    }

    private static void choosePeriod(View selector, int item) {
        selector.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    protected static boolean shown(View view) {
        return view != null && view.isShown();
    }
}
