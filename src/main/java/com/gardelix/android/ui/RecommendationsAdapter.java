/*
 * Holds the recommended contacts for a list. The constructor sends the request with this adapter
 * as the callback; onRecommendations later replaces the list on the UI thread, and remove drops a
 * contact once it has been added.
 */
package com.gardelix.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.gardelix.android.R;
import com.gardelix.android.database.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * The recommended users; asks for them when created.
 */
final class RecommendationsAdapter extends BaseAdapter implements RecommendationsCallback {
	/**
	 * Shared by all instances and bumped before each request, so the first request gets id 1 and
	 * the next gets 2.
	 */
	private static int sRequestId = 0;

	private final UserRecommendationsActivity mActivity;
	private final LayoutInflater mInflater;
	private List<Contact> mContacts = new ArrayList<Contact>();

	RecommendationsAdapter(UserRecommendationsActivity activity, Context context) {
		mActivity = activity;
		mInflater = LayoutInflater.from(context);
		activity.requestRecommendations(++sRequestId, this);
	}

	@Override
	public void onRecommendations(final List<Contact> contacts) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Null keeps the current list, which is empty on first load, and only shows the
				// timeout toast.
				if (contacts == null) {
					Toast.makeText(mActivity, R.string.request_timeout, Toast.LENGTH_SHORT).show();
				} else {
					// The callback's own list is kept, so remove changes that list too.
					mContacts = contacts;
					notifyDataSetChanged();
				}
			}
		});
	}

	void remove(Contact contact) {
		mContacts.remove(contact);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mContacts.size();
	}

	@Override
	public Contact getItem(int position) {
		return mContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return GroupMembersAdapter.bindContact(mActivity, mInflater, convertView, getItem(position));
	}
}
