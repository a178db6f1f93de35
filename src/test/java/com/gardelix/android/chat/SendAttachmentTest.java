/*
 * Drives the chat screen's "Send File" flow from start to finish. choose opens the menu, picks a
 * row of the type dialog and returns the intent the activity started for a result. The test then
 * writes a real media file under external storage through media and feeds it back as that result.
 * Each test polls the message table until the attachment reaches status 3 and then checks what was
 * routed to the recipient. Row 0 of the dialog yields a content picker for images and row 3 a
 * video capture intent.
 */
package com.gardelix.android.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.ChatActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class SendAttachmentTest extends ChatTest {
    @Test
    public void pickedPhotoIsUploadedAndSentToTheRecipient() throws Exception {
        friends();
        ChatActivity chat = tapRow(false);
        Intent pick = choose(chat, 0);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File photo = media("DCIM/beach.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 640×480 bitmap is compressed into the file, so the picked file holds actual
            // JPEG data rather than nothing.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf((Activity) chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The upload finishes in the background, so the test polls for up to 15 s until the
        // attachment row shows status "3", which it treats as uploaded.
        assertTrue("uploaded", Host.waitFor(() -> "3".equals(query("SELECT attachment_status FROM message WHERE attachment_ref IS NOT NULL")), 15000));
        String id = query("SELECT packet_id FROM message");
        // The packet id read from the stored row ties the routed attachment stanza to this very
        // message.
        assertTrue("sent to Bo", Host.waitFor(() -> routed("id='" + id + "'", "liveprofile:x:attachment"), 10000));
        assertTrue(Host.waitFor(() -> messages(chat) == 1, 10000));
    }

    @Test
    public void recordedVideoIsCopiedUploadedAndSent() throws Exception {
        friends();
        ChatActivity chat = tapRow(false);
        Intent record = choose(chat, 3);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        // The capture intent must cap the clip at 12582912 bytes, that is 12 × 1024 × 1024.
        assertEquals(12582912L, record.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0));
        File clip = media("DCIM/clip.3gp");
        // Exactly 15 bytes are written, which is why the routed stanza is expected to carry
        // size='15'.
        Files.write(clip.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4', 1, 2, 3 });
        shadowOf((Activity) chat).receiveResult(record, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        assertTrue("uploaded", Host.waitFor(() -> "3".equals(query("SELECT attachment_status FROM message WHERE attachment_ref IS NOT NULL")), 15000));
        assertEquals("2", query("SELECT attachment_type FROM message"));
        // The clip is copied into its own folder under a new name; the stored path is URL-encoded,
        // so the space in the folder name appears as %20.
        assertTrue(query("SELECT attachment_local_file FROM message").endsWith("LiveProfile%20Videos/VIDE0001.3gp"));
        assertTrue("sent to Bo", Host.waitFor(() -> routed("name='VIDE0001.3gp'", "type='video'", "size='15'"), 10000));
    }

    /** Menu "Send File", then a row of the type dialog; returns the picker or camera intent started for a result. */
    private static Intent choose(ChatActivity chat, int row) {
        menu(chat, R.id.chat_menu_file);
        // The latest alert dialog is the type dialog opened by the menu item, so row selects the
        // kind of attachment.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        ShadowActivity.IntentForResult started = shadowOf((Activity) chat).getNextStartedActivityForResult();
        return started.intent;
    }

    private static File media(String path) {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        // Folders such as DCIM may not exist yet in the test's external storage, so the parent
        // folders are created before the file is written.
        f.getParentFile().mkdirs();
        return f;
    }
}
