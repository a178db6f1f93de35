/*
 * Lists a group's member JIDs. The constructor starts a background thread that asks groupManager
 * for the members, then posts to the UI thread, which either swaps in the new list and refreshes
 * or shows an error toast; until then the list is empty. bindContact is the row builder shared
 * with the invite and recommendation lists.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardelix.android.R;
import com.gardelix.android.database.Contact;
import com.gardelix.android.utils.ThumbnailUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The JIDs of the group's owners and members, fetched from the room on a thread of its own.
 */
final class GroupMembersAdapter extends BaseAdapter {
	private static final String TAG = GroupMembersAdapter.class.getSimpleName();

	private final GroupMembersActivity mActivity;
	private final LayoutInflater mInflater;
	private List<String> mMembers = new ArrayList<String>();

	GroupMembersAdapter(GroupMembersActivity activity, Context context) {
		mActivity = activity;
		mInflater = LayoutInflater.from(context);
		// mActivity must be set before the thread starts, because the thread reads groupManager
		// and groupJid from it.
		new Thread(new Runnable() {
			public void run() {
				List<String> members = null;
				try {
					members = mActivity.groupManager.getMembers(mActivity.groupJid);
				} catch (Exception e) {
					Log.w(TAG, "Unable to get members of " + mActivity.groupJid + ".", e);
				}
				// Copied into a final local so the UI-thread Runnable can capture it; null means
				// the fetch threw.
				final List<String> result = members;
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (result == null) {
							Toast.makeText(mActivity, R.string.SubscriptError, Toast.LENGTH_SHORT).show();
						} else {
							// The list is replaced only on the UI thread, where getCount and
							// getView read it.
							mMembers = result;
							notifyDataSetChanged();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Fills a contact_list_item row with the contact's name and photo; the group screens' lists
	 * share it.
	 */
	static View bindContact(Activity activity, LayoutInflater inflater, View row, Contact contact) {
		// These three views are hidden only on a fresh row; the shown adapters build every row
		// here, so a reused row already has them hidden.
		if (row == null) {
			row = inflater.inflate(R.layout.contact_list_item, null);
			row.findViewById(R.id.contactlistmsgperso).setVisibility(View.GONE);
			row.findViewById(R.id.new_messages).setVisibility(View.GONE);
			row.findViewById(R.id.contactlistitem_when).setVisibility(View.GONE);
		}
		((TextView) row.findViewById(R.id.contactlistpseudo)).setText(contact.getNickname());
		ThumbnailUtils.handleThumbnailView(activity, (ImageView) row.findViewById(R.id.contactlistphoto),
				contact.getPhoto(), R.drawable.photo_default);
		return row;
	}

	@Override
	public int getCount() {
		return mMembers.size();
	}

	@Override
	public String getItem(int position) {
		return mMembers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// parseName keeps the part of the JID before '@', so "abc@host/res" gives "abc".
		return bindContact(mActivity, mInflater, convertView,
				Contact.get(StringUtils.parseName(getItem(position)), false));
	}
}
