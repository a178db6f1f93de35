/*
 * Follows a received image attachment through the chat screen. Bo's side uploads a JPEG over HTTP,
 * and the servers then send me the attachment message. The row shows a thumbnail, a first tap
 * downloads the file, and a second tap opens it in an image viewer.
 */
package com.gardelix.android.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.ui.ChatActivity;
import com.gardelix.android.ui.MessageView;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;
import org.junit.Test;

public class ReceiveAttachmentTest extends ChatTest {
    @Test
    public void thumbnailThenDownloadOnTapThenOpens() throws Exception {
        friends();
        ChatActivity chat = tapRow(false);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The packet id contains Bo's PIN, and the thumbnail cache key below is built from the
        // same id.
        boSends("a1" + pin, "beach.jpg", jpeg.toByteArray());
        assertTrue("received", Host.waitFor(() -> messages(chat) == 1, 15000));
        assertEquals("1", query("SELECT attachment_type FROM message WHERE attachment_status=1 AND type=2"));

        MessageView row = message(chat, 0);
        ImageView thumb = row.findViewById(R.id.chatmessagethumb);
        assertTrue("remote thumbnail", thumb.getDrawable() instanceof BitmapDrawable);
        // The thumbnail is cached under attachmentthumb: plus the packet id.
        assertNotNull(LiveProfile.getApplication().getBitmapCache().get("attachmentthumb:a1" + pin));

        // The first tap starts the download and shows the progress bar in the same row view.
        thumb.performClick();
        View progress = row.findViewById(R.id.chatmessageprogressbar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The bar is hidden again once the download ends.
        assertTrue("downloaded", Host.waitFor(() -> progress.getVisibility() == View.GONE, 15000));
        assertEquals("3", query("SELECT attachment_status FROM message"));
        // attachment_local_file holds a URI, and its path is the saved file.
        File saved = new File(android.net.Uri.parse(query("SELECT attachment_local_file FROM message")).getPath());
        assertEquals("beach.jpg", saved.getName());
        // The saved file has the same length as the upload, which shows the whole file was
        // written.
        assertEquals(jpeg.size(), saved.length());

        // Once the file is downloaded, the same tap opens it in an image viewer instead of
        // downloading again.
        thumb.performClick();
        Intent view = shadowOf((Activity) chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(saved.getPath(), view.getData().getPath());
    }

    /** Bo's client uploads a file for me; the stand-in then sends me the attachment message. */
    private void boSends(String packetId, String name, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://files.example/message/attachment").openConnection();
        c.setDoOutput(true);
        // The multipart body is written by hand with boundary B, so each part starts with --B and
        // the body ends with --B--.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
        try (OutputStream out = c.getOutputStream()) {
            // Bo's token authenticates the upload; recipient and packet_id tell the servers whom
            // to send the message to and which id to give it.
            for (String[] f : new String[][] { { "t", servers.account(pin).token }, { "recipient", myPin }, { "packet_id", packetId } }) {
                out.write(("--B\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // The file part carries the filename, which becomes the name of the saved file.
            out.write(("--B\r\nContent-Disposition: form-data; name=\"source\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n--B--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request, and 200 means the upload was accepted.
        assertEquals(200, c.getResponseCode());
    }
}
