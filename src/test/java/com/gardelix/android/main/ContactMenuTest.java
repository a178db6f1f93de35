/*
 * Exercises the contact context menu on the Friends tab. While online, remove must drop the
 * contact from both rosters on servers. Once the main screen is told its service binding is lost,
 * remove must refuse with an offline toast and leave the roster alone. Block must hide the blocked
 * contact's later message and status, while another contact's status update still comes through
 * and shows that processing has caught up.
 */
package com.gardelix.android.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.database.Cursor;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.app.ServiceTabActivity;
import com.gardelix.android.database.LiveProfileDBHelper;
import com.gardelix.android.service.LiveProfileService;
import com.gardelix.android.ui.ContactListView;
import com.gardelix.android.ui.MainActivity;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ContactMenuTest extends AppTest {
    @Test
    public void removeTakesTheContactOffBothRostersAndSaysWhenItCannot() throws Exception {
        String me = email("me"), friend = email("cy"), other = email("dee");
        String myPin = account(me), pin = account(friend), otherPin = account(other);
        servers.setProfile(pin, "nick", "Cy");
        servers.setProfile(otherPin, "nick", "Dee");
        servers.makeContacts(myPin, pin);
        servers.makeContacts(myPin, otherPin);
        ContactListView list = friends(me, "Cy");
        Ui.contextItem(list, Ui.row(list, R.id.contactlistpseudo, "Cy"), R.id.contactlist_context_menu_remove);
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Removal finishes in the background; the row disappearing is the signal to check both
        // rosters.
        assertTrue(Host.waitFor(() -> Ui.row(list, R.id.contactlistpseudo, "Cy") == null, 15000));
        synchronized (servers) {
            assertFalse(servers.account(myPin).roster.containsKey(pin));
            assertFalse(servers.account(pin).roster.containsKey(myPin));
        }
        // The service's process ends: the system tells the main screen that its binding is lost.
        for (ServiceConnection c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            // Only connections created by ServiceTabActivity or its inner classes, matched by
            // class-name prefix, are told the binding is lost.
            if (c.getClass().getName().startsWith(ServiceTabActivity.class.getName())) c.onServiceDisconnected(LiveProfileService.SERVICE_COMPONENT);
        }
        Ui.contextItem(list, Ui.row(list, R.id.contactlistpseudo, "Dee"), R.id.contactlist_context_menu_remove);
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // With the binding gone the removal is refused on the device, so Dee stays on the server's
        // roster.
        assertEquals("Unable to remove Dee while offline.", ShadowToast.getTextOfLatestToast());
        synchronized (servers) {
            assertTrue(servers.account(myPin).roster.containsKey(otherPin));
        }
    }

    @Test
    public void blockStopsTheContactsMessagesAndPresence() throws Exception {
        String me = email("me"), di = email("di"), ed = email("ed");
        String myPin = account(me), diPin = account(di), edPin = account(ed);
        servers.setProfile(diPin, "nick", "Di");
        servers.setProfile(edPin, "nick", "Ed");
        servers.makeContacts(myPin, diPin);
        servers.makeContacts(myPin, edPin);
        // Peer objects are built for both contacts before sign-in, and their connections are
        // closed at the end of the test.
        Peer diPeer = new Peer(di), edPeer = new Peer(ed);
        ContactListView list = friends(me, "Di");
        // Waiting for Ed's row to show level 500 makes sure contact presence has arrived before Di
        // is blocked.
        assertTrue(Ui.waitRow(list, "Ed", row -> Ui.level(row) == 500));
        Ui.contextItem(list, Ui.row(list, R.id.contactlistpseudo, "Di"), R.id.contactlist_context_menu_block);
        String to = myPin.toLowerCase() + "@messenger.example";
        servers.send(diPin, "<message id='spam1' to='" + to + "' type='chat'><body>Buy now</body></message>");
        servers.setSharedStatus(diPin, "Still here?");
        servers.setSharedStatus(edPin, "Free tonight");
        // Ed's status is set after Di's message and status, so waiting for it gives Di's stanzas
        // time to be handled first.
        assertTrue(Ui.waitRow(list, "Ed", row -> "Free tonight".equals(Ui.text(row, R.id.contactlistmsgperso))));
        // Di's row keeps "Available" instead of showing "Still here?", and no message row with
        // Di's packet id was stored.
        assertEquals("Available", Ui.text(Ui.row(list, R.id.contactlistpseudo, "Di"), R.id.contactlistmsgperso));
        try (Cursor c = LiveProfileDBHelper.getInstance(LiveProfile.getApplication()).getReadableDatabase()
                .rawQuery("SELECT _id FROM message WHERE packet_id='spam1'", null)) {
            assertEquals(0, c.getCount());
        }
        diPeer.conn.disconnect();
        edPeer.conn.disconnect();
    }

    /** Signs in and waits for the Friends tab to list {@code name}. */
    private ContactListView friends(String email, String name) throws Exception {
        MainActivity main = signIn(email);
        ContactListView list = main.findViewById(R.id.contactlist);
        assertTrue(Ui.waitRow(list, name, row -> true));
        return list;
    }
}
