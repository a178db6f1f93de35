/*
 * Fills the chats list from two senders and checks each conversation row, the tab badge and the
 * notification, then closes one conversation. Ann sends two messages and Flo one, so the rows show
 * 2 and 1 unread and the badge shows 3. After Flo's conversation is closed, the badge and the
 * notification number both drop to 2.
 */
package com.gardelix.android.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.ContactListView;
import com.gardelix.android.ui.MainActivity;
import org.junit.Test;

public class ChatsTest extends AppTest {
    @Test
    public void conversationsShowSnippetTimeAndUnreadAndClose() throws Exception {
        String me = email("me"), flo = email("flo"), ann = email("ann");
        String myPin = account(me), pin = account(flo), annPin = account(ann);
        servers.setProfile(pin, "nick", "Flo");
        servers.setProfile(annPin, "nick", "Ann");
        servers.makeContacts(myPin, pin);
        servers.makeContacts(myPin, annPin);
        MainActivity main = signIn(me);
        ContactListView list = main.findViewById(R.id.contactlist);
        assertTrue(Ui.waitRow(list, "Flo", row -> true));
        // Tab 0, whose badge counts unread messages, is opened before any message arrives.
        main.getTabHost().getTabWidget().getChildAt(0).performClick();
        // Shared stanza tail: it closes the id attribute and addresses this account's bare jid as
        // a chat message with a body.
        String to = "' to='" + myPin.toLowerCase() + "@messenger.example' type='chat'><body>";
        servers.send(annPin, "<message id='a1" + to + "Hi</body></message>");
        servers.send(annPin, "<message id='a2" + to + "Lunch?</body></message>");
        servers.send(pin, "<message id='m1" + to + "See you at noon</body></message>");
        // Flo's row must show the last body as its snippet, a visible count of 1 and a non-empty
        // time.
        assertTrue(Ui.waitRow(list, "Flo", row -> "See you at noon".equals(Ui.text(row, R.id.contactlistmsgperso))
                && "1".equals(Ui.text(row, R.id.new_messages)) && row.findViewById(R.id.new_messages).getVisibility() == View.VISIBLE
                && !Ui.text(row, R.id.contactlistitem_when).isEmpty()));
        assertTrue(Ui.waitRow(list, "Ann", row -> "2".equals(Ui.text(row, R.id.new_messages))));
        assertTrue(Host.waitFor(() -> "3".equals(Ui.text(main.getTabHost().getTabWidget().getChildAt(0), R.id.new_items)), 10000));
        Ui.contextItem(list, Ui.row(list, R.id.contactlistpseudo, "Flo"), R.id.contactlist_context_menu_close);
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Right after Yes, on the same tab: the row is gone, and the badge and notification count what remains.
        assertNull(Ui.row(list, R.id.contactlistpseudo, "Flo"));
        assertNotNull(Ui.row(list, R.id.contactlistpseudo, "Ann"));
        // 3 unread minus Flo's 1 leaves Ann's 2 on the badge, with no wait after the dialog.
        assertEquals("2", Ui.text(main.getTabHost().getTabWidget().getChildAt(0), R.id.new_items));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 123 is read back; its number must count the 2 unread messages that remain.
        assertEquals(2, shadowOf(nm).getNotification(123).number);
    }
}
