/*
 * Covers the Add Friends screens reached from the main menu. open picks a category row and returns
 * the screen that row starts. The search helpers type a term and press search on that screen, then
 * return it, so results can be read and further searches run in place. The tests add a friend
 * found by pin and find and add a Facebook friend on two visits. They also search by phone number,
 * by an email in another case, and for an address with no account.
 */
package com.gardelix.android.onboard;

import com.gardelix.android.AppTest;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.MainActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AddFriendTest extends AppTest {
    /** Opens the main screen's Add Friends and taps the row at {@code position}. */
    static Activity open(MainActivity main, int position) throws Exception {
        // Both screens are launched in turn: the menu item starts Add Friends, and its category
        // row starts the input screen that is returned.
        shadowOf((Activity) main).clickMenuItem(R.id.menu_addfriend);
        Activity add = Host.launchNext(main);
        ListView rows = add.findViewById(R.id.categorylist);
        rows.performItemClick(null, position, position);
        return Host.launchNext(add);
    }

    /** Opens Add Friend and searches for {@code term}. */
    private Activity search(MainActivity main, String term) throws Exception {
        // Category 0 is the one the search tests use; the Facebook test opens category 2.
        return search(open(main, 0), term);
    }

    private static Activity search(Activity input, String term) {
        ((EditText) input.findViewById(R.id.addFriendInputEditText)).setText(term);
        input.findViewById(R.id.addFriendSearchButton).performClick();
        return input;
    }

    @Test
    public void addFriendByPinSendsRosterAddAndSubscription() throws Exception {
        String me = email("me"), friend = email("bo");
        String myPin = account(me), pin = account(friend);
        servers.setProfile(pin, "nick", "Bo");
        Activity input = search(signIn(me), pin);
        ExpandableListView results = input.findViewById(R.id.addFriendResultsListView);
        // Results sit in an expandable list; Lists.button finds the action button on the row named
        // Bo.
        assertTrue(Host.waitFor(() -> Lists.button(results, "Bo") != null, 15000));
        // collectors() falling to 0 is taken as the find request having ended, and it must end
        // before the add is tried.
        assertTrue("find request ended", Host.waitFor(() -> collectors() == 0, 10000));
        Button add = Lists.button(results, "Bo");
        assertEquals("ADD", add.getText().toString());
        add.performClick();
        // The toast is checked right after the click, without waiting, so it has to be shown
        // synchronously.
        assertEquals(input.getString(R.string.AddCContactAdded), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.waitFor(() -> {
            synchronized (servers) {
                // Adding must put my pin among Bo's pending requests and Bo in my roster, both on
                // the server.
                return servers.account(pin).pending.contains(myPin) && servers.account(myPin).roster.containsKey(pin);
            }
        }, 10000));
    }

    @Test
    public void facebookFriendsAreFoundAndAdded() throws Exception {
        String me = email("me"), friend = email("fb");
        String myPin = account(me), pin = account(friend);
        servers.setProfile(pin, "nick", "Fay");
        // Facebook ids are "f" plus the pin, tying each account to a Facebook user; the two users
        // are made Facebook friends and only mine is signed in.
        servers.setProfile(pin, "facebook", "f" + pin);
        servers.addFacebookUser("f" + myPin, "Me");
        servers.addFacebookUser("f" + pin, "Fay");
        servers.addFacebookFriends("f" + myPin, "f" + pin);
        servers.signInFacebook("f" + myPin);
        MainActivity main = signIn(me);
        int[] toasts = {R.string.AddCContactAdded, R.string.AddCContactAlready};
        // The first pass must toast Added and the second Already, since Fay is then a contact.
        for (int toast : toasts) { // the second visit uses the saved token
            Activity input = open(main, 2);
            ExpandableListView results = input.findViewById(R.id.addFriendResultsListView);
            assertTrue(Host.waitFor(() -> Lists.button(results, "Fay") != null, 15000));
            Lists.button(results, "Fay").performClick();
            assertEquals(input.getString(toast), ShadowToast.getTextOfLatestToast());
            // The input screen is closed so the next pass opens a fresh one from the menu.
            input.finish();
        }
        assertTrue(Host.waitFor(() -> {
            synchronized (servers) {
                // After the visits, my own profile's facebook field must hold my Facebook id, "f"
                // plus my pin.
                return ("f" + myPin).equals(servers.account(myPin).profile.get("facebook"));
            }
        }, 10000));
    }

    @Test
    public void searchTermIsAPhoneNumberOrAnEmailAddress() throws Exception {
        String me = email("me"), bo = email("bo"), cy = email("cy");
        account(me);
        servers.setProfile(account(bo), "nick", "Bo");
        // Bo's pin is read from the account found by email, then given the mobile number
        // 5550101234.
        servers.setProfile(servers.account(bo).pin, "mobile", "5550101234");
        servers.setProfile(account(cy), "nick", "Cy");
        // "(555) 010-1234" reduced to digits is 5550101234, so the search must ignore brackets,
        // spaces and dashes to find Bo.
        Activity input = search(signIn(me), "(555) 010-1234");
        ExpandableListView results = input.findViewById(R.id.addFriendResultsListView);
        assertTrue(Host.waitFor(() -> Lists.button(results, "Bo") != null, 15000));
        // The same input screen is reused; Cy's address in upper case must still find Cy, so email
        // matching ignores case.
        search(input, cy.toUpperCase());
        assertTrue(Host.waitFor(() -> Lists.button(results, "Cy") != null, 15000));
        // An address with no account must yield the not-found toast.
        search(input, email("nobody"));
        assertTrue(Host.waitFor(() -> "No friends were found.".equals(ShadowToast.getTextOfLatestToast()), 15000));
    }
}
