/*
 * Sends a roster add for the tapped recommendation's PIN and reports the outcome with a toast.
 */
package com.gardelix.android.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.gardelix.android.R;
import com.gardelix.android.database.Contact;

/**
 * A tap adds the recommended user as a contact, as the add-contacts screen does.
 */
final class RecommendationClickListener implements AdapterView.OnItemClickListener {
	private final UserRecommendationsActivity mActivity;

	RecommendationClickListener(UserRecommendationsActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Contact contact = (Contact) parent.getItemAtPosition(position);
		// On success the row is removed from the RecommendationsAdapter, which this cast requires
		// the list to use; on failure the row stays and can be tapped again.
		if (mActivity.connection.getRoster().addContact(contact.getPin())) {
			Toast.makeText(mActivity, R.string.AddCContactAdded, Toast.LENGTH_SHORT).show();
			((RecommendationsAdapter) parent.getAdapter()).remove(contact);
		} else {
			Toast.makeText(mActivity, R.string.AddCContactAddedError, Toast.LENGTH_SHORT).show();
		}
	}
}
