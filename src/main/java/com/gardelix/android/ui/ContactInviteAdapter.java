/*
 * Backs the invite screen's expandable list with two in-memory lists of contacts, read once from
 * the local contact table. Taps go through toggle, which moves a contact between the lists and
 * refreshes the view; getPickedJids then reads the picked list for the invitation. Rows are drawn
 * by GroupMembersAdapter.bindContact.
 */
package com.gardelix.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.gardelix.android.R;
import com.gardelix.android.database.Contact;
import com.gardelix.android.database.LiveProfileDBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Two groups: 0 holds the contacts picked for the invitation, 1 the other contacts. A tap moves a
 * contact to the other group.
 */
final class ContactInviteAdapter extends BaseExpandableListAdapter {
	private final GroupAddMembers mActivity;
	private final LayoutInflater mInflater;
	private final List<Contact> mPicked = new ArrayList<Contact>();
	private final List<Contact> mContacts = new ArrayList<Contact>();

	ContactInviteAdapter(GroupAddMembers activity, Context context) {
		mActivity = activity;
		mInflater = LayoutInflater.from(context);
		// Reads only the pin column, sorted by nickname, so every contact starts unpicked and in
		// nickname order; each pin becomes a Contact.
		Cursor cursor = LiveProfileDBHelper.getInstance(context).getReadableDatabase().query(
				LiveProfileDBHelper.TABLE_CONTACT, new String[]{"pin"}, null, null, null, null, "nickname");
		while (cursor.moveToNext()) {
			mContacts.add(Contact.get(cursor.getString(0), true));
		}
		cursor.close();
	}

	void toggle(int groupPosition, int childPosition) {
		// Removes from the tapped group and appends to the other: 1 - 0 is 1 and 1 - 1 is 0. A
		// contact moved back lands at the end, so group 1 is no longer in nickname order.
		Contact contact = getList(groupPosition).remove(childPosition);
		getList(1 - groupPosition).add(contact);
		notifyDataSetChanged();
	}

	/**
	 * JIDs come out in the order the contacts were picked; the list is empty when nothing is
	 * picked.
	 */
	List<String> getPickedJids() {
		List<String> jids = new ArrayList<String>();
		for (Contact contact : mPicked) {
			jids.add(contact.getJid());
		}
		return jids;
	}

	private List<Contact> getList(int groupPosition) {
		return groupPosition == 0 ? mPicked : mContacts;
	}

	@Override
	public int getGroupCount() {
		return 2;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getList(groupPosition).size();
	}

	@Override
	public List<Contact> getGroup(int groupPosition) {
		return getList(groupPosition);
	}

	@Override
	public Contact getChild(int groupPosition, int childPosition) {
		return getList(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions, which shift after each toggle; hasStableIds returns false to
		// match.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView header = (TextView) (convertView == null ? mInflater.inflate(R.layout.list_header, null) : convertView);
		// For example: "Invite (2)".
		header.setText((groupPosition == 0 ? "Invite" : "Contacts") + " (" + getChildrenCount(groupPosition) + ")");
		return header;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		return GroupMembersAdapter.bindContact(mActivity, mInflater, convertView, getChild(groupPosition, childPosition));
	}
}
