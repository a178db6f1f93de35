/*
 * Sends invitations for the JIDs picked in the activity's inviteAdapter, in pick order; an empty
 * pick list is passed on unchanged.
 */
package com.gardelix.android.ui;

import android.view.View;

/**
 * Invites the picked contacts, with no reason given.
 */
final class InviteButtonClickListener implements View.OnClickListener {
	private final GroupAddMembers mActivity;

	InviteButtonClickListener(GroupAddMembers activity) {
		mActivity = activity;
	}

	@Override
	public void onClick(View view) {
		mActivity.sendInvitations(mActivity.inviteAdapter.getPickedJids(), null);
	}
}
