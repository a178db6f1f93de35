/*
 * Finishes the GroupMembersActivity when the view this listener is set on is clicked.
 */
package com.gardelix.android.ui;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
	private final GroupMembersActivity mActivity;

	BackClickListener(GroupMembersActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onClick(View view) {
		mActivity.finish();
	}
}
