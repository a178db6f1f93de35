/*
 * Shows an incoming group invitation and lets the user accept or decline it. onCreate builds the
 * message from the "from", "group" and "reason" extras and keeps the inviter and group JIDs.
 * onClick passes those JIDs to the group manager and finishes on success.
 */
package com.gardelix.android.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gardelix.android.R;
import com.gardelix.android.app.ServiceActivity;
import com.gardelix.android.database.Contact;

public class GroupInvitationActivity extends ServiceActivity implements
View.OnClickListener {

	private String fromJid;

	private String groupJid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.group_invitation_activity);

		findViewById(R.id.SubscriptionAccept).setOnClickListener(this);
		findViewById(R.id.SubscriptionRefuse).setOnClickListener(this);

		TextView mTVSubscriptText = (TextView) findViewById(R.id.SubscriptionText);

		String group = getIntent().getStringExtra("group");
		String passedReason = getIntent().getStringExtra("reason");
		// A missing or empty reason becomes "" so the format string never prints null.
		String reason = TextUtils.isEmpty(passedReason) ? "" : passedReason;
		// The inviter's nickname comes from the Contact found by the local part of the "from" JID.
		Contact contact = Contact.get(
				org.jivesoftware.smack.util.StringUtils.parseName(
						getIntent().getStringExtra("from")), true);
		String text = String.format(
				getString(R.string.GroupInvitationText),
				contact.getNickname(),
				group,
				reason);

		fromJid = getIntent().getStringExtra("from");
		groupJid = getIntent().getStringExtra("group_jid");

		mTVSubscriptText.setText(text);
	}

	@Override
	public void onClick(View v) {

		// With mService null, either button only shows an internal-error toast and the screen
		// stays open.
		if (mService == null) {
			Toast.makeText(
					GroupInvitationActivity.this,
					getString(R.string.LIVEPROFILE_INTERNAL_ERROR),
					Toast.LENGTH_SHORT)
					.show();
		} else {
			// Each case finishes and returns on success. An IllegalStateException, or a click on
			// any other view, leaves the switch and shows the SubscriptError toast below.
			switch (v.getId()) {
			case R.id.SubscriptionAccept:
				try {
					mService.getConnection()
					.getGroupManager().acceptInvitation(groupJid, fromJid);
					Toast.makeText(
							GroupInvitationActivity.this,
							getString(R.string.GroupJoinMsg),
							Toast.LENGTH_SHORT).show();
					finish();
					return;
				} catch (IllegalStateException e) {
					// Ignore
				}
				break;
			case R.id.SubscriptionRefuse:
				try {
					mService.getConnection()
					.getGroupManager().declineInvitation(groupJid, fromJid);
					Toast.makeText(
							GroupInvitationActivity.this,
							getString(R.string.GroupDeclineMsg),
							Toast.LENGTH_SHORT).show();
					finish();
					return;
				} catch (IllegalStateException e) {
					// Ignore
				}
				break;
			default:
				break;
			}

			Toast.makeText(
					GroupInvitationActivity.this,
					getString(R.string.SubscriptError),
					Toast.LENGTH_SHORT).show();
		}
	}
}
