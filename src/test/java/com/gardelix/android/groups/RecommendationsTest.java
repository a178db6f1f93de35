/*
 * Checks the recommendations screen in two cases: once signed in with a friend of a friend set up
 * on servers, and once with the service running but not connected. In the first case the list
 * holds exactly the contact reached through the friend, as a Contact with a lower-cased pin and
 * nickname. In the second case the request_timeout toast appears right after launch and the list
 * stays empty.
 */
package com.gardelix.android.groups;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.database.Contact;
import com.gardelix.android.ui.UserRecommendationsActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RecommendationsTest extends AppTest {
    @Test
    public void friendsOfFriendsAreListed() throws Exception {
        String me = email("ra"), friend = email("rb"), theirs = email("rc");
        String pin = account(me), friendPin = account(friend), theirPin = account(theirs);
        servers.setProfile(theirPin, "nick", "Cyd");
        servers.makeContacts(pin, friendPin);
        // Cyd is linked only to the friend, not to this account, so Cyd is the single
        // recommendation.
        servers.makeContacts(friendPin, theirPin);
        signIn(me);
        UserRecommendationsActivity a = Host.launch(UserRecommendationsActivity.class, new Intent());
        ListView list = (ListView) a.findViewById(R.id.listview);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1, 15000));
        assertEquals(theirPin.toLowerCase(), ((Contact) list.getAdapter().getItem(0)).getPin());
        assertEquals("Cyd", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.contactlistpseudo)).getText());
    }

    @Test
    public void offlineTheRequestTimesOutAtOnce() throws Exception {
        // There is no sign-in in this test; it only waits for the service to exist and confirms it
        // has no connection.
        assertTrue(Host.waitFor(() -> LiveProfile.getApplication().getService() != null, 15000));
        assertFalse(LiveProfile.getApplication().getService().getConnection().isConnected());
        UserRecommendationsActivity a = Host.launch(UserRecommendationsActivity.class, new Intent());
        // The toast is checked right after launch without any wait, so the request must fail
        // before launch returns.
        assertEquals(a.getString(R.string.request_timeout), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) a.findViewById(R.id.listview)).getAdapter().getCount());
    }
}
