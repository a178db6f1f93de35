/*
 * Covers signing in against the test servers. A successful sign-in stores the account's PIN and
 * token, loads the shared status and sends presence, and a second user's sign-in clears the
 * earlier user's thumbnail files. A lookup reply split into pieces must still work, and a wrong
 * password must lead to a reset-password screen that reports either success or the reason for
 * failure.
 */
package com.gardelix.android.account;

import static com.gardelix.android.account.Screens.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.service.XmppConnectionAdapter;
import com.gardelix.android.ui.MainActivity;
import com.gardelix.android.ui.ResetPasswordActivity;
import com.gardelix.android.ui.SigninActivity;
import com.gardelix.android.utils.BitmapCache;
import java.io.File;
import org.junit.Test;
import stubserver.Account;

public class SigninTest extends AppTest {
    @Test
    public void signInStoresThePinLoadsProfileAndStatusAndSendsPresence() throws Exception {
        String email = email("ann");
        String pin = account(email);
        // The status is set before signing in so that it is already on the server when the client
        // first loads it.
        servers.setSharedStatus(pin, "At the beach");
        MainActivity main = signIn(email);
        assertFalse(main.isFinishing());
        LiveProfile app = LiveProfile.getApplication();
        assertEquals(pin, app.getPIN());
        XmppConnectionAdapter c = app.getService().getConnection();
        Account acc = servers.account(pin);
        // Token, status and presence arrive asynchronously after the main screen opens, so all
        // three are polled together rather than asserted once.
        assertTrue(Host.waitFor(() -> acc.token.equals(app.getInternalBetaAPIToken()) && "At the beach".equals(c.getStatus())
                && String.valueOf(acc.presence).contains("<priority>24</priority>"), 15000));
    }

    @Test
    public void anotherUserSigningInDropsThePreviousUsersThumbnails() throws Exception {
        // Ivy used the app before: her PIN and her thumbnails are still there.
        LiveProfile app = LiveProfile.getApplication();
        // Storing an earlier user's PIN and filling the cache before the new sign-in recreates a
        // device left holding another user's data.
        app.setPIN(account(email("ivy")));
        BitmapCache cache = app.getBitmapCache();
        for (int i = 0; i < 3; i++) {
            cache.put("photo" + i, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }
        String email = email("jon");
        String pin = account(email);
        signIn(email);
        assertTrue(Host.waitFor(() -> pin.equals(app.getPIN()), 15000));
        File dir = new File(Environment.getExternalStorageDirectory(), "liveprofile/cache/.thumbnails");
        // Only the .nomedia marker is left, so all three earlier thumbnails were removed from
        // disk.
        assertArrayEquals(new String[] { ".nomedia" }, dir.list());
        cache.put("photo", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // A new entry writes one file beside the marker, which shows the cache still writes to the
        // same directory after being cleared.
        assertEquals(2, dir.list().length);
    }

    @Test
    public void signInFindsTheHostWhenTheLookupReplyArrivesInPieces() throws Exception {
        String email = email("amy");
        String pin = account(email);
        servers.slbInPieces = true;
        try {
            signIn(email);
        } finally {
            servers.slbInPieces = false;
        }
        assertEquals(pin, LiveProfile.getApplication().getPIN());
    }

    @Test
    public void wrongPasswordOffersResetPasswordWhichMailsALink() throws Exception {
        String email = email("bob");
        account(email);
        // A wrong password leaves the sign-in screen open and shows the failure alert, whose
        // positive button opens the reset screen.
        SigninActivity a = typeAndLogin(email, "wrong");
        AlertDialog failed = alert("LiveProfile Login");
        assertNotNull("failure alert", failed);
        assertFalse(a.isFinishing());
        click(failed, AlertDialog.BUTTON_POSITIVE);
        ResetPasswordActivity r = (ResetPasswordActivity) Host.launchNext(a);
        // The reset screen already holds the address typed at sign-in, and the servers record it
        // in passwordResets.
        right(r).performClick();
        AlertDialog done = alert("Success");
        assertNotNull(done);
        assertEquals("An e-mail has been sent to " + email + " with a link to change your password.", message(done));
        assertTrue(servers.passwordResets.contains(email));
        click(done, AlertDialog.BUTTON_NEUTRAL);
        // Dismissing the success alert finishes the reset screen.
        assertTrue(r.isFinishing());
    }

    @Test
    public void resetPasswordShowsTheServersReasonOrAnInvalidAddress() throws Exception {
        // The screen is launched directly with an address that has no account, so the error shown
        // is the server's own text.
        Intent i = new Intent().putExtra(ResetPasswordActivity.EXTRA_EMAIL, email("nobody"));
        ResetPasswordActivity r = Host.launch(ResetPasswordActivity.class, i);
        right(r).performClick();
        AlertDialog error = alert("Error");
        assertEquals("No account uses that e-mail address.", message(error));
        click(error, AlertDialog.BUTTON_NEUTRAL);
        // An address without an @ is rejected with a different message, and the screen stays open.
        type(r, R.id.email_address, "nobody at mail");
        right(r).performClick();
        assertEquals("The e-mail you entered is invalid.", message(alert("Error")));
        assertFalse(r.isFinishing());
    }
}
