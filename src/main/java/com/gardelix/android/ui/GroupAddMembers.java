/*
 * Lets the user pick contacts and invite them to the group named by "extra_group_jid". onCreate
 * binds a ContactInviteAdapter to the contact list, expands the list's second group and wires the
 * INVITE header button. sendInvitations passes the chosen JIDs to the group manager and reports
 * the outcome in a toast.
 */
package com.gardelix.android.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardelix.android.R;
import com.gardelix.android.app.ServiceActivity;
import com.gardelix.android.database.Contact;
import com.gardelix.android.service.LiveProfileService;

import java.util.List;

public class GroupAddMembers extends ServiceActivity {
	private static final String logTag = GroupAddMembers.class.getSimpleName();

	private String groupJid = null;

	ContactListView contactList;
	ContactInviteAdapter inviteAdapter;

	private final ExpandableListView.OnChildClickListener childClickListener = new InviteChildClickListener(
			this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.group_add_members);

		groupJid = getIntent().getStringExtra("extra_group_jid");
		// Without a group JID the activity finishes before any view is wired; onDestroy still runs
		// and reaches the list through findViewById.
		if (TextUtils.isEmpty(groupJid)) {
			Log.e(logTag, "required extra 'extra_group_jid' missing in intent");
			finish();
		} else {
			inviteAdapter = new ContactInviteAdapter(this, this);

			NavigationHeaderBar header = (NavigationHeaderBar) findViewById(R.id.header);
			TextView tv = (TextView) header.setCenterLayout(
					R.layout.navigation_header_text).inflate();
			tv.setText(getString(R.string.INVITE_USER));

			Button button = header.getRightButton();
			button.setVisibility(View.VISIBLE);
			button.setText(getString(R.string.INVITE));
			button.setOnClickListener(new InviteButtonClickListener(this));

			contactList = (ContactListView) findViewById(R.id.contactlistview);
			contactList.setAdapter(inviteAdapter);
			contactList.setOnChildClickListener(childClickListener);

			// Opens the adapter's second group (index 1) at start.
			contactList.expandGroup(1);
		}
	}

	@Override
	protected void onDestroy() {
		// The layout's list starts its own adapter's thread when inflated, even when onCreate
		// finishes at once: it ends here.
		((ContactListView) findViewById(R.id.contactlistview)).shutdown();
		super.onDestroy();
	}

	final void sendInvitations(List<String> members, String reason) {
		// An empty selection just closes the screen, with no toast.
		if (members.size() == 0) {
			finish();
		} else {

			Contact profile = null;
			// With exactly one member, the contact is looked up by the local part of its JID so
			// the toast can name them. With several members, profile stays null and the general
			// messages are used.
			boolean multi = (members.size() != 1);
			if (!multi) {
				profile = Contact
						.get(org.jivesoftware.smack.util.StringUtils.parseName(
								members.get(0)), false);
			}

			// A null mService skips the send and falls through to the failure toast.
			LiveProfileService ps = mService;

			if (ps != null) {
				try {
					ps.getConnection().getGroupManager().inviteMembers(
							groupJid,
							members,
							reason);

					Toast.makeText(
							GroupAddMembers.this,
							multi ? getString(R.string.YOUR_INVITATIONS_HAVE_BEEN_SENT) :
								getString(R.string.YOUR_INVITATION_HAS_BEEN_SENT_TO, profile.getNickname()),
							Toast.LENGTH_SHORT).show();

					// Success closes the screen and returns, so the failure toast below is reached
					// only when mService is null or inviteMembers threw.
					finish();

					return;
				} catch (Exception e) {
					// Any exception is logged as a warning and reported by the toast below, and
					// the screen stays open.
					Log.w(logTag, e);
				}
			}

			Toast.makeText(
					GroupAddMembers.this,
					multi ? getString(R.string.UNABLE_TO_SEND_INVITATIONS) :
						getString(R.string.UNABLE_TO_SEND_INVITATION_TO, profile.getNickname()),
					Toast.LENGTH_SHORT).show();
		}
	}
}
