/*
 * Base for the chat tests. It creates accounts on the servers object, makes them friends and signs
 * the device in as me. It also gives helpers that push stanzas from a friend, read the app's
 * database and open a chat from the main screen's lists. Order matters: accounts must run before
 * friend, because friend uses myPin, and signInMe sets main, which tapRow needs.
 */
package com.gardelix.android.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.ExpandableListView;
import android.widget.ListView;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.database.LiveProfileDBHelper;
import com.gardelix.android.ui.ChatActivity;
import com.gardelix.android.ui.ContactListAdapter;
import com.gardelix.android.ui.MainActivity;
import com.gardelix.android.ui.MessageView;

/** Two friends: "me", signed in on the device, and Bo, played through the stand-in. */
public abstract class ChatTest extends AppTest {
    /**
     * me is my e-mail address, myPin is my PIN and pin is Bo's PIN; queries and addresses use the
     * PINs lower-cased.
     */
    protected String me, myPin, pin;
    protected MainActivity main;

    /** Makes me and Bo friends, signs me in and waits for Bo in the contact table. */
    protected void friends() throws Exception {
        accounts();
        signInMe();
    }

    protected void accounts() {
        me = email("me");
        // myPin must be set before friend runs, because friend links each new account to it.
        myPin = account(me);
        pin = friend("Bo");
    }

    /** Another account, my friend; returns its PIN. */
    protected String friend(String nick) {
        String p = account(email(nick.toLowerCase()));
        servers.setProfile(p, "nick", nick);
        servers.makeContacts(myPin, p);
        return p;
    }

    protected void signInMe() throws Exception {
        main = signIn(me);
        // The roster has arrived once Bo's PIN appears in the contact table, so tests that read
        // contacts wait here first.
        assertTrue("roster", Host.waitFor(() -> query("SELECT _id FROM contact WHERE pin=?", pin.toLowerCase()) != null, 15000));
    }

    /** The first column of the first row, or null. */
    protected static String query(String sql, String... args) {
        try (Cursor c = LiveProfileDBHelper.getInstance(LiveProfile.getApplication()).getReadableDatabase().rawQuery(sql, args)) {
            // The method returns null when there are no rows, which callers use to wait for a row
            // to appear. Every column is read as a string, so counts compare with "2" and the
            // like.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A friend's client sends a stanza to me. */
    protected void send(String fromPin, String xml) {
        // Each ME placeholder becomes my lower-cased PIN plus the chat domain before the servers
        // deliver the stanza.
        servers.send(fromPin, xml.replace("ME", myPin.toLowerCase() + "@messenger.example"));
    }

    protected void bo(String xml) {
        send(pin, xml);
    }

    /** Whether the stand-in has routed to Bo a message containing each text. */
    protected boolean routed(String... texts) {
        // The lock on servers is held while messages is read; receipts in ReceiveMessageTest takes
        // the same lock.
        synchronized (servers) {
            for (String m : servers.messages) {
                // A message matches only if it is addressed to Bo and holds every text, so calling
                // routed with no texts is true for any message sent to Bo.
                boolean all = m.contains("to='" + pin.toLowerCase() + "@");
                for (String t : texts) all &= m.contains(t);
                if (all) return true;
            }
            return false;
        }
    }

    /** Taps the first row of the Chats tab (conversation_id), or Bo's row of the Friends tab (contact_id). */
    protected ChatActivity tapRow(boolean chats) throws Exception {
        // A null friend makes row take the first child in the Chats group; otherwise row looks for
        // Bo's PIN.
        String friend = chats ? null : pin;
        main.getTabHost().setCurrentTab(chats ? MainActivity.TAB_CHATS : MainActivity.TAB_FRIENDS);
        ExpandableListView list = main.findViewById(R.id.contactlist);
        ContactListAdapter a = (ContactListAdapter) list.getExpandableListAdapter();
        // row returns 0 for not found; no child position can be 0, because a packed child position
        // always has its type bit set, even for group 0, child 0.
        assertTrue("row", Host.waitFor(() -> row(a, chats, friend) != 0, 10000));
        // The flat position turns the packed position into the row index the click needs.
        list.performItemClick(null, list.getFlatListPosition(row(a, chats, friend)), 0);
        ChatActivity chat = (ChatActivity) Host.launchNext(main);
        Host.idle();
        return chat;
    }

    private static long row(ContactListAdapter a, boolean chats, String friend) {
        for (int g = 0; g < a.getGroupCount(); g++) {
            // The group test sits in the loop condition, so groups of the wrong kind and
            // subscription groups are skipped without reading their children.
            for (int c = 0; a.isPosForConversations(g) == chats && !a.isPosForSubscriptions(g) && c < a.getChildrenCount(g); c++) {
                // Column 1 of the child cursor is compared with the PIN, ignoring case.
                if (friend == null || friend.equalsIgnoreCase(a.getChild(g, c).getString(1))) {
                    return ExpandableListView.getPackedPositionForChild(g, c);
                }
            }
        }
        return 0;
    }

    /** Picks an item of the chat's menu. */
    protected static void menu(ChatActivity chat, int id) {
        shadowOf((Activity) chat).clickMenuItem(id);
    }

    /** The chat's message row at a position, as its list would show it. */
    protected static MessageView message(ChatActivity chat, int position) {
        ListView list = chat.findViewById(R.id.chat_messages);
        // The adapter builds a fresh view with no recycled one, so the row exists even if the list
        // has not laid it out.
        return (MessageView) list.getAdapter().getView(position, null, list);
    }

    protected static int messages(ChatActivity chat) {
        return ((ListView) chat.findViewById(R.id.chat_messages)).getCount();
    }
}
