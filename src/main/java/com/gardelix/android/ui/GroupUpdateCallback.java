/*
 * Receives the outcome of a group update request and ends EditGroupActivity's wait for it.
 */
package com.gardelix.android.ui;

import android.widget.Toast;

import com.gardelix.android.R;
import com.gardelix.android.service.GroupUpdateListener;

/**
 * Ends the wait of EditGroupActivity: stores the picked photo and closes it once the group is
 * updated, or shows the error and lets the user try again.
 */
final class GroupUpdateCallback implements GroupUpdateListener {
	private final EditGroupActivity mActivity;

	GroupUpdateCallback(EditGroupActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onUpdateSuccess(String groupJid) {
		// The photo is stored under the group's JID on the calling thread, before the screen is
		// closed.
		mActivity.storePhoto(groupJid);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mActivity.progressDialog.dismiss();
				mActivity.finish();
			}
		});
	}

	@Override
	public void onUpdateFailure() {
		// runOnUiThread keeps the dialog, button and toast work on the UI thread whatever thread
		// reports; re-enabling rightButton allows another submit.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mActivity.progressDialog.dismiss();
				mActivity.rightButton.setEnabled(true);
				Toast.makeText(mActivity, R.string.update_group_error_title, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
