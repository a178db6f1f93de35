package com.gardelix.android.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.ui.MainActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class ReceiveMessageTest extends ChatTest {
    /**
     * Both helpers look up the service on every call, so they work before and after sign-in.
     */
    private static NotificationManager manager() {
        return (NotificationManager) LiveProfile.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    @Test
    public void messagesKeptWhileOfflineAreStoredCountedAndNotified() throws Exception {
        accounts();
        bo("<message id='m1' to='ME' type='chat'><body>One</body></message>");
        bo("<message id='m2' to='ME' type='chat'><body>Two</body></message>");
        signInMe();
        assertTrue("stored", Host.waitFor(() -> "2".equals(query("SELECT unread_count FROM conversation")), 15000));
        // Each stored message gets its own delivered receipt addressed to Bo, in any order.
        assertTrue("delivered receipts", Host.waitFor(() -> routed("<delivered/>", "<id>m2</id>") && routed("<delivered/>", "<id>m1</id>"), 10000));
        assertTrue(Host.waitFor(() -> "2".equals(query("SELECT COUNT(*) FROM message WHERE type=2 AND status=2 AND receipt=2")), 10000));
        // Receiving alone must not mark the messages displayed; OpenChatTest shows that this
        // receipt follows opening the chat.
        assertFalse(routed("<displayed/>"));
        Notification n = notifications().getNotification(123);
        // One notification covers both messages: its number is 2, and its ticker shows the latest
        // sender and text.
        assertEquals(2, n.number);
        assertEquals("2 unread messages.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Bo: Two", n.tickerText.toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The notification opens the main screen with select_tab 0 rather than a chat.
        assertEquals(0, open.getIntExtra("select_tab", -1));
    }

    @Test
    public void notificationFollowsTheSettings() throws Exception {
        friends();
        // commit writes synchronously, so the settings are in place before the next message
        // arrives.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("notification_vibrate", "0")
                .putBoolean("notification_lights", false).putBoolean("notification_once", true).commit();
        bo("<message id='m1' to='ME' type='chat'><body>Quiet</body></message>");
        assertTrue(Host.waitFor(() -> notifications().getNotification(123) != null, 10000));
        Notification n = notifications().getNotification(123);
        assertEquals("Bo", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // A vibrate setting of "0" removes DEFAULT_VIBRATE, and masking both flags shows that
        // lights are off while alert-once is on.
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(Notification.FLAG_ONLY_ALERT_ONCE, n.flags & (Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONLY_ALERT_ONCE));

        // Notifications are turned off and the earlier one is cleared, so a missing notification
        // below comes from the setting.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("notifications", false).commit();
        manager().cancelAll(); // the user clears it
        bo("<message id='m2' to='ME' type='chat'><body>Silent</body></message>");
        // The delivered receipt shows the message was handled, so the missing notification is not
        // a timing gap.
        assertTrue("stored and acknowledged", Host.waitFor(() -> routed("<delivered/>", "<id>m2</id>"), 10000));
        // The unread count still rises to 2 while notifications are off.
        assertEquals("2", query("SELECT unread_count FROM conversation"));
        assertNull(notifications().getNotification(123));
    }

    @Test
    public void aMessageSentAgainIsStoredOnceAndAcknowledgedAgain() throws Exception {
        friends();
        bo("<message id='m1' to='ME' type='chat'><body>Hi</body></message>");
        // receipts counts delivered receipts for m1 that were routed to Bo, and the second send
        // must raise that count to 2.
        assertTrue(Host.waitFor(() -> receipts("m1") == 1, 10000));
        bo("<message id='m1' to='ME' type='chat'><body>Hi</body></message>");
        assertTrue(Host.waitFor(() -> receipts("m1") == 2, 10000));
        // The duplicate adds no message row and does not raise the unread count.
        assertEquals("1", query("SELECT COUNT(*) FROM message WHERE packet_id=?", "m1"));
        assertEquals("1", query("SELECT unread_count FROM conversation"));
    }

    private int receipts(String id) {
        synchronized (servers) {
            // The count is taken under the servers lock, as routed does.
            return (int) servers.messages.stream().filter(m -> m.contains("to='" + pin.toLowerCase() + "@")
                    && m.contains("<delivered/>") && m.contains("<id>" + id + "</id>")).count();
        }
    }
}
