package com.evsadex.fortmonitor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubserver.StandInServer;

/**
 * The start: FortMonitorApp from the manifest, then the launcher activity by its launcher intent,
 * against the stand-in server at the built-in server address. Writes a PNG of the screen it
 * reaches to the path in -Dscreen (target/screen.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startReachesSignInWhenSignedOut() throws Exception {
        FortMonitorApp app = (FortMonitorApp) RuntimeEnvironment.getApplication();
        String address = app.getString(R.string.default_server_address);
        StandInServer server = null;
        try {
            server = StandInServer.start(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
        } catch (IOException alreadyRunning) {
            // the stand-in started by the README's server command answers instead
        }
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity main = AppTestSupport.launch(launcher, launch).get();
            Activity screen = AppTestSupport.next(main, SignInActivity.class);

            assertTrue(AppTestSupport.shown(screen.findViewById(R.id.login)));
            assertTrue(AppTestSupport.shown(screen.findViewById(R.id.sign_in_button)));
            save(screen, new File(System.getProperty("screen", "target/screen.png")));
        } finally {
            if (server != null) server.stop();
        }
    }

    static void save(Activity activity, File file) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
