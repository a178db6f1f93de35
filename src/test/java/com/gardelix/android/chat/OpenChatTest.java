/*
 * Opens Bo's chat in three ways after one incoming message: from the notification's intent, from
 * the Chats tab and from the Friends tab. Each route must show the same single message, and
 * opening the chat sends a displayed receipt and clears the unread count.
 */
package com.gardelix.android.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.ChatActivity;
import org.junit.Test;

public class OpenChatTest extends ChatTest {
    @Test
    public void opensFromNotificationChatsRowAndFriendsRow() throws Exception {
        friends();
        bo("<message id='m1' to='ME' type='chat'><body>Hi there</body></message>");
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("notified", Host.waitFor(() -> shadowOf(nm).getNotification(123) != null, 10000));
        // The intent saved in the pending intent is launched directly, as tapping the notification
        // would launch it.
        Intent open = shadowOf(shadowOf(nm).getNotification(123).contentIntent).getSavedIntent();
        assertEquals(ChatActivity.VIEW_CHAT, open.getAction());

        ChatActivity chat = Host.launch(ChatActivity.class, open);
        assertTrue("listed", Host.waitFor(() -> messages(chat) == 1, 10000));
        assertEquals("Bo", ((TextView) chat.findViewById(R.id.chat_contact_name)).getText().toString());
        assertTrue("read receipt", Host.waitFor(() -> routed("<displayed/>", "<id>m1</id>"), 10000));
        // Viewing the chat brings the conversation's unread count down to zero.
        assertEquals("0", query("SELECT unread_count FROM conversation"));
        chat.finish();

        ChatActivity fromChats = tapRow(true);
        // A Chats row passes conversation_id and a Friends row passes contact_id; both must lead
        // to the same conversation.
        assertEquals(Integer.parseInt(query("SELECT _id FROM conversation")), fromChats.getIntent().getIntExtra("conversation_id", 0));
        assertTrue(Host.waitFor(() -> messages(fromChats) == 1, 10000));
        fromChats.finish();

        ChatActivity fromFriends = tapRow(false);
        assertTrue(fromFriends.getIntent().getIntExtra("contact_id", 0) > 0);
        assertTrue(Host.waitFor(() -> messages(fromFriends) == 1, 10000));
        // Opening from Friends reuses the existing conversation instead of adding a second one.
        assertEquals("1", query("SELECT COUNT(*) FROM conversation"));
    }
}
