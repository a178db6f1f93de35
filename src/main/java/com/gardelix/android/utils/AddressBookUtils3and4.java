/*
 * Reads phone numbers, e-mail addresses, phone lookups and contact names from the older Contacts
 * provider, with the same static methods as AddressBookUtils5. Lists come from
 * AddressBookUtils5.readColumn, which only touches the Cursor, so it works for this provider too
 * and closes the cursor. Methods that return a Cursor leave it open for the caller to close.
 */
package com.gardelix.android.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.text.TextUtils;

import java.util.List;

/**
 * The address book through android.provider.Contacts (before Eclair).
 */
@SuppressWarnings("deprecation")
public class AddressBookUtils3and4 {
	public static Uri CONTENT_FILTER_URI = Phones.CONTENT_FILTER_URL;
	public static Uri CONTACTS_CONTENT_URI = People.CONTENT_URI;

	public static String getAllContactsPhoneNumbers(Activity activity) {
		// Every non-empty stored number joined with commas, such as "555,666"; the result is ""
		// when there are none or the query returned null.
		return TextUtils.join(",", AddressBookUtils5.readColumn(activity.getContentResolver().query(Phones.CONTENT_URI,
				new String[] { Phones.NUMBER }, null, null, null)));
	}

	public static String getAllContactsEmailAddresses(Activity activity) {
		return getAllContactsEmailAddressesInfo(activity).getEmailsCommaSeparated();
	}

	public static AddressBookEmailBuilder getAllContactsEmailAddressesInfo(Activity activity) {
		AddressBookEmailBuilder builder = new AddressBookEmailBuilder();
		for (String email : AddressBookUtils5.readColumn(activity.getContentResolver().query(ContactMethods.CONTENT_EMAIL_URI,
				new String[] { ContactMethods.DATA }, null, null, null))) {
			builder.addEmail(email);
		}
		return builder;
	}

	public static Cursor getContactDisplayName(ContentResolver contentResolver, String phone) {
		// Uri.encode escapes the phone number, so characters such as '+' or spaces stay inside one
		// path segment.
		return contentResolver.query(Uri.withAppendedPath(Phones.CONTENT_FILTER_URL, Uri.encode(phone)),
				new String[] { Phones.PERSON_ID, Phones.DISPLAY_NAME }, null, null, null);
	}

	public static List<String> getContactMobileNumbers(ContentResolver cr, long personid) {
		// The bound arguments select one person's numbers, and only those of mobile type.
		return AddressBookUtils5.readColumn(cr.query(Phones.CONTENT_URI, new String[] { Phones.NUMBER }, Phones.PERSON_ID + "=? AND " + Phones.TYPE + "=?",
				new String[] { Long.toString(personid), Integer.toString(Phones.TYPE_MOBILE) }, null));
	}

	public static Cursor getAllContactsDisplayName(ContentResolver contentResolver) {
		return contentResolver.query(People.CONTENT_URI, new String[] { People._ID, People.DISPLAY_NAME }, null, null,
				People.DISPLAY_NAME);
	}
}
