package com.evsadex.fortmonitor.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evsadex.fortmonitor.AppTestSupport;
import com.evsadex.fortmonitor.backend.data.Alert;
import com.evsadex.fortmonitor.backend.data.Target;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StandInServer;

/** The rules the sign-in jobs rest on, through BackendDriver as FortMonitorApp creates it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendRulesTest extends AppTestSupport {

    @Test
    public void failedCallsKeepTheSessionAndTheCachedObjects() {
        int[] code = {0};
        backend().signIn("Test server", server.address(), "demo", "wrong", "en", (c, d) -> code[0] = c);
        waitFor(() -> code[0] != 0);
        assertEquals(Result.ERROR_SIGN_IN_DATA_NOT_VALID, code[0]);
        assertFalse(backend().isSigned());

        DataSource<Target.Tree> targets = loadedTargets("demo", "demo");
        // the server no longer knows the token (expired), then it no longer answers
        new Prefs(app).putAuthData("Test server", "demo", server.address(), "expired");
        assertEquals(Result.ERROR_TOKEN_NOT_VALID, requestTargets(targets));
        server.stop();
        assertEquals(Result.ERROR_NETWORK, requestTargets(targets));
        assertTrue(backend().isSigned());
        assertTrue(targets.isError());
        assertEquals(12, targets.getData().targets.size());
    }

    @Test
    public void aReplyThatComesAfterSignOutIsDropped() throws Exception {
        DataSource<Target.Tree> targets = loadedTargets("demo", "demo");
        StandInServer other = StandInServer.start(0);
        try {
            int[] code = {0};
            synchronized (server) { // the stand-in answers once the test lets go of it
                targets.requestData();
                backend().signOut();
                backend().signIn("Other", other.address(), "agro", "agro2024", "en", (c, d) -> code[0] = c);
            }
            waitFor(() -> server.lastRequest("signout") != null);
            assertTrue(targets.getData().targets.isEmpty());
            waitFor(() -> code[0] == Result.SUCCESSFUL);
            backend().setActivated(true);
            waitFor(() -> !targets.isLoading() && targets.getData().targets.size() == 2);
        } finally {
            other.stop();
        }
    }

    @Test
    public void anIncrementalUpdateChangesTheCachedObjectsAndEvents() throws Exception {
        DataSource<Target.Tree> targets = loadedTargets("demo", "demo");
        DataSource<List<Alert>> alerts = backend().getAlertsSource();
        alerts.subscribeToChanges(() -> { });
        waitFor(() -> !alerts.isLoading() && !alerts.isPreparing() && !alerts.getData().isEmpty());
        Target before = targets.getData().getTarget(101);
        // As if 106 (blocked for payment) and 109 (no data) were parked online when cached; the
        // update since then names them again, and sends the events already cached again
        Thread seed = new Thread(() -> { // off the main thread, as the backend uses its cache
            DataCache cache = new DataCache(app);
            Target.Tree tree = cache.fetchTargetsTree();
            tree.getTarget(106).status = tree.getTarget(109).status = tree.getTarget(102).status;
            cache.putTargetsTree(tree);
            cache.putLastUpdateTimestamp(1);
        });
        seed.start();
        seed.join();
        int[] updates = {0};
        alerts.subscribeToChanges(() -> updates[0]++);

        backend().setUpdateInterval(1);
        waitFor(() -> updates[0] > 0);
        assertEquals(1, server.lastRequest("getfullupdateinfo").getLong("lastData"));
        Target.Status blocked = targets.getData().getTarget(106).status, noData = targets.getData().getTarget(109).status;
        assertTrue(blocked.isBlockedPayment && !blocked.isNotBlocked && !blocked.isOnline);
        assertFalse(noData.hasData || noData.isOnline);
        Target moved = targets.getData().getTarget(101);
        assertTrue(moved.latestDataReceiveTime > before.latestDataReceiveTime);
        assertNotEquals(before.position.latitude + "," + before.position.longitude, moved.position.latitude + "," + moved.position.longitude);
        assertEquals(alerts.getData().size(), alerts.getData().stream().mapToLong(a -> a.id).distinct().count());
    }

    /** Signs in and waits for the objects, with the source held as a screen holds it. */
    private DataSource<Target.Tree> loadedTargets(String login, String password) {
        // subscribed before sign-in, as MainActivity is
        DataSource<Target.Tree> targets = backend().getTargetsSource();
        targets.subscribeToChanges(() -> { });
        signIn(login, password);
        waitFor(() -> !targets.isLoading() && !targets.isPreparing() && targets.getData().targets.size() > 0);
        return targets;
    }

    /** Requests the objects again and returns the code the same request gives a handler. */
    private int requestTargets(DataSource<Target.Tree> targets) {
        targets.requestData();
        int[] code = {0};
        backend().requestNews((c, d) -> code[0] = c);
        waitFor(() -> code[0] != 0 && !targets.isLoading());
        return code[0];
    }
}
