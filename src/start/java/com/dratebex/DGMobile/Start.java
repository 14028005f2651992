package com.dratebex.DGMobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.DrateBexStub;

/**
 * The start: Robolectric is the app's host here. It starts the stand-in DrateBex server on a free
 * loopback port and points the app at it, stores the given credentials as Login does, launches
 * the manifest's launcher activity through the launcher intent, brings up each activity that the
 * app starts for itself, and writes what the screen then shows to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String user = System.getProperty("start.user", "");
        String password = System.getProperty("start.password", "");
        DrateBexStub server = DrateBexStub.start(user.isEmpty() ? "player" : user, "4711",
                password.isEmpty() ? "secret" : password);
        System.setProperty("dratebex.server", server.url());
        try {
            Context context = RuntimeEnvironment.getApplication();
            if (!user.isEmpty() && !password.isEmpty()) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("username", user).putString("password", password).apply();
            }
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = null;
            while (intent != null) {
                Class<? extends Activity> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, intent).setup().get();
                settle();
                intent = shadowOf(activity).getNextStartedActivity();
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(png);
        } finally {
            server.stop();
        }
    }

    /** Lets the main looper run, and the app's own threads answer, until the screen settles. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
