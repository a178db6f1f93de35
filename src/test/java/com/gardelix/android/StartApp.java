/*
 * Launches the app's entry activity, follows one redirect if it finishes at once, and saves the
 * visible screen as a PNG.
 */
package com.gardelix.android;

import android.app.Activity;
import android.content.Intent;
import com.gardelix.android.ui.MainActivity;
import java.io.File;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The start command: opens the launcher as a user would and writes target/start.png of the screen it shows. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        // A MAIN intent, as the launcher sends.
        Activity a = Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // With no account configured MainActivity finishes in onCreate, so the screen it started
        // is shown instead.
        if (a.isFinishing()) a = Host.launchNext(a);
        // The file is relative to the working directory.
        Host.screenshot(a, new File("target/start.png"));
        System.out.println("Showing " + a.getClass().getSimpleName() + ": target/start.png");
    }
}
