/*
 * Two users send friend requests to the signed-in user. The app must raise one notification for
 * each and show a "Requests (2)" group in the contact list. The group is expanded, one request is
 * accepted and one refused through the request screen. Afterwards the list and the server's
 * rosters must show a mutual friendship with Al and no entry for Bea, and the notifications must
 * be gone.
 */
package com.gardelix.android.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.ContactListView;
import com.gardelix.android.ui.MainActivity;
import org.junit.Test;

public class SubscriptionTest extends AppTest {
    @Test
    public void requestsAreNotifiedListedAndAnsweredOnBothRosters() throws Exception {
        String me = email("me"), al = email("al"), bea = email("bea");
        String myPin = account(me), alPin = account(al), beaPin = account(bea);
        servers.setProfile(alPin, "nick", "Al");
        servers.setProfile(beaPin, "nick", "Bea");
        MainActivity main = signIn(me);
        ContactListView list = main.findViewById(R.id.contactlist);
        for (String pin : new String[] {alPin, beaPin}) {
            servers.send(pin, "<presence to='" + myPin.toLowerCase() + "@messenger.example' type='subscribe'/>");
        }
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 makes Ui.row compare the row view's own text, which is how the group header is
        // found.
        assertTrue(Host.waitFor(() -> shadowOf(nm).size() == 2 && Ui.row(list, 0, "Requests (2)") != null, 15000));
        Ui.tap(list, Ui.row(list, 0, "Requests (2)"));
        // Waiting on Bea's row shows the group has expanded and each request row carries its
        // request message.
        assertTrue(Ui.waitRow(list, "Bea", row -> Ui.text(row, R.id.contactlistmsgperso).equals("Bea would like to add you as a friend.")));
        answer(main, list, "Al", R.id.SubscriptionAccept);
        answer(main, list, "Bea", R.id.SubscriptionRefuse);
        // Once accepted, Al becomes an ordinary contact; Al has no client signed in, so the row
        // reads Offline.
        assertTrue(Ui.waitRow(list, "Al", row -> Ui.text(row, R.id.contactlistmsgperso).equals("Offline")));
        assertTrue(Host.waitFor(() -> Ui.row(list, R.id.contactlistpseudo, "Bea") == null && shadowOf(nm).size() == 0, 15000));
        synchronized (servers) {
            // "both" on each side means a mutual subscription; the refused request must leave
            // neither roster with an entry.
            assertEquals("both", servers.account(alPin).roster.get(myPin));
            assertEquals("both", servers.account(myPin).roster.get(alPin));
            assertFalse(servers.account(beaPin).roster.containsKey(myPin));
            assertFalse(servers.account(myPin).roster.containsKey(beaPin));
        }
    }

    /** Taps the request's row and answers it on the screen that opens. */
    private static void answer(MainActivity main, ContactListView list, String name, int button) throws Exception {
        // Request rows are found by nick; the answer screen must already be finishing right after
        // either button, checked without a wait.
        Ui.tap(list, Ui.row(list, R.id.contactlistpseudo, name));
        android.app.Activity s = Host.launchNext(main);
        s.findViewById(button).performClick();
        assertTrue(s.isFinishing());
    }
}
