/*
 * Fills JoinGroupActivity's result row from one GroupResult, as a Runnable that touches the
 * activity's views.
 */
package com.gardelix.android.ui;

import android.view.View;

import com.gardelix.android.R;
import com.gardelix.android.xmpp.GroupResult;

/**
 * Shows the group found in JoinGroupActivity's result row.
 */
final class GroupFoundRunnable implements Runnable {
	private final JoinGroupActivity mActivity;
	private final GroupResult mGroup;

	GroupFoundRunnable(JoinGroupActivity activity, GroupResult group) {
		mActivity = activity;
		mGroup = group;
	}

	@Override
	public void run() {
		// The group's own photo is not used; the default image is always shown.
		mActivity.photoView.setImageResource(R.drawable.photo_default);
		mActivity.nameView.setText(mGroup.getName());
		mActivity.messageView.setText(mGroup.getDescription());
		// Made visible only after the name and description are set.
		mActivity.resultContainer.setVisibility(View.VISIBLE);
	}
}
