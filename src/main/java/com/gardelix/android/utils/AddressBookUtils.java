package com.gardelix.android.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 * This takes care of reading addresses from the phone book.
 * 
 * Dispatches to the implementation matching the version of the platform
 * we are running on.
 */
public class AddressBookUtils {
    /**
     * PRE_ECLAIR is read once here, at class initialization, so these URIs stay fixed for the
     * process. Only the class on the chosen branch is initialized.
     */
    public static Uri CONTENT_FILTER_URI = LiveProfileUtils.PRE_ECLAIR ? AddressBookUtils3and4.CONTENT_FILTER_URI
            : AddressBookUtils5.CONTENT_FILTER_URI;
    public static Uri CONTACTS_CONTENT_URI = LiveProfileUtils.PRE_ECLAIR ? AddressBookUtils3and4.CONTACTS_CONTENT_URI
            : AddressBookUtils5.CONTACTS_CONTENT_URI;

    /**
     * Each dispatcher re-reads PRE_ECLAIR on every call. The flag is static, so every call in a
     * process goes to the same implementation.
     */
    public static String getAllContactsPhoneNumbers(Activity activity) {
        return LiveProfileUtils.PRE_ECLAIR ? AddressBookUtils3and4.getAllContactsPhoneNumbers(activity)
                : AddressBookUtils5.getAllContactsPhoneNumbers(activity);
    }

    public static String getAllContactsEmailAddresses(Activity activity) {
        return LiveProfileUtils.PRE_ECLAIR ? AddressBookUtils3and4
                .getAllContactsEmailAddresses(activity) : AddressBookUtils5.getAllContactsEmailAddresses(activity);
    }
    
    public static AddressBookEmailBuilder getAllContactsEmailAddressesInfo(Activity activity) {
        return LiveProfileUtils.PRE_ECLAIR ? AddressBookUtils3and4
                .getAllContactsEmailAddressesInfo(activity) : AddressBookUtils5.getAllContactsEmailAddressesInfo(activity);
    }

    public static AddressBookUtils addressBookUtils(Activity activity) {
        // The methods here are static and each picks the platform's implementation itself, so
        // one instance serves either platform.
        return new AddressBookUtils();
    }

    /**
     * Retrieves a cursor with contact's display name from the address book.
     * 
     * @param contentResolver
     * @param phone
     * @return The contact cursor
     */
    public static Cursor getContactDisplayName(ContentResolver contentResolver,
        String phone) {
        // The caller owns the returned cursor and must close it.
        return LiveProfileUtils.PRE_ECLAIR ? AddressBookUtils3and4
                .getContactDisplayName(contentResolver, phone)
                : AddressBookUtils5
                        .getContactDisplayName(contentResolver, phone);
    }

    public static List<String> getContactMobileNumbers(ContentResolver cr, long personid) {
        return LiveProfileUtils.PRE_ECLAIR ? AddressBookUtils3and4
                .getContactMobileNumbers(cr, personid)
                : AddressBookUtils5
                        .getContactMobileNumbers(cr, personid);
    }

    /**
     * Retrieves a cursor with all contacts of the address book.
     * 
     * @param contentResolver
     *            The content resolver used to perform the query
     * @return The contact cursor
     */
    public static Cursor getAllContactsDisplayName(ContentResolver contentResolver) {
        // As with getContactDisplayName, the caller must close the returned cursor.
        return LiveProfileUtils.PRE_ECLAIR ? AddressBookUtils3and4
                .getAllContactsDisplayName(contentResolver)
                : AddressBookUtils5.getAllContactsDisplayName(contentResolver);
    }

}
