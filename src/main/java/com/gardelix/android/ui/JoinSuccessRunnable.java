/*
 * Confirms the join with a toast, hides the keyboard and closes JoinGroupActivity, in that order.
 */
package com.gardelix.android.ui;

import android.widget.Toast;

import com.gardelix.android.R;

final class JoinSuccessRunnable implements Runnable {
	private final JoinGroupActivity mActivity;

	JoinSuccessRunnable(JoinGroupActivity activity) {
		mActivity = activity;
	}

	@Override
	public void run() {
		Toast.makeText(mActivity, R.string.GroupJoinMsg, Toast.LENGTH_SHORT).show();
		mActivity.hideKeyboard();
		mActivity.finish();
	}
}
