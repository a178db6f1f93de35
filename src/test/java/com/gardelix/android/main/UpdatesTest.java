/*
 * Seeds a contact's shared status with its date moved into the past, then opens the Updates tab.
 * The feed row must show the contact's nick, status text and age. Tapping the row must open the
 * contact's profile in ChatActivity with the VIEW_PROFILE action, showing the nick once it loads.
 */
package com.gardelix.android.main;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.ChatActivity;
import com.gardelix.android.ui.MainActivity;
import org.junit.Test;

public class UpdatesTest extends AppTest {
    @Test
    public void feedShowsContactsStatusWithAgeAndOpensTheProfile() throws Exception {
        String me = email("me"), gus = email("gus");
        String myPin = account(me), pin = account(gus);
        servers.setProfile(pin, "nick", "Gus");
        servers.makeContacts(myPin, pin);
        servers.setSharedStatus(pin, "Reading a book");
        synchronized (servers) {
            // Moves the status date back by 300, which the row is expected to show as "5 minutes
            // ago"; done under the servers lock like every other account access here.
            servers.account(pin).statusDate -= 300;
        }
        MainActivity main = signIn(me);
        main.getTabHost().getTabWidget().getChildAt(MainActivity.TAB_UPDATES).performClick();
        ListView list = main.findViewById(R.id.updateslist);
        assertTrue(Host.waitFor(() -> Ui.row(list, R.id.updatesview_nickname, "Gus") != null, 15000));
        // Fetched again after the wait, since the row found inside the lambda is not kept.
        View row = Ui.row(list, R.id.updatesview_nickname, "Gus");
        assertEquals("Reading a book", Ui.text(row, R.id.updatesview_status_message));
        assertEquals("5 minutes ago", Ui.text(row, R.id.updatesview_when));
        Ui.tap(list, row);
        Activity profile = Host.launchNext(main);
        assertTrue(profile instanceof ChatActivity);
        assertEquals("com.gardelix.android.VIEW_PROFILE", profile.getIntent().getAction());
        assertTrue(Host.waitFor(() -> "Gus".equals(Ui.text(profile.findViewById(R.id.profile), R.id.contactview_displayname)), 15000));
    }
}
