package com.gardelix.android.main;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.database.LiveProfileDBHelper;
import com.gardelix.android.ui.ContactListView;
import com.gardelix.android.ui.MainActivity;
import org.junit.Test;

public class ChatsTest extends AppTest {
    @Test
    public void conversationsShowSnippetTimeAndUnreadAndClose() throws Exception {
        String me = email("me"), flo = email("flo");
        String myPin = account(me), pin = account(flo);
        servers.setProfile(pin, "nick", "Flo");
        servers.makeContacts(myPin, pin);
        MainActivity main = signIn(me);
        ContactListView list = main.findViewById(R.id.contactlist);
        assertTrue(Ui.waitRow(list, "Flo", row -> true));
        main.getTabHost().getTabWidget().getChildAt(0).performClick();
        servers.send(pin, "<message id='m1' to='" + myPin.toLowerCase() + "@messenger.example' type='chat'><body>See you at noon</body></message>");
        assertTrue(Ui.waitRow(list, "Flo", row -> "See you at noon".equals(Ui.text(row, R.id.contactlistmsgperso))
                && "1".equals(Ui.text(row, R.id.new_messages)) && row.findViewById(R.id.new_messages).getVisibility() == View.VISIBLE
                && !Ui.text(row, R.id.contactlistitem_when).isEmpty()));
        assertEquals("1", Ui.text(main.getTabHost().getTabWidget().getChildAt(0), R.id.new_items));
        Ui.contextItem(list, Ui.row(list, R.id.contactlistpseudo, "Flo"), R.id.contactlist_context_menu_close);
        Ui.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Conversation.destroy deletes on its own thread and the list may requery first: wait for the delete, then
        // look again as the user would, by coming back to the tab.
        SQLiteDatabase db = LiveProfileDBHelper.getInstance(main).getReadableDatabase();
        assertTrue(Host.waitFor(() -> DatabaseUtils.queryNumEntries(db, "conversation") == 0, 15000));
        main.getTabHost().getTabWidget().getChildAt(1).performClick();
        main.getTabHost().getTabWidget().getChildAt(0).performClick();
        assertTrue(Host.waitFor(() -> Ui.row(list, R.id.contactlistpseudo, "Flo") == null, 15000));
    }
}
