/*
 * Joins addresses with a comma only between them, skipping null or empty ones; "a@x", "" and "b@y"
 * give "a@x,b@y", and none gives "".
 */
package com.gardelix.android.utils;

import android.text.TextUtils;

/**
 * Collects the address book's e-mail addresses.
 */
public class AddressBookEmailBuilder {
	private final StringBuilder mEmails = new StringBuilder();

	public void addEmail(String email) {
		if (TextUtils.isEmpty(email)) {
			return;
		}
		if (mEmails.length() > 0) {
			mEmails.append(',');
		}
		mEmails.append(email);
	}

	public String getEmailsCommaSeparated() {
		return mEmails.toString();
	}
}
