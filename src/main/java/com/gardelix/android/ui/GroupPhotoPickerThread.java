/*
 * Calls the activity's onClick with the photo container view, reusing the tap path; as a Runnable
 * it runs on whatever thread runs it.
 */
package com.gardelix.android.ui;

import com.gardelix.android.R;

/**
 * Opens the photo picker, as a tap on the photo does.
 */
final class GroupPhotoPickerThread implements Runnable {
	private final EditGroupActivity mActivity;

	GroupPhotoPickerThread(EditGroupActivity activity) {
		mActivity = activity;
	}

	@Override
	public void run() {
		mActivity.onClick(mActivity.findViewById(R.id.photo_container));
	}
}
