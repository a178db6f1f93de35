/*
 * Walks one outgoing message through its receipt states while the recipient's events come back as
 * stanzas. At each step it checks both the receipt icon on the first message row and the status
 * column: 1 after sending, 2 after delivery, 3 after reading. It also checks typing notices in
 * both directions: text in the input routes a composing stanza, and incoming composing and paused
 * stanzas change the contact's status line.
 */
package com.gardelix.android.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.ChatActivity;
import org.junit.Test;

public class SendMessageTest extends ChatTest {
    @Test
    public void sentThenDeliveredThenReadWithTypingBothWays() throws Exception {
        friends();
        ChatActivity chat = tapRow(false);
        EditText input = chat.findViewById(R.id.chat_input);
        input.setText("Hello Bo");
        // Setting the text alone, before send is pressed, must be enough for a composing notice to
        // be routed.
        assertTrue("typing routed", Host.waitFor(() -> routed("<composing"), 10000));
        chat.findViewById(R.id.chat_send_message).performClick();
        // Send empties the input at once, before the message is confirmed as sent.
        assertEquals("", input.getText().toString());
        assertTrue("sent", Host.waitFor(() -> receipt(chat) == R.drawable.chat_message_sent, 10000));
        assertEquals("1", query("SELECT status FROM message WHERE body='Hello Bo' AND type=1"));
        assertTrue(routed("<body>Hello Bo</body>"));
        String id = query("SELECT packet_id FROM message");

        // The delivered event names the message by the packet id read from the database, so the
        // receipt is matched to that row.
        bo("<message to='ME'><x xmlns='jabber:x:event'><delivered/><id>" + id + "</id></x></message>");
        assertTrue("delivered", Host.waitFor(() -> receipt(chat) == R.drawable.chat_message_delivered, 10000));
        assertEquals("2", query("SELECT status FROM message"));
        bo("<message to='ME'><x xmlns='jabber:x:event'><displayed/><id>" + id + "</id></x></message>");
        assertTrue("read", Host.waitFor(() -> receipt(chat) == R.drawable.chat_message_read, 10000));
        assertEquals("3", query("SELECT status FROM message"));

        TextView status = chat.findViewById(R.id.chat_contact_status_msg);
        bo("<message to='ME' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
        assertTrue("Bo typing", Host.waitFor(() -> status.getText().toString().equals("is typing a message..."), 10000));
        bo("<message to='ME' type='chat'><paused xmlns='http://jabber.org/protocol/chatstates'/></message>");
        assertTrue("Bo stopped", Host.waitFor(() -> !status.getText().toString().startsWith("is typing"), 10000));
    }

    /**
     * Reads the resource id the receipt drawable was created from, so sent, delivered and read can
     * be told apart by their icon.
     */
    private static int receipt(ChatActivity chat) {
        ImageView icon = message(chat, 0).findViewById(R.id.chatmessagereceipt);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
