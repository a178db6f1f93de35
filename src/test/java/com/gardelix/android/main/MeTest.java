/*
 * Checks the user tab's panel: own nick, shared status and photo appear once loaded, each action
 * button starts its own screen, and the photos button starts a content picker. The second test
 * feeds a picked bitmap back as the picker's result and waits for the upload to reach the server
 * as a JPEG. It then checks that the panel shows the new photo after a tab switch. After the
 * server's token is renewed, a second upload must be refused with a toast and the old photo kept.
 */
package com.gardelix.android.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.ui.AddContactsActivity;
import com.gardelix.android.ui.EditProfileActivity;
import com.gardelix.android.ui.InviteFriendsActivity;
import com.gardelix.android.ui.MainActivity;
import com.gardelix.android.ui.SettingsActivity;
import com.gardelix.android.ui.StatusActivity;
import java.io.InputStream;
import java.net.URL;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MeTest extends AppTest {
    @Test
    public void showsOwnPhotoNameAndStatusAndItsActionsOpenTheirScreens() throws Exception {
        String me = email("me");
        String myPin = account(me);
        servers.setProfile(myPin, "nick", "Hal");
        String url = servers.setPhoto(myPin, Ui.jpeg());
        servers.setSharedStatus(myPin, "Coding");
        MainActivity main = signIn(me);
        main.getTabHost().getTabWidget().getChildAt(MainActivity.TAB_USER).performClick();
        View panel = main.findViewById(R.id.user_panel);
        assertTrue(Host.waitFor(() -> "Hal".equals(Ui.text(panel, R.id.displayname)) && "Coding".equals(Ui.text(panel, R.id.status))
                && String.valueOf(panel.findViewById(R.id.photo).getTag()).startsWith(url)
                && LiveProfile.getApplication().getBitmapCache().get(url) != null, 15000));
        // Each pair maps a panel button id to the activity class its click must start; nextStarted
        // takes started intents in order, so each click is matched with exactly its own launch.
        Object[][] actions = {{R.id.action_profile, EditProfileActivity.class}, {R.id.action_status, StatusActivity.class},
            {R.id.action_addfriend, AddContactsActivity.class}, {R.id.action_invite, InviteFriendsActivity.class},
            {R.id.action_settings, SettingsActivity.class}};
        for (Object[] a : actions) {
            panel.findViewById((Integer) a[0]).performClick();
            assertEquals(((Class<?>) a[1]).getName(), nextStarted(main).getComponent().getClassName());
        }
        // The photos action starts a content picker rather than an app screen, so it is checked by
        // intent action instead of class.
        panel.findViewById(R.id.action_photos).performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, nextStarted(main).getAction());
    }

    @Test
    public void pickedPhotoIsUploadedAndBecomesTheProfilePhoto() throws Exception {
        String me = email("me");
        String myPin = account(me);
        MainActivity main = signIn(me);
        main.getTabHost().getTabWidget().getChildAt(MainActivity.TAB_USER).performClick();
        View photo = main.findViewById(R.id.photo);
        photo.performClick();
        Intent pick = nextStarted(main);
        // The picker honours the request's crop and return-data extras.
        assertTrue(pick.getBooleanExtra("return-data", false));
        // The result carries a 350 by 350 bitmap under "data", the key the request asked for
        // through return-data.
        shadowOf((Activity) main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(350, 350, Bitmap.Config.ARGB_8888)));
        // Waits until the upload has set the photo field of the server's account.
        assertTrue(Host.waitFor(() -> photoOf(myPin) != null, 15000));
        String url = photoOf(myPin);
        try (InputStream in = new URL(url).openStream()) {
            byte[] jpeg = in.readAllBytes();
            // Every JPEG starts with the bytes 0xFF 0xD8, so this proves the server holds an
            // encoded image at that URL and not raw pixels.
            assertTrue(jpeg[0] == (byte) 0xff && jpeg[1] == (byte) 0xd8);
        }
        // Leaving and re-entering the user tab makes the panel load the profile again, so the new
        // URL must come back from the server.
        main.getTabHost().getTabWidget().getChildAt(MainActivity.TAB_FRIENDS).performClick();
        main.getTabHost().getTabWidget().getChildAt(MainActivity.TAB_USER).performClick();
        assertTrue(Host.waitFor(() -> String.valueOf(photo.getTag()).startsWith(url), 15000));
        // The token the app holds expires: the server refuses the next photo, and the app says so.
        servers.renewToken(myPin);
        photo.performClick();
        shadowOf((Activity) main).receiveResult(nextStarted(main), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(350, 350, Bitmap.Config.ARGB_8888)));
        assertTrue(Host.waitFor(() -> "Your user photo was not changed.".equals(ShadowToast.getTextOfLatestToast()), 15000));
        // The refused upload must leave the server's photo at the first URL.
        assertEquals(url, photoOf(myPin));
    }

    /**
     * Reads the account's stored photo URL under the servers lock; it is null until a photo has
     * been set.
     */
    private String photoOf(String pin) {
        synchronized (servers) {
            return servers.account(pin).profile.get("photo");
        }
    }
}
