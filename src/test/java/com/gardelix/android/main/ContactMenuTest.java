package com.gardelix.android.main;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.database.Cursor;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.database.LiveProfileDBHelper;
import com.gardelix.android.ui.ContactListView;
import com.gardelix.android.ui.MainActivity;
import org.junit.Test;

public class ContactMenuTest extends AppTest {
    @Test
    public void removeTakesTheContactOffBothRosters() throws Exception {
        String me = email("me"), friend = email("cy");
        String myPin = account(me), pin = account(friend);
        servers.setProfile(pin, "nick", "Cy");
        servers.makeContacts(myPin, pin);
        ContactListView list = friends(me, "Cy");
        Ui.contextItem(list, Ui.row(list, R.id.contactlistpseudo, "Cy"), R.id.contactlist_context_menu_remove);
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> Ui.row(list, R.id.contactlistpseudo, "Cy") == null, 15000));
        synchronized (servers) {
            assertFalse(servers.account(myPin).roster.containsKey(pin));
            assertFalse(servers.account(pin).roster.containsKey(myPin));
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
        Peer diPeer = new Peer(di), edPeer = new Peer(ed);
        ContactListView list = friends(me, "Di");
        assertTrue(Ui.waitRow(list, "Ed", row -> Ui.level(row) == 500));
        Ui.contextItem(list, Ui.row(list, R.id.contactlistpseudo, "Di"), R.id.contactlist_context_menu_block);
        String to = myPin.toLowerCase() + "@messenger.example";
        servers.send(diPin, "<message id='spam1' to='" + to + "' type='chat'><body>Buy now</body></message>");
        servers.setSharedStatus(diPin, "Still here?");
        servers.setSharedStatus(edPin, "Free tonight");
        assertTrue(Ui.waitRow(list, "Ed", row -> "Free tonight".equals(Ui.text(row, R.id.contactlistmsgperso))));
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
