/*
 * Signs in with a first name and birthday already stored on the server and opens Edit Profile from
 * the user tab's menu. It checks that the details list shows the pin, name and birthday, and that
 * the friends-count privacy box starts checked. It then edits the name through its text dialog,
 * the birthday through a date picker and the privacy row with a tap. Finally it checks both the
 * screen and the server's stored account.
 */
package com.gardelix.android.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.MainActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class EditProfileTest extends AppTest {
    @Test
    public void fieldsBirthdayAndFriendsPrivacyAreReadAndSaved() throws Exception {
        String me = email("me");
        String myPin = account(me);
        servers.setProfile(myPin, "firstname", "Ann");
        servers.setProfile(myPin, "bday", "1985-03-07");
        MainActivity main = signIn(me);
        main.getTabHost().getTabWidget().getChildAt(MainActivity.TAB_USER).performClick();
        shadowOf((Activity) main).clickMenuItem(R.id.menu_editprofile);
        Activity edit = Host.launchNext(main);
        ListView details = edit.findViewById(R.id.profile_details), privacy = edit.findViewById(R.id.privacy_options);
        // The server stores the birthday as 1985-03-07 and the row must show it as "March 07,
        // 1985"; the list fills only after a server round trip, hence the wait.
        assertTrue(Host.waitFor(() -> Ui.row(details, R.id.summary, myPin) != null && Ui.row(details, R.id.summary, "Ann") != null
                && Ui.row(details, R.id.summary, "March 07, 1985") != null && checkbox(privacy).isChecked(), 15000));

        Ui.tap(details, Ui.row(details, R.id.title, "First Name"));
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Anna & 'Jo'");
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        Ui.tap(details, Ui.row(details, R.id.title, "Birthday"));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 11 is December: the screen must read "December 24,
        // 1990" and the server "1990-12-24".
        date.updateDate(1990, 11, 24);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.tap(privacy, Ui.row(privacy, R.id.title, "Show friends count"));

        assertTrue(Host.waitFor(() -> Ui.row(details, R.id.summary, "Anna & 'Jo'") != null && Ui.row(details, R.id.summary, "December 24, 1990") != null
                && !checkbox(privacy).isChecked(), 15000));
        // Server accounts are read under the servers lock, as every account access in these tests
        // is.
        synchronized (servers) {
            assertEquals("Anna & 'Jo'", servers.account(myPin).profile.get("firstname"));
            assertEquals("1990-12-24", servers.account(myPin).profile.get("bday"));
            assertFalse(servers.account(myPin).friendsPublic);
        }
    }

    /**
     * Looks the row up on each call rather than keeping it, so each check reads the checkbox in
     * the row currently laid out.
     */
    private static CheckBox checkbox(ListView privacy) {
        View row = Ui.row(privacy, R.id.title, "Show friends count");
        return row.findViewById(R.id.checkbox);
    }
}
