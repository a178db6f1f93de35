/*
 * Dispatches clicks by comparing the view against the activity's two header buttons; any other
 * view is ignored.
 */
package com.gardelix.android.ui;

import android.view.View;

/**
 * The header buttons of EditGroupActivity: CANCEL closes it, CREATE or UPDATE submits the form.
 */
final class EditGroupHeaderClickListener implements View.OnClickListener {
	private final EditGroupActivity mActivity;

	EditGroupHeaderClickListener(EditGroupActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onClick(View view) {
		if (view == mActivity.leftButton) {
			mActivity.finish();
		} else if (view == mActivity.rightButton) {
			// A null groupJid means no group exists yet, so one is created; otherwise the existing
			// group is updated.
			if (mActivity.groupJid == null) {
				mActivity.submitCreate();
			} else {
				mActivity.submitUpdate();
			}
		}
	}
}
