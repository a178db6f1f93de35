/*
 * Checks a contact's profile tab in the chat screen and the large-photo viewer that it opens. The
 * profile fields and a 350×350 JPEG are put on the servers before signing in. The test then opens
 * the third tab and reads its fields. Tapping the photo starts the viewer, which is paused and
 * resumed after its fetch has finished, to show that the photo still appears.
 */
package com.gardelix.android.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.ChatActivity;
import com.gardelix.android.ui.ViewPhotoActivity;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class ContactProfileTest extends ChatTest {
    @Test
    public void profileTabShowsTheProfileAndItsPhotoOpensLarge() throws Exception {
        accounts();
        servers.setProfile(pin, "firstname", "Bo");
        servers.setProfile(pin, "lastname", "Berg");
        servers.setProfile(pin, "location", "Oslo");
        servers.setProfile(pin, "bday", "1990-03-07");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Any valid JPEG will do; this one is a blank image encoded by ImageIO.
        ImageIO.write(new BufferedImage(350, 350, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        servers.setPhoto(pin, jpeg.toByteArray());
        signInMe();
        ChatActivity chat = tapRow(false);
        // Child 2 of the tab widget is the profile tab.
        chat.getTabWidget().getChildAt(2).performClick();
        TextView name = chat.findViewById(R.id.contactview_displayname);
        assertTrue("profile shown", Host.waitFor(() -> "Bo".equals(name.getText().toString()), 15000));
        assertEquals("Bo Berg", ((TextView) chat.findViewById(R.id.contactview_fullname)).getText().toString());
        assertEquals("Oslo", ((TextView) chat.findViewById(R.id.contactview_location)).getText().toString());
        LinearLayout rows = chat.findViewById(R.id.contactview_profile);
        // There are three rows: the PIN, the birthday shown as month and day only, and a third
        // value.
        assertEquals(3, rows.getChildCount());
        assertEquals(pin, value(rows, 0));
        assertEquals("Mar 7", value(rows, 1));
        assertEquals("1", value(rows, 2));
        assertTrue("profile requests ended", Host.waitFor(() -> collectors() == 0, 10000));

        chat.findViewById(R.id.contactview_photo).performClick();
        Intent large = shadowOf((Activity) chat).getNextStartedActivity();
        // The viewer gets a picture address built from the lower-cased PIN, with a size of 350.
        assertEquals("http://internalbetaapi.chatplace.example/user/" + pin.toLowerCase() + "/picture?size=350",
                large.getStringExtra(ViewPhotoActivity.INTENT_EXTRA_PHOTO_URL));
        // The user leaves the screen and comes back while its fetch still runs: the photo has come, it is not shown yet.
        ActivityController<ViewPhotoActivity> shown = Robolectric.buildActivity(ViewPhotoActivity.class, large).create().start().resume();
        ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(shown.get(), "mTask")).get(10, TimeUnit.SECONDS);
        ViewPhotoActivity viewer = shown.pause().resume().get();
        ImageView photo = viewer.findViewById(R.id.photo);
        assertTrue("photo shown", Host.waitFor(() -> photo.getDrawable() != null, 10000));
        assertFalse(viewer.isFinishing());
    }

    private static String value(LinearLayout rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.value)).getText().toString();
    }
}
