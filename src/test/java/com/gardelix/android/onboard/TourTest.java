/*
 * Walks the first-run tour. Opening MainActivity with SHOW_TOUR launches step one. There the test
 * picks a photo through the content picker, fills the profile fields and saves with the header's
 * right button. Step two must be TourStep2Activity and must show the address-book scan. The server
 * profile is checked for the uploaded photo and for each field under its server key.
 */
package com.gardelix.android.onboard;

import com.gardelix.android.AppTest;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.widget.EditText;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.AddressBookScanView;
import com.gardelix.android.ui.MainActivity;
import com.gardelix.android.ui.NavigationHeaderBar;
import com.gardelix.android.ui.TourStep2Activity;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import stubserver.AddressBook;

public class TourTest extends AppTest {
    @Test
    public void stepOneSavesProfileAndPhotoThenStepTwoScans() throws Exception {
        String me = email("me");
        String myPin = account(me);
        // The contact is added before sign-in so that step two's scan can find it.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY).add("Ann Other", "555-020-5678");
        signIn(me);
        Activity tour = Host.launchNext(Host.launch(MainActivity.class, new Intent().putExtra(MainActivity.SHOW_TOUR, true)));
        tour.findViewById(R.id.photo_container).performClick();
        // Tapping the photo starts a GET_CONTENT picker for a result. The test answers with a 350
        // by 350 bitmap in the "data" extra.
        Intent picker = shadowOf(tour).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(tour).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(350, 350, Bitmap.Config.ARGB_8888)));
        // This is the map the servers update, so it is read while holding the servers lock.
        Map<String, String> profile = servers.account(myPin).profile;
        assertTrue("photo uploaded", Host.waitFor(() -> {
            synchronized (servers) {
                return profile.get("photo") != null;
            }
        }, 15000));
        String[] fields = {"Tess", "Tessa", "Tour", "Paris", "555 010 9876"};
        int[] ids = {R.id.display_name, R.id.first_name, R.id.last_name, R.id.location, R.id.phone};
        // fields[i] goes into ids[i], so the two arrays must stay in the same order.
        for (int i = 0; i < ids.length; i++) ((EditText) tour.findViewById(ids[i])).setText(fields[i]);
        ((NavigationHeaderBar) tour.findViewById(R.id.header)).getRightButton().performClick();
        assertEquals("You've successfully updated your profile.", ShadowToast.getTextOfLatestToast());
        synchronized (servers) {
            // Joining with "|" checks all five keys in one assertion: nick, firstname, lastname,
            // location and mobile must hold the typed values in that order.
            assertEquals("Tess|Tessa|Tour|Paris|555 010 9876", String.join("|", profile.get("nick"), profile.get("firstname"),
                    profile.get("lastname"), profile.get("location"), profile.get("mobile")));
        }
        // Saving step one must launch step two next.
        Activity step2 = Host.launchNext(tour);
        assertTrue(step2 instanceof TourStep2Activity);
        AddressBookScanView book = step2.findViewById(R.id.addressbook);
        assertTrue(Host.waitFor(() -> Lists.button(book, "Ann Other") != null, 15000));
    }
}
