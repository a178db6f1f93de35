/*
 * Checks that an app with no account opens on the sign-in screen, starting from the launcher
 * activity.
 */
package com.gardelix.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import com.gardelix.android.ui.MainActivity;
import com.gardelix.android.ui.SigninActivity;
import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void newUserStartsOnTheSigninScreen() throws Exception {
        // Drains pending startup work so the application has bound its service before it is
        // asserted.
        Host.idle();
        assertNotNull("LiveProfile binds LiveProfileService", LiveProfile.getApplication().getService());
        MainActivity main = Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // With no stored credentials MainActivity finishes in onCreate, as Host.launch then skips
        // start and resume.
        assertTrue(main.isFinishing());
        // The activity that MainActivity started is launched in turn; it must be the sign-in
        // screen.
        Activity signin = Host.launchNext(main);
        assertTrue(signin instanceof SigninActivity);
        // isShown also requires every ancestor to be visible, so each control must really be on
        // screen.
        assertTrue(signin.findViewById(R.id.account_username).isShown());
        assertTrue(signin.findViewById(R.id.account_password).isShown());
        assertTrue(signin.findViewById(R.id.login).isShown());
        assertTrue(signin.findViewById(R.id.register).isShown());
    }
}
