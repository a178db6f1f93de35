/*
 * Starts GroupAddMembers with the group's JID under the extra key "extra_group_jid", which the
 * target screen must read under the same name.
 */
package com.gardelix.android.ui;

import android.content.Intent;
import android.view.View;

/**
 * Opens GroupAddMembers for the group shown.
 */
final class InviteClickListener implements View.OnClickListener {
	private final GroupMembersActivity mActivity;

	InviteClickListener(GroupMembersActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(mActivity, GroupAddMembers.class);
		intent.putExtra("extra_group_jid", mActivity.groupJid);
		mActivity.startActivity(intent);
	}
}
