/*
 * Shows the contact list as a grouped, expanded list and turns a tap on a child row into the
 * matching screen. The hosting activity passes its lifecycle and service binding through onResume,
 * onPause, onServiceConnected, onServiceDisconnected and shutdown, and each of these hands the
 * call on to the one ContactListAdapter built in the constructor. The child-click listener reads
 * the tapped row's cursor to choose between a subscription screen and a chat screen.
 * confirmDeleteContactDialog uses the stored service, when there is one, to remove a contact from
 * the roster.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.gardelix.android.R;
import com.gardelix.android.database.Contact;
import com.gardelix.android.database.Conversation;
import com.gardelix.android.service.LiveProfileService;
import com.gardelix.android.service.RosterAdapter;
import com.gardelix.android.utils.PinUtils;

import org.jivesoftware.smack.XMPPException;

public class ContactListView extends ExpandableListView {
	private static final String TAG = ContactListView.class.getSimpleName();

	protected final Activity mActivity;

	private final ContactListAdapter mAdapter;

	protected LiveProfileService mService;

	public ContactListView(Context context) {
		this(context, null);
	}

	public ContactListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The cast requires the inflating context to be an Activity; any other context fails here
		// with a ClassCastException.
		mActivity = (Activity) context;

		// A null indicator removes the expand/collapse arrow drawn beside each group header.
		setGroupIndicator(null);
		setVerticalScrollBarEnabled(false);
		setDivider(null);
		setDividerHeight(0);
		// Field initialisers run before the rest of the constructor body, so mOnChildClickListener
		// is already assigned at this point.
		setOnChildClickListener(mOnChildClickListener);

		mAdapter = new ContactListAdapter(mActivity);
		setAdapter(mAdapter);

		// Only the X tile mode is set, so the striped bitmap repeats across the width alone.
		BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.striped_background));
		background.setTileModeX(Shader.TileMode.REPEAT);
		setBackgroundDrawable(background);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
	}

	/**
	 * The adapter is resumed first so that getGroupCount reflects its refreshed groups; each group
	 * is then expanded, from the last down to the first, and the loop does nothing when there are
	 * no groups.
	 */
	public void onResume(int initialTab) {
		mAdapter.onResume(initialTab);
		for(int i = mAdapter.getGroupCount() - 1; i >= 0; --i) {
			expandGroup(i);
		}
	}


	public void onPause() {
		mAdapter.onPause();
	}

	public void onServiceConnected(LiveProfileService service) {
		mService = service;
		mAdapter.onServiceConnected(mService);
	}

	public void onServiceDisconnected() {
		mService = null;
		mAdapter.onServiceDisconnected();
	}

	public void shutdown() {
		mAdapter.shutdown();
	}

	private final OnChildClickListener mOnChildClickListener = new OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			boolean handled = false;
			ExpandableListAdapter a = getExpandableListAdapter();
			// Returning false reports the click as unhandled, so the list view's default
			// child-click behaviour still applies.
			if(a == null || !(a instanceof ContactListAdapter)) {
				return handled;
			}

			final ContactListAdapter adapter = (ContactListAdapter)a;

			final Cursor cursor = adapter.getChild(groupPosition, childPosition);
			if(cursor == null) {
				// A fresh RuntimeException is passed only to put the caller's stack trace in the
				// log; the click stays unhandled.
				Log.w(TAG,
					"[ContactListView.OnChildClickListener.onChildClick] cursor null! groupPos=" +
						groupPosition + ", childPos=" + childPosition, new RuntimeException()
				);
			}
			else {
				handled = true;
				// Subscription rows pass column 1 through PinUtils.createJidFromPin as the "from"
				// extra. Other rows use column 0 as an id, and for conversation rows column 2
				// picks the extra key: with column 0 = 7, a row whose column 2 equals
				// Conversation.TYPE_LPMS sends conversation_id=7 and any other type sends
				// thread_id=7.
				if(adapter.isPosForSubscriptions(groupPosition)) {
					final Intent i = new Intent(mActivity, SubscriptionActivity.class);
					i.putExtra("from", PinUtils.createJidFromPin(cursor.getString(1)));
					mActivity.startActivity(i);
				}
				else {
					final Intent i = new Intent(mActivity, ChatActivity.class);
					if(adapter.isPosForConversations(groupPosition)) {
						if(cursor.getInt(2) == Conversation.TYPE_LPMS) {
							i.putExtra("conversation_id", cursor.getInt(0));
						}
						else {
							i.putExtra("thread_id", cursor.getInt(0));
						}
					}
					else {
						// Rows outside the subscription and conversation groups are treated as
						// contacts, with column 0 as contact_id.
						i.putExtra("contact_id", cursor.getInt(0));
					}
					mActivity.startActivity(i);
				}
			}
			return handled;
		}
	};

	/**
	 * The dialog is not cancellable, so the back key does not dismiss it and only Yes or No closes
	 * it.
	 */
	public void confirmDeleteContactDialog(Contact contact) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder
			.setMessage("Are you sure you want to delete " + contact.getNickname() + " as a contact?")
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						// Without a service (not bound yet, or lost) the removal is reported as offline.
						final RosterAdapter roster = (mService != null) ? mService.getConnection().getRoster() : null;
						if (roster == null) {
							Toast.makeText(mActivity, "Unable to remove " + contact.getNickname() + " while offline.", Toast.LENGTH_SHORT).show();
						} else {
							// An IllegalStateException from deleteContact gets the same offline
							// toast as a missing roster.
							try {
								roster.deleteContact(contact.getPin());
								Toast.makeText(mActivity, "Successfully removed " + contact.getNickname() + " from your contact list.", Toast.LENGTH_SHORT).show();
							} catch (IllegalStateException e) {
								Toast.makeText(mActivity, "Unable to remove " + contact.getNickname() + " while offline.", Toast.LENGTH_SHORT).show();
							}
						}
					} catch (XMPPException e) {
						// An XMPPException from the roster lookup or the deletion is only logged,
						// and the user sees no toast.
						Log.w(TAG, "Unable to delete contact " + contact.getNickname() + ".", e);
					}
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		WindowManager.LayoutParams lp = alert.getWindow().getAttributes();
		// A dim amount of 0 turns off the darkening behind the dialog, and the blur flag requests
		// a blur in its place.
		lp.dimAmount = 0.0f;
		alert.getWindow().setAttributes(lp);
		alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		alert.show();
	}
}
