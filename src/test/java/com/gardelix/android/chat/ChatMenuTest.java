/*
 * Exercises the chat screen's menu. Switching between two conversations keeps each one's unsent
 * draft, and long-pressing a message copies its text. The friends-list item returns to the main
 * screen, end chat deletes the conversation, and the add button still opens the menu after the
 * screen is paused and resumed. Each test builds its friends through ChatTest and reads results
 * back from the app's database with query.
 */
package com.gardelix.android.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.ChatActivity;
import com.gardelix.android.ui.MainActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ChatMenuTest extends ChatTest {
    @Test
    public void switchChatsKeepsEachDraftAndLongPressCopies() throws Exception {
        accounts();
        String cy = friend("Cy");
        signInMe();
        send(cy, "<message to='ME' type='chat'><body>Hello from Cy</body></message>");
        bo("<message to='ME' type='chat'><body>Hi from Bo</body></message>");
        // Waits until both incoming messages are stored, so both conversations exist before the
        // switch list is used.
        assertTrue(Host.waitFor(() -> "2".equals(query("SELECT COUNT(*) FROM message")), 10000));
        // tapRow(false) opens Bo's row of the Friends tab, so the draft is typed into Bo's
        // conversation.
        ChatActivity chat = tapRow(false);
        EditText input = chat.findViewById(R.id.chat_input);
        input.setText("Half a thought");

        // The switch list labels a conversation that has unread messages with its count, so Cy's
        // entry carries the suffix while Bo's entry, already open, does not.
        switchTo(chat, "Cy (1 new messages)");
        assertEquals("Cy", ((TextView) chat.findViewById(R.id.chat_contact_name)).getText().toString());
        assertEquals("", input.getText().toString());
        // The draft is saved to the conversation that was left, Bo's, which is looked up by the
        // lower-cased PIN.
        assertTrue("draft saved", Host.waitFor(() -> "Half a thought".equals(query(
                "SELECT unsent_composed_message FROM conversation WHERE recipient_address=?", pin.toLowerCase())), 10000));
        assertTrue(Host.waitFor(() -> messages(chat) == 1, 10000));
        ListView list = chat.findViewById(R.id.chat_messages);
        // The listener is called directly at position 0, the only message in Cy's conversation,
        // and the view argument is null.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Item 0 of the long-press dialog is the copy action, as the clipboard check below
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello from Cy", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        switchTo(chat, "Bo");
        // Switching back restores Bo's draft into the same input view, which Cy's conversation had
        // emptied.
        assertEquals("Half a thought", input.getText().toString());
    }

    @Test
    public void friendsListKeepsTheDraftAndEndChatDeletesTheConversation() throws Exception {
        friends();
        bo("<message to='ME' type='chat'><body>Bye?</body></message>");
        ChatActivity chat = tapRow(true);
        ((EditText) chat.findViewById(R.id.chat_input)).setText("See you");
        menu(chat, R.id.chat_menu_friends_list);
        assertTrue(chat.isFinishing());
        // In Robolectric, finish does not run the pause callbacks, so onPause is called by hand
        // before the next activity and the draft are checked.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(chat);
        Intent back = shadowOf((Activity) chat).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // REORDER_TO_FRONT brings the existing main screen forward instead of stacking a new one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        assertTrue(Host.waitFor(() -> "See you".equals(query("SELECT unsent_composed_message FROM conversation")), 10000));
        ChatActivity again = tapRow(true);
        assertEquals("See you", ((EditText) again.findViewById(R.id.chat_input)).getText().toString());
        menu(again, R.id.chat_menu_end_chat);
        // End chat asks for confirmation first; only the positive button deletes, and Host.idle
        // lets its handler run before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(again.isFinishing());
        assertEquals("Successfully closed the conversation with Bo.", ShadowToast.getTextOfLatestToast());
        // Both the conversation row and its messages must be gone.
        assertTrue("deleted", Host.waitFor(() -> "0".equals(query("SELECT COUNT(*) FROM conversation")) && "0".equals(query("SELECT COUNT(*) FROM message")), 10000));
    }

    @Test
    public void addButtonOpensTheMenuWhileTheServiceBindsAgain() throws Exception {
        friends();
        ChatActivity chat = tapRow(false);
        // The user leaves the chat and comes back; the service is bound again, which takes a moment.
        ActivityController<?> shown = ReflectionHelpers.getField(shadowOf((Activity) chat), "controller");
        shown.pause().resume();
        chat.findViewById(R.id.chat_add).performClick();
        // The file item must be enabled even though the service may not be bound again yet.
        assertTrue(shadowOf((Activity) chat).getOptionsMenu().findItem(R.id.chat_menu_file).isEnabled());
    }

    /**
     * Opens the switch-chats list and taps the entry whose label equals name exactly; when nothing
     * matches, it fails and shows the labels it saw.
     */
    private static void switchTo(ChatActivity chat, String name) {
        menu(chat, R.id.chat_menu_switch_chats);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(name)) {
                shadowOf(d).clickOnItem(i);
                // Runs the main looper so that the chosen conversation is loaded before the caller
                // asserts.
                Host.idle();
                return;
            }
        }
        fail(name + " not in " + java.util.Arrays.toString(items));
    }
}
