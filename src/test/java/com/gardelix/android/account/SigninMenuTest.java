/*
 * Drives the sign-in screen's options menu. The debug item opens a screen that runs one connection
 * check per status view and then mails the results. The about item shows a version dialog whose
 * neutral button opens the terms page.
 */
package com.gardelix.android.account;

import static com.gardelix.android.account.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.DebugActivity;
import com.gardelix.android.ui.SigninActivity;
import org.junit.Test;

public class SigninMenuTest extends AppTest {
    /**
     * These are the status views the debug screen fills, listed in the order the report prints
     * them; each must start with OK before the report is sent.
     */
    private static final int[] CHECKS = { R.id.connection, R.id.slbconnection, R.id.chatconnection, R.id.webconnection, R.id.websecureconnection };

    @Test
    public void debugRunsEachCheckAgainstTheServersAndEmailsTheReport() throws Exception {
        SigninActivity a = Host.launch(SigninActivity.class, new Intent());
        shadowOf(a).clickMenuItem(R.id.menu_debug);
        DebugActivity d = (DebugActivity) Host.launchNext(a);
        // Every view is read on each pass, so the wait ends only once all five checks have
        // finished with OK.
        assertTrue(Host.waitFor(() -> {
            for (int id : CHECKS) {
                if (!((TextView) d.findViewById(id)).getText().toString().startsWith("OK")) return false;
            }
            return true;
        }, 20000));
        right(d).performClick();
        // The started intent carries the mail intent as its EXTRA_INTENT extra, so the send intent
        // is read out of it.
        Intent send = nextStarted(d).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] { "support@chatplace.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String report = send.getStringExtra(Intent.EXTRA_TEXT);
        // Lines are joined with CRLF and each timing is matched only as digits, so the order and
        // labels of the report are fixed while the durations may vary.
        assertTrue(report, report.matches("Google: OK 200 \\(\\d+ms\\)\r\nSLB: OK \\(\\d+ms\\)\r\nChat: OK \\(\\d+ms\\)\r\n"
                + "Web: OK 200 \\(\\d+ms\\)\r\nWeb \\(Secure\\): OK 200 \\(\\d+ms\\)"));
    }

    @Test
    public void aboutShowsTheVersionAndLinksTheTerms() throws Exception {
        SigninActivity a = Host.launch(SigninActivity.class, new Intent());
        shadowOf(a).clickMenuItem(R.id.login_menu_about);
        AlertDialog about = alert("About LiveProfile");
        assertTrue(((TextView) shadowOf(about).getView()).getText().toString().startsWith("Version 1.0"));
        click(about, AlertDialog.BUTTON_NEUTRAL);
        Intent terms = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://www.app.example/terms", terms.getDataString());
    }
}
