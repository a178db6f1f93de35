/*
 * Reads the same address book data as AddressBookUtils3and4, through ContactsContract and with
 * matching method shapes. List-returning methods drain and close their cursor through readColumn;
 * Cursor-returning ones leave closing to the caller.
 */
package com.gardelix.android.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The address book through ContactsContract (Eclair and later).
 */
public class AddressBookUtils5 {
	public static Uri CONTENT_FILTER_URI = PhoneLookup.CONTENT_FILTER_URI;
	public static Uri CONTACTS_CONTENT_URI = Contacts.CONTENT_URI;

	public static String getAllContactsPhoneNumbers(Activity activity) {
		// The numbers of all contacts joined with commas; readColumn drops empty values, so ",,"
		// never appears.
		return TextUtils.join(",", readColumn(activity.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.NUMBER }, null, null, null)));
	}

	public static String getAllContactsEmailAddresses(Activity activity) {
		return getAllContactsEmailAddressesInfo(activity).getEmailsCommaSeparated();
	}

	public static AddressBookEmailBuilder getAllContactsEmailAddressesInfo(Activity activity) {
		AddressBookEmailBuilder builder = new AddressBookEmailBuilder();
		for (String email : readColumn(activity.getContentResolver().query(Email.CONTENT_URI, new String[] { Email.DATA }, null, null, null))) {
			builder.addEmail(email);
		}
		return builder;
	}

	public static Cursor getContactDisplayName(ContentResolver contentResolver, String phone) {
		// Columns 0 and 1 are the id and display name, as in AddressBookUtils3and4; LOOKUP_KEY is
		// an extra third column.
		return contentResolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)),
				new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.LOOKUP_KEY }, null, null, null);
	}

	public static List<String> getContactMobileNumbers(ContentResolver cr, long personid) {
		// personid is a Contacts row id, matched against Phone.CONTACT_ID; only numbers of mobile
		// type are kept.
		return readColumn(cr.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, Phone.CONTACT_ID + "=? AND " + Phone.TYPE + "=?",
				new String[] { Long.toString(personid), Integer.toString(Phone.TYPE_MOBILE) }, null));
	}

	public static Cursor getAllContactsDisplayName(ContentResolver contentResolver) {
		// Ordered by display name; the caller closes the cursor.
		return contentResolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null, null,
				Contacts.DISPLAY_NAME);
	}

	/**
	 * The non-empty values of column 0; closes the cursor.
	 */
	static List<String> readColumn(Cursor c) {
		List<String> values = new ArrayList<String>();
		// A query may return null, which yields an empty list instead of an exception.
		if (c != null) {
			while (c.moveToNext()) {
				String value = c.getString(0);
				if (!TextUtils.isEmpty(value)) {
					values.add(value);
				}
			}
			// Closed here, so callers must not use the cursor afterwards.
			c.close();
		}
		return values;
	}
}
