/*
 * Plays the device's role for the tests: launches activities through Robolectric's controller,
 * drains the main looper, polls conditions while other threads run, and renders a screen to a PNG
 * file.
 */
package com.gardelix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The device's part in Robolectric: starts activities as the system would, waits, and takes screenshots. */
public final class Host {
    /**
     * Only static helpers; no instances.
     */
    private Host() {}

    /** Runs an activity's lifecycle as the system does: one that finishes in onCreate is not resumed. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // onCreate runs first, so the activity can decide to finish before any later lifecycle
        // step.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
        // An activity that finished in onCreate skips start, resume and visible, as on a device.
        if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
        // Runs tasks the lifecycle posted to the main looper before the caller inspects the
        // screen.
        idle();
        return c.get();
    }

    /** Starts the activity that {@code from} asked for last. */
    public static Activity launchNext(Activity from) throws ClassNotFoundException {
        // Takes the intent off the queue; if from started nothing, next is null and the method
        // throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return launch(cls, next);
    }

    public static void idle() {
        // Runs every task currently due on the paused main looper on the calling thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's own threads run until {@code done} holds. */
    public static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        // The condition is checked at least once, even with millis 0; with 5000 ms there are about
        // 250 polls of 20 ms.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            // The looper is drained before each check, so results the app posts to the main thread
            // become visible.
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            // Sleeping yields to the app's background threads between checks.
            Thread.sleep(20);
        }
    }

    public static void screenshot(Activity a, File png) throws Exception {
        View root = a.getWindow().getDecorView();
        // Always 480 by 800 pixels, independent of the activity's configured screen.
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Measuring with EXACTLY at the same size followed by layout makes the view tree fill the
        // bitmap before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(b));
        // Creates the target directory if needed; the path must have a parent directory component.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
