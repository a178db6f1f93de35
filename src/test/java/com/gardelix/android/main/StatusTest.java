/*
 * Checks the status screen end to end. The first test picks an availability and a message; a Peer
 * signed in as a contact must receive both in one presence stanza, while the server stores the
 * message and the header icon changes. A second visit that changes only the availability must
 * leave the stored message alone. The second test turns on Facebook and Twitter posting with
 * spoiled saved tokens and completes the Twitter sign-in the screen asks for. Both services must
 * get the post, and both choices must stay checked on the next visit.
 */
package com.gardelix.android.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.ui.MainActivity;
import com.gardelix.android.ui.StatusActivity;
import com.gardelix.android.ui.TwitterLoginActivity;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class StatusTest extends AppTest {
    @Test
    public void availabilityAndMessageReachContacts() throws Exception {
        String me = email("me"), ivy = email("ivy");
        String myPin = account(me), pin = account(ivy);
        servers.makeContacts(myPin, pin);
        // The contact signs in before the status change, so the presence is pushed to a live
        // client that records it.
        Peer peer = new Peer(ivy);
        MainActivity main = signIn(me);
        main.findViewById(R.id.header_status).performClick();
        Activity status = Host.launchNext(main);
        ((EditText) status.findViewById(R.id.ChangeStatusMessage)).setText("Out for lunch");
        status.findViewById(R.id.availability).performClick();
        // The test expects item 2 of the availability list to be sent as away, and item 1 in the
        // second visit as dnd.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        save(status);
        // Both texts must be in the same stanza, so show and status are sent together.
        assertTrue(Host.waitFor(() -> peer.got("<show>away</show>", "<status>Out for lunch</status>"), 15000));
        synchronized (servers) {
            assertEquals("Out for lunch", servers.account(myPin).status);
        }
        // Level 300 on the header icon matches the level contact rows show for away.
        assertTrue(Host.waitFor(() -> ((TextView) main.findViewById(R.id.header_status)).getCompoundDrawables()[0].getLevel() == 300, 15000));
        // Only the availability changes: the message, shown as the box's hint, stays.
        main.findViewById(R.id.header_status).performClick();
        Activity again = Host.launchNext(main);
        again.findViewById(R.id.availability).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        save(again);
        assertTrue(Host.waitFor(() -> peer.got("<show>dnd</show>"), 15000));
        synchronized (servers) {
            assertEquals("Out for lunch", servers.account(myPin).status);
        }
        // Closes the contact's connection so it does not outlive the test.
        peer.conn.disconnect();
    }

    @Test
    public void postsToFacebookAndTwitterAfterSigningInAgainAndKeepsTheChoice() throws Exception {
        String me = email("me");
        account(me);
        servers.addFacebookUser("4001", "Me On Facebook");
        servers.signInFacebook("4001");
        servers.addTwitterAccount("metweets", "twpass", "MeTweets");
        MainActivity main = signIn(me);
        LiveProfile app = LiveProfile.getApplication();
        // All three saved tokens now read "expired"; the test then expects the screen to ask for a
        // Twitter sign-in before posting completes.
        app.setFacebookToken("expired");
        app.setTwitterToken("expired");
        app.setTwitterTokenSecret("expired");
        Activity status = Host.launch(StatusActivity.class, null);
        status.findViewById(R.id.facebook_item).performClick();
        status.findViewById(R.id.twitter_item).performClick();
        ((EditText) status.findViewById(R.id.ChangeStatusMessage)).setText("Hello from the park");
        save(status);
        // A one-element array, so the waiting lambda can store the intent it found for use after
        // the wait.
        Intent[] asked = new Intent[1];
        assertTrue("Twitter sign-in asked", Host.waitFor(() -> (asked[0] = forResult(status, StatusActivity.ACTIVITY_TWITTER)) != null, 15000));
        // Robolectric only records started intents, so the login screen is launched by hand with
        // the intent the status screen asked for.
        Activity login = Host.launch(TwitterLoginActivity.class, asked[0]);
        ((TextView) login.findViewById(R.id.username)).setText("metweets");
        ((TextView) login.findViewById(R.id.password)).setText("twpass");
        login.findViewById(R.id.rightButton).performClick();
        assertTrue(Host.waitFor(login::isFinishing, 15000));
        // Hands the login screen's result code back as the result of the status screen's own
        // request, the step the status screen waits on before it can finish.
        shadowOf(status).receiveResult(asked[0], shadowOf(login).getResultCode(), null);
        assertTrue(Host.waitFor(status::isFinishing, 15000));
        synchronized (servers) {
            assertTrue(servers.facebookPosts.contains(Map.of("user", "4001", "message", "Hello from the park")));
            assertTrue(servers.tweets.contains(Map.of("user", "MeTweets", "status", "Hello from the park")));
        }
        // A fresh status screen must show both boxes checked, so the choice was saved and not just
        // held by the earlier screen.
        Activity again = Host.launch(StatusActivity.class, null);
        assertTrue(((CheckBox) again.findViewById(R.id.post_to_facebook)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.post_to_twitter)).isChecked());
    }

    /** The intent the activity started for {@code code}, or null. */
    private static Intent forResult(Activity a, int code) {
        // Takes started-for-result intents in order and returns the first with the matching
        // request code; any skipped on the way are consumed and not seen again.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (r.requestCode == code) return r.intent;
        }
        return null;
    }

    /** Waits until the screen has its service, then taps Save. */
    private static void save(Activity status) throws InterruptedException {
        TextView save = status.findViewById(R.id.rightButton);
        // Save only does its work once enabled, so the click waits for that first.
        assertTrue(Host.waitFor(() -> save.isEnabled(), 15000));
        save.performClick();
    }
}
