package com.gardelix.android.ui;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * Moves a tapped contact between the picked and unpicked groups through the adapter's toggle.
 */
final class InviteChildClickListener implements ExpandableListView.OnChildClickListener {
	private final GroupAddMembers mActivity;

	InviteChildClickListener(GroupAddMembers activity) {
		mActivity = activity;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		mActivity.inviteAdapter.toggle(groupPosition, childPosition);
		// Returning true marks the click as handled, so the list does no default handling of its
		// own.
		return true;
	}
}
