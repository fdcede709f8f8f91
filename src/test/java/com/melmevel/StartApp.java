package com.melmevel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.melmevel.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import appserver.AppServer;

/**
 * The README's start command: runs the app server replacement, then starts the app from its
 * launcher activity twice (a first start and a later one) through the real EumakhApplication,
 * follows the activities the app itself starts, prints each and writes a screenshot of each under
 * target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EumakhApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int screen = 0;

    @Test
    public void start() throws Exception {
        AppServer.start();
        System.out.println("App server running on port " + AppServer.PORT);
        for (String launch : new String[] { "first start", "later start" }) {
            System.out.println("== " + launch + ": launcher MainActivity");
            Activity activity = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            show(activity);
            Intent next;
            while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                activity = Robolectric.buildActivity(type, next).setup().get();
                show(activity);
            }
        }
    }

    /** Lets the screen load for a while, then prints it and writes its screenshot. */
    private void show(Activity activity) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        System.out.println("Reached " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        View root = activity.getWindow().getDecorView();
        if (activity.isFinishing() || root.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, (++screen) + "-" + activity.getClass().getSimpleName() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot " + file.getPath());
    }
}
