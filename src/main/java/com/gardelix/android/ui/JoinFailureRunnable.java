/*
 * Shows the generic error toast on JoinGroupActivity; the screen stays open.
 */
package com.gardelix.android.ui;

import android.widget.Toast;

import com.gardelix.android.R;

final class JoinFailureRunnable implements Runnable {
	private final JoinGroupActivity mActivity;

	JoinFailureRunnable(JoinGroupActivity activity) {
		mActivity = activity;
	}

	@Override
	public void run() {
		Toast.makeText(mActivity, R.string.SubscriptError, Toast.LENGTH_SHORT).show();
	}
}
