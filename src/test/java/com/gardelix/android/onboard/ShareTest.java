/*
 * Exercises sharing the user's PIN to Facebook and Twitter from Invite Friends, and the Twitter
 * sign-in screen on its own. Each test creates an account, registers a social user named after its
 * PIN on the servers, and drives the screens with the header's right button. It then counts what
 * the servers recorded for that social user. invite opens the category list, picks a row by
 * position and returns the screen launched next. count filters a recorded list while holding the
 * servers lock, as the other server-state reads do.
 */
package com.gardelix.android.onboard;

import com.gardelix.android.AppTest;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.ui.MainActivity;
import com.gardelix.android.ui.NavigationHeaderBar;
import com.gardelix.android.ui.TwitterLoginActivity;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ShareTest extends AppTest {
    /** Opens Invite Friends from the user panel and taps the row at {@code position}. */
    private static Activity invite(MainActivity main, int position) throws Exception {
        main.findViewById(R.id.action_invite).performClick();
        Activity invite = Host.launchNext(main);
        ((ListView) invite.findViewById(R.id.categorylist)).performItemClick(null, position, position);
        return Host.launchNext(invite);
    }

    private static void tap(Activity a) {
        ((NavigationHeaderBar) a.findViewById(R.id.header)).getRightButton().performClick();
    }

    /** How many of the list's entries by {@code user} have {@code text} in {@code key}. */
    private int count(List<Map<String, String>> list, String user, String key, String text) {
        synchronized (servers) {
            // For example, with user "t123" and text "my PIN is 123", a tweet by t123 whose status
            // ends with that text counts once. Entries by other users never count.
            return (int) list.stream().filter(m -> user.equals(m.get("user")) && m.get(key).contains(text)).count();
        }
    }

    @Test
    public void shareOnFacebookPostsThePin() throws Exception {
        String me = email("me");
        String pin = account(me);
        // The Facebook id is "f" plus the PIN, so it is unique to this account. Signing it in on
        // the servers lets the share screen obtain a token by itself.
        servers.addFacebookUser("f" + pin, "Me");
        servers.signInFacebook("f" + pin);
        Activity share = invite(signIn(me), 0);
        // Waits for the token so that the tap runs with the user signed in to Facebook.
        assertTrue(Host.waitFor(() -> LiveProfile.getApplication().getFacebookToken() != null, 10000));
        tap(share);
        assertTrue(Host.waitFor(share::isFinishing, 10000));
        // Exactly one post shows that the tap posted once and that the message carries the PIN.
        assertEquals(1, count(servers.facebookPosts, "f" + pin, "message", "my PIN is " + pin));
    }

    @Test
    public void linkTwitterFollowsAndPosts() throws Exception {
        String me = email("me");
        String pin = account(me);
        servers.addTwitterAccount("t" + pin, "pw", "t" + pin);
        signIn(me);
        TwitterLoginActivity login = Host.launch(TwitterLoginActivity.class, new Intent());
        ((TextView) login.findViewById(R.id.username)).setText("t" + pin);
        ((TextView) login.findViewById(R.id.password)).setText("wrong");
        // The wrong password must bring up the error alert, matched here by its exact message.
        tap(login);
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "There was a problem signing into Twitter. Please try again."
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
        ((TextView) login.findViewById(R.id.password)).setText("pw");
        login.findViewById(R.id.follow_item).performClick();
        login.findViewById(R.id.post_item).performClick();
        tap(login);
        assertTrue(Host.waitFor(login::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // One follow of examplemessenger and one tweet carrying the PIN, both by this Twitter
        // user.
        assertEquals(1, count(servers.follows, "t" + pin, "follow", "examplemessenger"));
        assertEquals(1, count(servers.tweets, "t" + pin, "status", "my PIN is " + pin));
    }

    @Test
    public void shareOnTwitterSignsInFirstThenTweets() throws Exception {
        String me = email("me");
        String pin = account(me);
        servers.addTwitterAccount("t" + pin, "pw", "t" + pin);
        Activity share = invite(signIn(me), 1);
        // The Twitter share screen first starts a sign-in screen. Its intent is captured and
        // launched by hand.
        Intent signin = shadowOf(share).getNextStartedActivity();
        TwitterLoginActivity login = Host.launch(TwitterLoginActivity.class, signin);
        assertFalse(login.findViewById(R.id.post).isEnabled());
        ((TextView) login.findViewById(R.id.username)).setText("t" + pin);
        ((TextView) login.findViewById(R.id.password)).setText("pw");
        tap(login);
        assertTrue(Host.waitFor(login::isFinishing, 10000));
        // The login's result code is handed back to the share screen by hand, as the system would
        // deliver it.
        shadowOf(share).receiveResult(signin, shadowOf(login).getResultCode(), null);
        Dialog posting = ShadowDialog.getLatestDialog();
        // The share screen must wait for the tap. No posting dialog may be showing yet.
        assertFalse("nothing is posted before Tweet It!", posting != null && posting.isShowing());
        tap(share);
        assertTrue(Host.waitFor(share::isFinishing, 10000));
        assertEquals(1, count(servers.tweets, "t" + pin, "status", "my PIN is " + pin));
        // Linking also saves the Twitter name in the user's profile under "twitter". That save
        // happens later, so the test waits for it.
        assertTrue(Host.waitFor(() -> {
            synchronized (servers) {
                return ("t" + pin).equals(servers.account(pin).profile.get("twitter"));
            }
        }, 10000));
    }
}
