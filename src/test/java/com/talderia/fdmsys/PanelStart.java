package com.talderia.fdmsys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start, not run by the test command: Robolectric stands in for the panel's Android and runs
 * MainActivity against the bus that SysCfg.xml names, for -Dseconds (default 5), then writes the
 * screen to target/main.png. With -Dtap=x,y it taps the screen there and, when that starts
 * DeviceInfoActivity, starts it with that intent and writes it to target/info.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w980dp-h1180dp-mdpi")
public class PanelStart {

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = controller.get();
        // Each second sleeps in wall-clock time for the poll thread, then runs a second of the
        // main looper so the refresh happens.
        for (long second = Long.getLong("seconds", 5); second > 0; second--) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        Save(main, "target/main.png");

        String tap = System.getProperty("tap");
        if (tap != null) {
            String[] xy = tap.split(",");
            // The decor view takes the tap, so x and y are window coordinates.
            View screen = main.getWindow().getDecorView();
            long now = SystemClock.uptimeMillis();
            for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
                screen.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                        Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(main).getNextStartedActivity();
            // Only a DeviceInfoActivity start is saved. Any other start is ignored.
            if (intent != null && DeviceInfoActivity.class.getName().equals(intent.getComponent().getClassName())) {
                Save(Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get(), "target/info.png");
            }
        }
        controller.pause().stop().destroy();
    }

    private static void Save(Activity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // At mdpi a dp is one pixel, so the qualifiers give a 980 by 1180 screen.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
