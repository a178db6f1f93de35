/*
 * Holds the SMS and conversation content URIs and changes a stored SMS's box type through the
 * content resolver.
 */
package com.gardelix.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

/**
 * The system SMS/MMS provider's URIs.
 */
public class SmsUtils {
	public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	public static final Uri SMS_CONVERSATIONS_CONTENT_URI = Uri.parse("content://sms/conversations");
	public static final Uri CONVERSATION_CONTENT_URI = Uri.parse("content://mms-sms/conversations");
	/**
	 * The conversations URI with the query parameter simple=true added.
	 */
	public static final Uri allThreadsUri = CONVERSATION_CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();

	/**
	 * Files an SMS under a box type (2 sent, 5 failed, 6 queued); a sent one is marked read.
	 */
	public static boolean moveMessageToFolder(Context context, Uri uri, int folder) {
		// A null URI returns false without touching the provider.
		if (uri == null) {
			return false;
		}
		ContentValues values = new ContentValues(2);
		values.put("type", folder);
		if (folder == Telephony.Sms.MESSAGE_TYPE_SENT) {
			values.put("read", 1);
		}
		// True only when exactly one row was updated; no matching row gives false.
		return context.getContentResolver().update(uri, values, null, null) == 1;
	}
}
