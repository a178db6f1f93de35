// Stands in for the Facebook Android SDK's com.facebook.android.DialogError: a sign-in that could not reach Facebook.
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
