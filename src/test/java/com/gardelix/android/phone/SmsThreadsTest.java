/*
 * Checks that, once SMS support is on, the Chats tab lists SMS threads beside the XMPP chat,
 * ordered by latest message date. It also checks that the chat screen's Switch chats menu moves
 * between them. Four SMS are filed: two number threads and one thread from a text-named sender. Bo
 * also sends a chat message through the servers. The test opens a thread and switches back and
 * forth. It reads the type 3 rows of the SMS store to check that one draft is kept and that an
 * edit replaces it.
 */
package com.gardelix.android.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.ui.ChatActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SmsThreadsTest extends PhoneTest {
    @Test
    public void chatsTabListsSmsThreadsByDateBesideChatsOpensThemAndKeepsOneDraft() throws Exception {
        String me = email("me"), friend = email("bo");
        String myPin = account(me), pin = account(friend);
        servers.setProfile(pin, "nick", "Bo");
        servers.makeContacts(myPin, pin);
        store();
        long now = System.currentTimeMillis();
        // The dates set the expected order. 5550202 is one hour ahead, Bo's chat arrives now,
        // Parcels is one hour back and 5550101 is two hours back.
        sms("inbox", "5550101", "Old news", now - 7200000);
        sms("sent", "5550101", "Seen it", now - 7100000);
        sms("inbox", "5550202", "Tomorrow?", now + 3600000);
        sms("inbox", "Parcels", "Your parcel is on its way", now - 3600000);
        main = signIn(me);
        servers.send(pin, "<message id='m1' to='" + myPin.toLowerCase() + "@messenger.example' type='chat'><body>Hi</body></message>");
        // Before the setting is on, only Bo's chat is listed.
        assertTrue(Host.waitFor(() -> chats().equals(Arrays.asList("Bo")), 15000));

        smsSupportOn();
        // The Parcels thread shows as Unknown and sits third by date.
        assertEquals(Arrays.asList("5550202", "Bo", "Unknown", "5550101"), chats());
        // The unknown sender's row has its menu, headed as unknown.
        ExpandableListView list = main.findViewById(R.id.contactlist);
        // Child 2 of group 0 is the Unknown row, per the order just asserted.
        list.showContextMenuForChild(list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2))));
        Host.idle();
        assertEquals("Unknown", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ChatActivity chat = open("5550101");
        // The 5550101 thread holds both its inbox and its sent message, oldest first.
        assertTrue(Host.waitFor(() -> bodies(chat).equals(Arrays.asList("Old news", "Seen it")), 10000));

        switchTo(chat, "Bo");
        assertTrue(Host.waitFor(() -> bodies(chat).equals(Arrays.asList("Hi")), 10000));
        switchTo(chat, "5550101");
        assertTrue(Host.waitFor(() -> bodies(chat).equals(Arrays.asList("Old news", "Seen it")), 10000));
        EditText input = chat.findViewById(R.id.chat_input);
        // Text left in the input when switching away is saved as a draft in the SMS store.
        input.setText("Later");
        switchTo(chat, "Bo");
        assertTrue(Host.waitFor(() -> drafts().equals(Arrays.asList("Later")), 10000));
        switchTo(chat, "5550101");
        // Coming back puts the draft back into the input.
        assertEquals("Later", input.getText().toString());
        input.setText("Later today");
        switchTo(chat, "Bo");
        assertTrue("an edited draft replaces the earlier one", Host.waitFor(() -> drafts().equals(Arrays.asList("Later today")), 10000));

        // A sender named by text, not a number, is no contact: the thread's one recipient is unknown.
        switchTo(chat, "Unknown");
        assertEquals("Unknown", ((TextView) chat.findViewById(R.id.chat_contact_name)).getText().toString());
        assertTrue(Host.waitFor(() -> bodies(chat).equals(Arrays.asList("Your parcel is on its way")), 10000));
        input.setText("Thanks");
        chat.findViewById(R.id.chat_send_message).performClick();
        assertEquals("nothing to send it to", "Thanks", input.getText().toString());
        // Ending the chat asks for confirmation. The positive button confirms, and the chat
        // finishes.
        shadowOf((Activity) chat).clickMenuItem(R.id.chat_menu_end_chat);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue("ended", chat.isFinishing());
    }

    /** The drafts the phone's store keeps. */
    private static List<String> drafts() {
        List<String> d = new ArrayList<>();
        try (Cursor c = LiveProfile.getApplication().getContentResolver().query(Uri.parse("content://sms"), new String[] { "body" },
                "type=3", null, null)) {
            while (c.moveToNext()) d.add(c.getString(0));
        }
        return d;
    }

    /** Menu, Switch chats, picks the chat whose name starts with {@code name}. */
    private static void switchTo(ChatActivity chat, String name) {
        shadowOf((Activity) chat).clickMenuItem(R.id.chat_menu_switch_chats);
        Host.idle();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Every item whose label starts with name is clicked, so the names used must not share
            // a prefix.
            if (items.getAdapter().getItem(i).toString().startsWith(name)) items.performItemClick(null, i, i);
        }
        Host.idle();
    }
}
