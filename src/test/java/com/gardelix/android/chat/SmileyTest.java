/*
 * Checks smileys in both directions. The insert-smiley dialog puts a smiley's text into the input
 * as an image span, and sending routes it as escaped text. Incoming text with smiley codes is
 * shown with one ImageSpan per code.
 */
package com.gardelix.android.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.ChatActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SmileyTest extends ChatTest {
    @Test
    public void dialogInsertsSmileyAndMessagesShowItAsImage() throws Exception {
        friends();
        ChatActivity chat = tapRow(false);
        menu(chat, R.id.chat_menu_insert_smiley);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        EditText input = chat.findViewById(R.id.chat_input);
        // Row 1 of the dialog inserts "<3", which must be routed XML-escaped as &lt;3.
        assertEquals("<3", input.getText().toString());
        assertEquals(1, smileys(input));
        chat.findViewById(R.id.chat_send_message).performClick();
        assertTrue(Host.waitFor(() -> routed("<body>&lt;3</body>"), 10000));

        bo("<message to='ME' type='chat'><body>I :-D you (y)</body></message>");
        assertTrue(Host.waitFor(() -> messages(chat) == 2, 10000));
        assertEquals(1, smileys(message(chat, 0).findViewById(R.id.chatmessagetext)));
        // Message 1 is the incoming body, whose two codes ":-D" and "(y)" each become an image.
        assertEquals(2, smileys(message(chat, 1).findViewById(R.id.chatmessagetext)));
    }

    private static int smileys(TextView view) {
        CharSequence t = view.getText();
        // Text without spans counts as zero smileys instead of failing the cast.
        return t instanceof Spanned ? ((Spanned) t).getSpans(0, t.length(), ImageSpan.class).length : 0;
    }
}
