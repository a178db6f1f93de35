/*
 * Tests account registration from the sign-in screen: a valid new e-mail creates an account, signs
 * in and opens the tour; a malformed or already used e-mail shows an error and creates nothing.
 */
package com.gardelix.android.account;

import static com.gardelix.android.account.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.ui.MainActivity;
import com.gardelix.android.ui.RegisterActivity;
import com.gardelix.android.ui.SigninActivity;
import com.gardelix.android.ui.TourActivity;
import org.junit.Test;
import stubserver.Account;

public class RegisterTest extends AppTest {
    @Test
    public void registerGivesAPinSignsInAndOpensTheTour() throws Exception {
        String email = email("cy");
        SigninActivity a = Host.launch(SigninActivity.class, new Intent());
        // The register button starts RegisterActivity for a result; the intent is taken so that
        // result can be sent back later.
        a.findViewById(R.id.register).performClick();
        Intent join = nextStarted(a);
        RegisterActivity r = Host.launch(RegisterActivity.class, join);
        type(r, R.id.email_address, email);
        type(r, R.id.password, PASSWORD);
        // The right button submits the form.
        right(r).performClick();
        // The registration screen finishes only after the server has answered.
        assertTrue(Host.waitFor(r::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        // Looks up the new account on the server by its e-mail address.
        Account acc = servers.account(email);
        assertNotNull("account made", acc);
        // Robolectric does not return results between activities, so the result is handed to the
        // sign-in screen by hand, which then logs in with the new credentials.
        shadowOf(a).receiveResult(join, Activity.RESULT_OK, null);
        assertTrue("signed in", Host.waitFor(a::isFinishing, 20000));
        MainActivity main = (MainActivity) Host.launchNext(a);
        // The PIN the app stored after logging in matches the one the server gave the new account.
        assertEquals(acc.pin, LiveProfile.getApplication().getPIN());
        // A newly registered user is sent from the main screen to the tour.
        assertEquals(TourActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void registerRefusesAMalformedOrTakenEmail() throws Exception {
        String taken = email("di");
        // Creates the account first, so registering the same address must fail on the server side.
        account(taken);
        RegisterActivity r = Host.launch(RegisterActivity.class, new Intent());
        // An address without "@" is refused by the screen itself with the e-mail message.
        type(r, R.id.email_address, "di at mail");
        type(r, R.id.password, PASSWORD);
        right(r).performClick();
        assertEquals("You must enter an e-mail address.", message(alert("Registration Error")));
        // The dialog is dismissed with its neutral button before the second attempt, which reuses
        // the typed password.
        click(alert("Registration Error"), android.app.AlertDialog.BUTTON_NEUTRAL);
        type(r, R.id.email_address, taken);
        right(r).performClick();
        // The server refusing a taken address shows a general error message, not the e-mail
        // message.
        assertEquals("There was a problem trying to create your account. Please try again later.", message(alert("Registration Error")));
        assertFalse(r.isFinishing());
        // Exactly one account has that address, so the refused attempt created no duplicate.
        assertEquals(1, servers.accounts.values().stream().filter(x -> x.email.equals(taken)).count());
    }
}
