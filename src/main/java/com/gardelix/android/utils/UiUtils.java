/*
 * Wraps toast display so that callers on background threads can show one.
 */
package com.gardelix.android.utils;

import android.app.Activity;
import android.widget.Toast;

public class UiUtils {
	/**
	 * May be called from any thread; the toast is shown on the UI thread.
	 */
	public static void showToast(final Activity activity, final CharSequence text, final int duration) {
		// The activity and arguments are final so the posted Runnable can read them later on the
		// UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, text, duration).show();
			}
		});
	}
}
