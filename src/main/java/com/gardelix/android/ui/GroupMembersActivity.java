/*
 * Shows the member list of one group, whose JID comes from the launching intent. onCreate finishes
 * early when that extra is empty; otherwise it gets the group from the application's GroupManager,
 * caches its owner flag, and binds the member adapter and click listener to the list. The header
 * title switches to a new-owner prompt when change-owner mode is requested. An invite button
 * appears only for the owner or for groups whose access is ALL. onDestroy dismisses any dialog
 * still showing.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.model.GroupAccess;
import com.gardelix.android.model.GroupInfo;
import com.gardelix.android.service.GroupManager;

public class GroupMembersActivity extends Activity {

	private static final String logTag = GroupMembersActivity.class
			.getSimpleName();
	String groupJid = null;
	boolean changeOwner = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_members_activity);
		Intent intent = getIntent();
		groupJid = intent.getStringExtra("extra_group_jid");
		if (TextUtils.isEmpty(groupJid)) {
			Log.e(logTag, "required extra 'extra_group_jid' missing in intent");
			finish();
			// The return is needed because finish() does not end onCreate, so the code below would
			// still run with an empty JID.
			return;
		}
		// The extra defaults to false, so changeOwner stays false unless the caller sets it.
		if (getIntent().getBooleanExtra("extra_change_owner",
				false)) {
			changeOwner = true;
		}

		groupManager = ((LiveProfile) getApplication())
				.getService().getConnection().getGroupManager();
		GroupInfo groupInfo = groupManager.getGroup(groupJid);
		isOwner = groupInfo.isOwner();

		adapter = new GroupMembersAdapter(this, this);
		listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		NavigationHeaderBar header = (NavigationHeaderBar) findViewById(R.id.header);
		TextView textView = (TextView) header.setCenterLayout(
				R.layout.navigation_header_text).inflate();
		if (changeOwner) {
			textView.setText(getString(R.string.NewOwner));
		} else {
			textView.setText(getString(R.string.GroupMembers));
		}
		header.getLeftButton().setVisibility(View.VISIBLE);
		header.getLeftButton().setText(getString(R.string.BACK));
		header.getLeftButton().setOnClickListener(new BackClickListener(this));
		// Members who are not the owner may invite only when the group's access is ALL.
		if ((groupInfo.isOwner())
				|| (groupInfo.getAccess() == GroupAccess.ALL)) {
			header.getRightButton().setVisibility(View.VISIBLE);
			header.getRightButton().setText(getString(R.string.INVITE));
			header.getRightButton().setOnClickListener(
					new InviteClickListener(this));
		}
	}

	/**
	 * Destroy this activity, and dismiss the dialog that belongs to it
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The dialog is null until one is assigned; dismissing it here keeps its window from
		// outliving the activity.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Field initializers run before onCreate, so this listener already exists when it is attached
	 * to the list.
	 */
	private final OnItemClickListener itemClickListener = new MemberClickListener(
			this);

	private GroupMembersAdapter adapter;
	private ListView listView;

	GroupManager groupManager;

	boolean isOwner = false;

	Dialog dialog = null;
}
