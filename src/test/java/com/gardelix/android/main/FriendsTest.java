/*
 * Drives the main screen's contact list against accounts set up on the server. A friend's nick,
 * photo and shared status must appear together on one row. The row's presence level must follow
 * the friend's live connection, a search intent must narrow the list, and tearing down a main
 * screen must end its list's thread. A Peer signs the friend in, so presence changes come from a
 * real client.
 */
package com.gardelix.android.main;

import static org.junit.Assert.*;

import android.app.ActivityThread;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.ui.ContactListView;
import com.gardelix.android.ui.MainActivity;
import java.util.Set;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FriendsTest extends AppTest {
    @Test
    public void rosterFillsTheListWithNamesPhotosPresenceAndStatus() throws Exception {
        String me = email("me"), friend = email("bo");
        String myPin = account(me), pin = account(friend);
        String url = servers.setPhoto(pin, Ui.jpeg());
        servers.setProfile(pin, "nick", "Bo");
        servers.makeContacts(myPin, pin);
        servers.setSharedStatus(pin, "At the beach");
        // Bo signs in before the app does, so the first row state the test waits for is already
        // online.
        Peer bo = new Peer(friend);
        MainActivity main = signIn(me);
        ContactListView list = main.findViewById(R.id.contactlist);
        // The row must show level 500 while Bo is online, 300 after the away presence and 100
        // after Bo disconnects; the cache check proves the photo was downloaded, not just
        // referenced.
        assertTrue("online with status and photo", Ui.waitRow(list, "Bo", row -> "At the beach".equals(Ui.text(row, R.id.contactlistmsgperso))
                && Ui.level(row) == 500 && url.equals(photoUrl(row)) && LiveProfile.getApplication().getBitmapCache().get(url) != null));
        bo.presence(Presence.Mode.away);
        assertTrue("away", Ui.waitRow(list, "Bo", row -> Ui.level(row) == 300));
        bo.conn.disconnect();
        assertTrue("offline", Ui.waitRow(list, "Bo", row -> Ui.level(row) == 100));
    }

    /**
     * Returns the photo tag cut at the ":uphoto:" marker: a tag "abc:uphoto:7" gives "abc", and a
     * row without a tag gives null.
     */
    static String photoUrl(View row) {
        Object tag = row.findViewById(R.id.contactlistphoto).getTag();
        return tag == null ? null : tag.toString().replaceFirst(":uphoto:.*", "");
    }

    @Test
    public void searchFiltersFriendsByName() throws Exception {
        String me = email("me");
        String myPin = account(me);
        for (String nick : new String[] {"Bob Smith", "Rosa", "Bobby"}) {
            String pin = account(email("f"));
            servers.setProfile(pin, "nick", nick);
            servers.makeContacts(myPin, pin);
        }
        MainActivity main = signIn(me);
        ContactListView list = main.findViewById(R.id.contactlist);
        // Waiting for Rosa first makes sure the list is filled, so her later absence comes from
        // the filter rather than from slow loading.
        assertTrue(Ui.waitRow(list, "Rosa", row -> true));
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()
                .callActivityOnNewIntent(main, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bob"));
        assertTrue(Host.waitFor(() -> Ui.row(list, R.id.contactlistpseudo, "Rosa") == null, 15000));
        // The lower-case query "bob" must keep both "Bob Smith" and "Bobby", so the filter has to
        // ignore case.
        assertNotNull(Ui.row(list, R.id.contactlistpseudo, "Bob Smith"));
        assertNotNull(Ui.row(list, R.id.contactlistpseudo, "Bobby"));
    }

    @Test
    public void closingTheMainScreenEndsTheThreadOfItsList() throws Exception {
        String me = email("me");
        account(me);
        signIn(me);
        // Threads alive before the extra main screen is built, handed to listThreadsEnd as its
        // baseline.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A second MainActivity runs its whole lifecycle through destroy, so its list's thread is
        // started and must then stop.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertTrue(listThreadsEnd(before));
    }
}
