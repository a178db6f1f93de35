/*
 * Handles taps in the members list while the activity is in owner-change mode. A tap opens a
 * confirm dialog naming the member; OK hands ownership to that member through groupManager and
 * closes the screen.
 */
package com.gardelix.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.gardelix.android.R;
import com.gardelix.android.database.Contact;

import org.jivesoftware.smack.util.StringUtils;

/**
 * While an owner picks a new owner, a tap on a member asks to confirm and hands the group over.
 */
final class MemberClickListener implements AdapterView.OnItemClickListener {
	private final GroupMembersActivity mActivity;

	MemberClickListener(GroupMembersActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Both flags must be set, owner-change mode and the current user being an owner; otherwise
		// taps do nothing.
		if (!mActivity.changeOwner || !mActivity.isOwner) {
			return;
		}
		final String member = (String) parent.getItemAtPosition(position);
		// The dialog is kept in mActivity.dialog and shows the nickname, but the full JID is what
		// changeOwner receives.
		mActivity.dialog = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.NewOwner)
				.setMessage(Contact.get(StringUtils.parseName(member), false).getNickname())
				.setNegativeButton(R.string.CANCEL, null)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							mActivity.groupManager.changeOwner(mActivity.groupJid, member);
							mActivity.finish();
						} catch (Exception e) {
							Toast.makeText(mActivity, R.string.SubscriptError, Toast.LENGTH_SHORT).show();
						}
					}
				}).show();
	}
}
