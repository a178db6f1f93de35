/*
 * Checks the address-book scan on the add-friend screen. A contact whose number matches a user's
 * mobile gets ADD, and tapping it sends that user a friend request. An unmatched contact gets
 * INVITE, which texts the contact a message ending in the user's PIN. The contacts are put in a
 * content provider registered under the contacts authority before the screen opens, so the scan
 * reads them.
 */
package com.gardelix.android.onboard;

import com.gardelix.android.AppTest;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.Button;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.AddressBookScanView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import stubserver.AddressBook;

public class ScanTest extends AppTest {
    @Test
    public void scanOffersAddForMatchesAndInviteBySms() throws Exception {
        String me = email("me"), friend = email("bo");
        String myPin = account(me), pin = account(friend);
        servers.setProfile(pin, "nick", "Bo " + pin); // other tests' accounts may share the number
        servers.setProfile(pin, "mobile", "+1 555 010 1234");
        AddressBook book = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // This number differs from Bo's profile mobile in its format and in the country code. The
        // row showing Bo's nick then proves that the scan matched them anyway.
        book.add("Bo Friend", "555-010-1234");
        book.add("Ann Other", "555-020-5678", "ann@mail.example");
        Activity scan = AddFriendTest.open(signIn(me), 1);
        AddressBookScanView list = scan.findViewById(R.id.addressbook);
        // Waits for the match to come back before reading any row.
        assertTrue(Host.waitFor(() -> Lists.button(list, "Bo " + pin) != null, 15000));
        assertEquals("INVITE", Lists.button(list, "Ann Other").getText().toString());
        Lists.button(list, "Ann Other").performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("555-020-5678", sms.getDestinationAddress());
        assertTrue(sms.getText().endsWith("my PIN is " + myPin));
        Button add = Lists.button(list, "Bo " + pin);
        assertEquals("ADD", add.getText().toString());
        add.performClick();
        assertEquals(scan.getString(R.string.AddCContactAdded), ShadowToast.getTextOfLatestToast());
        // The request reaches the server asynchronously, so the account state is polled while
        // holding the servers lock.
        assertTrue(Host.waitFor(() -> {
            synchronized (servers) {
                return servers.account(pin).pending.contains(myPin);
            }
        }, 10000));
    }
}
