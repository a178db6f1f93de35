/*
 * Helpers that let the account tests act on a screen as a user would: typing into a field,
 * pressing the header's right button, and waiting for, reading and tapping the latest alert dialog
 * through Robolectric's shadows. The methods keep no state of their own, and alert polls through
 * Host.waitFor before it returns.
 */
package com.gardelix.android.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.NavigationHeaderBar;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a user does and sees on the account screens. */
final class Screens {
    private Screens() {}

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The header's right button (Join, Next, Email). */
    static Button right(Activity a) {
        return ((NavigationHeaderBar) a.findViewById(R.id.header)).getRightButton();
    }

    /** Waits for the alert titled {@code title} to show; returns it, or null. */
    static AlertDialog alert(String title) throws InterruptedException {
        // The result of the wait is ignored and showing is asked again, so a timeout yields null
        // rather than an exception, and callers assert on that null.
        Host.waitFor(() -> showing(title) != null, 20000);
        return showing(title);
    }

    private static AlertDialog showing(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only the most recent dialog is checked, so an older alert with the same title that is
        // still showing behind a newer one is never found.
        return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
    }

    /** Taps a dialog button; its handler runs on the main looper. */
    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        Host.idle();
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }
}
