/*
 * Hides JoinGroupActivity's result row, so no earlier search result stays shown, and toasts that
 * nothing was found.
 */
package com.gardelix.android.ui;

import android.view.View;
import android.widget.Toast;

import com.gardelix.android.R;

final class GroupNotFoundRunnable implements Runnable {
	private final JoinGroupActivity mActivity;

	GroupNotFoundRunnable(JoinGroupActivity activity) {
		mActivity = activity;
	}

	@Override
	public void run() {
		mActivity.resultContainer.setVisibility(View.GONE);
		Toast.makeText(mActivity, R.string.item_not_found, Toast.LENGTH_SHORT).show();
	}
}
