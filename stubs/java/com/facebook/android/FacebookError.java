// Stands in for the Facebook Android SDK's com.facebook.android.FacebookError: an error the Graph API replied with.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
