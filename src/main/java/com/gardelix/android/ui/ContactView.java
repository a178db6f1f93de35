/*
 * Shows one contact's profile in a scrolling view: a header with photo, names, location and
 * status, a list of key/value rows, and a warning box with a retry button that replaces them when
 * loading fails. The contact comes from setContact, and loading is driven by the service
 * connection: when the connection authenticates, the connectivity listener calls refresh, which
 * fetches the profile on a background thread and hands it to loadProfile on the UI thread. One
 * progress dialog, held in a field, covers each load; loadProfile and the refresh box dismiss it,
 * and cancelling it shows the refresh box. onResume and onPause attach and detach the listener in
 * step with the activity.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardelix.android.R;
import com.gardelix.android.database.Contact;
import com.gardelix.android.service.ConnectivityListener;
import com.gardelix.android.service.LiveProfileService;
import com.gardelix.android.utils.ThumbnailUtils;
import com.gardelix.android.xmpp.Profile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public class ContactView extends ScrollView {
	private static final String TAG = ContactView.class.getSimpleName();

	private final Activity mActivity;
	private Resources mResources;
	private LayoutInflater mInflater;

	private RelativeLayout mHeader = null;
	private TextView mStatusMessage = null;
	private ImageView mPhoto = null;
	private LinearLayout mAttributes = null;
	private TextView mDisplayName = null;
	private TextView mFullName = null;
	private TextView mLocation = null;
	private LinearLayout mWarning = null;
	private Button mWarningButton = null;

	private Contact mContact = null;
	private LiveProfileService mService;
	
	private ProgressDialog 	mDlgProgress;

	/**
	 * The only constructor is the layout-inflation one, and its context must be an Activity
	 * because of the cast.
	 */
	public ContactView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = (Activity) context;
	}

	@Override
	protected void onFinishInflate() {
		mInflater = mActivity.getLayoutInflater();
		mResources = mActivity.getResources();

		mHeader = (RelativeLayout) findViewById(R.id.contactview_header);
		mStatusMessage = (TextView) findViewById(R.id.contactview_status_message);
		mPhoto = (ImageView) findViewById(R.id.contactview_photo);
		mPhoto.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// With no contact or an empty PIN a tap does nothing; otherwise ViewPhotoActivity
				// opens with a picture address built from the lower-cased PIN and a size of 350.
				if (mContact != null) {
					final String contactPin = mContact.getPin();
					if(!TextUtils.isEmpty(contactPin)) {
						final Intent i = new Intent(mActivity, ViewPhotoActivity.class);
						i.putExtra("INTENT_EXTRA_PHOTO_URL", 
							"http://internalbetaapi.chatplace.example/user/"+
							mContact.getPin().toLowerCase()+
							"/picture?size=350"
						);
						mActivity.startActivity(i);
					}
				}
			}
		});
		mDisplayName = (TextView) findViewById(R.id.contactview_displayname);
		mFullName = (TextView) findViewById(R.id.contactview_fullname);
		mLocation = (TextView) findViewById(R.id.contactview_location);
		mAttributes = (LinearLayout) findViewById(R.id.contactview_profile);
		mWarning = (LinearLayout) findViewById(R.id.contact_warning);

		mWarningButton = (Button) findViewById(R.id.contact_warning_button);
		mWarningButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The retry button shows the dialog again and starts a new fetch.
				startProgressBar(null, "Refreshing profile...");
				refresh();
			}
		});

		BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(mResources, R.drawable.striped_background));
		background.setTileModeX(Shader.TileMode.REPEAT);
		setBackgroundDrawable(background);
	}

	/**
	 * The dialog is shown before anything else. With a null service it stays up until the user
	 * cancels it or onServiceConnected is called later.
	 */
	public void onResume(LiveProfileService service) {
		startProgressBar(null, "Loading profile...");
		
		if(service != null) {
			onServiceConnected(service);
		}
		else {
			mService = null;
		}
	}

	public void onPause() {
		// The listener is removed before onServiceDisconnected clears mService, because removing
		// it needs that reference.
		if(mService != null) {
			mService.getConnection().removeConnectivityListener(mConnectivityListener);
		}
		stopProgressBar();
		onServiceDisconnected();
	}

	public void onServiceConnected(LiveProfileService service) {
		mService = service;
		// An already-authenticated connection reports no new authentication event, so the listener
		// is called directly to start the first fetch; registering it afterwards covers later
		// authentications.
		if(mService.getConnection().isAuthenticated()) {
			mConnectivityListener.onAuthenticated();
		}
		mService.getConnection().addConnectivityListener(mConnectivityListener);
	}

	public void onServiceDisconnected() {
		mService = null;
	}

	/**
	 * An existing dialog is only shown again, with its first message: a retry while "Loading
	 * profile..." is still open keeps that text rather than "Refreshing profile...".
	 */
	private void startProgressBar(String title, String message) {
		if (mDlgProgress == null) {
			mDlgProgress = ProgressDialog.show(mActivity, title, message);
			mDlgProgress.setCancelable(true);
			// Cancelling the dialog (for example with back) swaps the profile for the warning box,
			// so the retry button stays reachable.
			mDlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showRefreshBox();
				}
			});
		}
		mDlgProgress.show();
	}

	private void stopProgressBar() {
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
			// Clearing the field makes the next startProgressBar build a new dialog.
			mDlgProgress = null;
		}
	}

	private void showRefreshBox() {
		// Posted to the UI thread because the worker thread in refresh calls this method.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mHeader.setVisibility(View.GONE);
				mAttributes.setVisibility(View.GONE);
				mWarning.setVisibility(View.VISIBLE);
				stopProgressBar();
			}
		});
	}

	/**
	 * Border visibility depends on the row's place in the list. With keyCount 3, row 0 hides its
	 * top border, row 2 hides its bottom border, and row 1 shows both; a single row hides both.
	 * INVISIBLE keeps the border's space, so every row keeps the same height.
	 */
	private View generateAttributeView(String aKey, String aValue, int position, int keyCount) {
		View view = mInflater.inflate(R.layout.contact_attribute_item, null);
		
		TextView key = (TextView) view.findViewById(R.id.key);
		TextView value = (TextView) view.findViewById(R.id.value);	
		View borderTop = view.findViewById(R.id.border_top);
		View borderBottom = view.findViewById(R.id.border_bottom);

		key.setText(aKey);
		value.setText(aValue);

		borderTop.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
		borderBottom.setVisibility(position == keyCount - 1 ? View.INVISIBLE : View.VISIBLE);

		return view;
	}

	private void refresh() {
		// Each call starts a new thread so that the profile fetch runs off the UI thread.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// When not connected or not authenticated, nothing happens. The dialog stays until
				// it is cancelled or a later authentication calls refresh again. The field is read
				// once, as onPause clears it on the UI thread.
				final LiveProfileService service = mService;
				if(service != null && service.getConnection().isAuthenticated()) {
					if (mContact == null) {
						Log.w(TAG, "Unable to get contact details.");
						showRefreshBox();
					} else {
						Profile contactProfile = null;
						try {
							contactProfile = service.getConnection().getProfile(mContact.getJid(), true);
						} catch (NullPointerException e) {
							Log.w(TAG, "NullPointerException when getting profile.", e);
						}
						
						if (contactProfile == null) {
							Log.w(TAG, "Unable to get contact details.");
							showRefreshBox();
						} else {
							final Profile finalProfile = contactProfile;
							// loadProfile touches views, so the result goes back to the UI thread.
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									loadProfile(finalProfile);
								}
							});
						}
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Only onAuthenticated is overridden; each authentication triggers one new fetch.
	 */
	private ConnectivityListener mConnectivityListener = new ConnectivityListener() {
		public void onAuthenticated() {
			refresh();
		}
	};

	/**
	 * Only stores the contact; it is used by the next refresh and loadProfile and does not start a
	 * load itself.
	 */
	public void setContact(Contact contact) {
		mContact = contact;
	}

	private void loadProfile(Profile profile) {
		if (profile != null) {
			// Old rows are removed so that a repeated load does not stack a second set under the
			// first.
			mAttributes.removeAllViews();

			// LinkedHashMap keeps insertion order, so the rows appear as PIN, then Birthday and
			// Friends when they are present.
			Map<String, String> attributes = new LinkedHashMap<String, String>();

			String photoURL = profile.get(Profile.PHOTO);

			ThumbnailUtils.handleThumbnailView(mActivity, mPhoto, photoURL, R.drawable.photo_default);

			// Get the PIN and display this regardless.
			String username = "";
			// The PIN comes from the contact's JID, or from the connection's own user when there
			// is no contact, or from an empty string. StringUtils.parseName keeps the part before
			// '@', so "abc12@host/res" gives "abc12", which becomes "ABC12".
			if (mContact != null) {
				username = mContact.getJid();
			} else if (mService != null) {
				username = mService.getConnection().getUser();
			}
			final String pin = StringUtils.parseName(username).toUpperCase();
			attributes.put("ChatPlace PIN", pin);

			String displayName = profile.get(Profile.NICKNAME);
			if (!TextUtils.isEmpty(displayName)) {
				mDisplayName.setText(displayName);
			} else {
				mDisplayName.setText(pin);
			}

			// trim removes the joining space when one part is empty, so first name "" and last
			// name "Lee" give "Lee".
			String fullname = (profile.get(Profile.FIRSTNAME) + " " + profile.get(Profile.LASTNAME)).trim();
			if (!TextUtils.isEmpty(fullname)) {
				mFullName.setText(fullname);
			} else {
				mFullName.setText("");
			}

			String location = profile.get(Profile.LOCATION);
			if (!TextUtils.isEmpty(location)) {
				mLocation.setText(location);
			} else {
				mLocation.setText(null);
			}

			// The status line comes from the Contact record, not from the fetched profile, and it
			// is hidden when there is none.
			if (mContact != null) {
				String statusMessage = mContact.getStatus();
				if (!TextUtils.isEmpty(statusMessage)) {
					mStatusMessage.setText(statusMessage);
					mStatusMessage.setVisibility(View.VISIBLE);
				} else {
					mStatusMessage.setVisibility(View.GONE);
				}
			} else {
				mStatusMessage.setVisibility(View.GONE);
			}

			final String bday = profile.get(Profile.BIRTHDAY);
			if (!TextUtils.isEmpty(bday)) {
				// The birthday must be in yyyy-MM-dd form and is shown without its year, so
				// "1990-03-05" becomes "Mar 5" in an English locale. If parsing fails, the error
				// is only logged and no Birthday row is added.
				final SimpleDateFormat format_good = new SimpleDateFormat("MMM d");
				final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				try {
					Date parsed = format.parse(bday);
					final String pretty = format_good.format(parsed);
					attributes.put("Birthday", pretty);
				} catch (ParseException e) {
					Log.e(TAG, "Unable to parse bday!", e);
				} 
			}

			final String friends = profile.get(Profile.FRIENDS);
			if(!TextUtils.isEmpty(friends)) {
				attributes.put("Friends", friends); 
			}

			// Count filled in fields so we know how many to expect
			int size = attributes.size();
			// The total row count is passed with each index so that the last row knows to hide its
			// bottom border.
			int i = 0;
			for (Map.Entry<String, String> entry : attributes.entrySet()) {
				mAttributes.addView(generateAttributeView(entry.getKey(), entry.getValue(), i, size), i);
				i++;
			}
		}
		
		// These run even when the profile is null, showing the header and hiding the warning box.
		mHeader.setVisibility(View.VISIBLE);
		mAttributes.setVisibility(View.VISIBLE);
		mWarning.setVisibility(View.GONE);
		stopProgressBar();
	}
}
