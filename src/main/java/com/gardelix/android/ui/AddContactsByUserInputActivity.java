/*
 * Lets the user look up contacts to add. The lookup can use a typed PIN, phone number or e-mail, a
 * Twitter name, or the user's Facebook friend list, chosen by an int extra in the launching
 * intent. Each search runs in FindContactsTask: onPreExecute shows a progress dialog,
 * doInBackground classifies the input and calls the service connection's findContacts, and
 * onPostExecute hands the sorted result to onFindContactsTaskComplete. That method stores the
 * result in the "found" group of mContactToGroup and refreshes ContactsAdapter. The map is shared
 * by the task callback, the adapter and the row button listener, each of which locks on it. In
 * Facebook mode a saved token starts the search at once; otherwise login runs first and
 * LoginDialogListener starts the search.
 */
package com.gardelix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.app.ServiceActivity;
import com.gardelix.android.database.Contact;
import com.gardelix.android.utils.ComparatorContactListByStatusAndName;
import com.gardelix.android.utils.PinUtils;
import com.gardelix.android.utils.SortedList;
import com.gardelix.android.utils.ThumbnailUtils;
import com.gardelix.android.xmpp.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddContactsByUserInputActivity extends ServiceActivity {

	private static final String TAG = AddContactsByUserInputActivity.class.getSimpleName();

	/**
	 * Intent extra key; when absent, onCreate falls back to INPUT_TYPE_ADD_FRIEND.
	 */
	public static final String INPUT_TYPE = "com.gardelix.android.INPUT_TYPE";
	public static final int INPUT_TYPE_ADD_FRIEND = 0;
	public static final int INPUT_TYPE_FACEBOOK = 1;
	public static final int INPUT_TYPE_TWITTER = 2;
	public static final int ACTIVITY_RESULT_FACEBOOK_WEBVIEW_ACTIVITY = 1;

	private ExpandableListView mListView;
	private Button mBtnSearch;
	private EditText mEditInput;
	private ContactsAdapter mListAdapter;
	private ProgressDialog mDlgProgress;
	private NavigationHeaderBar mHeader;
	private LayoutInflater mInflater;
	/**
	 * Read once in onCreate, then consulted by doInBackground to pick the search field and by
	 * getChildView to pick each row's label.
	 */
	private int mInputType;
	private Facebook mFacebook = null;
	/**
	 * Set on each Search tap and shown as every row's message in add-friend mode, so rows echo the
	 * term that produced them.
	 */
	private String mSearchTerm;
	/**
	 * Keys are the group titles, and the adapter looks lists up by the same strings held in
	 * mListGroup, so the titles must match exactly everywhere.
	 */
	private final HashMap<String, List<Contact>> mContactToGroup = new HashMap<String, List<Contact>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_contacts_by_user_input_activity);

		mHeader = (NavigationHeaderBar) findViewById(R.id.header);
 
		mEditInput = (EditText) findViewById(R.id.addFriendInputEditText);
		mBtnSearch = (Button) findViewById(R.id.addFriendSearchButton);
		mListView = (ExpandableListView) findViewById(R.id.addFriendResultsListView);

		mBtnSearch.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeSoftKeyboard();
						mSearchTerm = mEditInput.getText().toString();
						FindContactsTask task = new FindContactsTask(AddContactsByUserInputActivity.this);
						task.execute( mSearchTerm );
					}
				}
				);
		
		mInflater = getLayoutInflater();

		mContactToGroup.put("Contacts found on LiveProfile", new ArrayList<Contact>());
		mContactToGroup.put("Contacts not found on LiveProfile", new ArrayList<Contact>());

		mListAdapter = new ContactsAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.setItemsCanFocus(true);

		mFacebook = new Facebook("FACEBOOK_APP_ID");

		mInputType = getIntent().getIntExtra(INPUT_TYPE, INPUT_TYPE_ADD_FRIEND);
		mListView.setVisibility(View.GONE);
		// The list stays hidden until a search finishes; onFindContactsTaskComplete makes it
		// visible.
		switch (mInputType) {
		case INPUT_TYPE_FACEBOOK:
			mHeader.setTitle("Scan Facebook");
			mEditInput.setVisibility(View.GONE);
			mBtnSearch.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			LiveProfile app = LiveProfile.getApplication();
			String token = app.getFacebookToken();
			// Without a saved token, login runs first and LoginDialogListener.onComplete starts
			// the search. With a token, the task runs with no argument, which is safe because the
			// Facebook branch of doInBackground never reads arg.
			if (TextUtils.isEmpty(token)) {
				mFacebook.authorize(this, new LoginDialogListener());
			} else {
				mFacebook.setAccessToken(token);

				FindContactsTask task = new FindContactsTask(AddContactsByUserInputActivity.this);
				task.execute();
			}

			break;
		case INPUT_TYPE_TWITTER:
			mHeader.setTitle("Scan Twitter");
			mEditInput.setHint("Enter your Twitter name");
			mEditInput.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		case INPUT_TYPE_ADD_FRIEND:
		default:
			mHeader.setTitle("Add Friend");
			mEditInput.setHint("LiveProfile PIN, phone, or e-mail");
			// The e-mail variation combined with plain text keeps an e-mail-friendly keyboard that
			// still accepts PINs and phone digits.
			mEditInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
			break;
		}
		
        BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(
				getResources(), R.drawable.striped_background));
		// Only the X axis is set to repeat, so the stripes tile across the width.
		background.setTileModeX(Shader.TileMode.REPEAT);
		findViewById(R.id.addcontactsbyuserinputactivity).setBackgroundDrawable(background);
     }

	@Override
	protected void onPause()
	{
		// Dismissing here nulls the field, so a task that finishes later calls stopProgressBar
		// harmlessly, since it does nothing when the field is null.
		stopProgressBar();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the Facebook SDK complete an authorize call started from this activity, which then
		// reaches LoginDialogListener.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	private void startProgressBar(String title, String text)
	{
		// The dialog is created only when none exists; while one is held it is reused and just
		// shown again.
		if (mDlgProgress==null)
		{
			mDlgProgress = ProgressDialog.show(this, title, text);
			mDlgProgress.setCancelable(true);
		}
		mDlgProgress.show();
	}

	private void stopProgressBar()
	{
		if (mDlgProgress!=null)
		{
			mDlgProgress.dismiss();
			// Nulling the field makes the next startProgressBar build a fresh dialog.
			mDlgProgress = null;
		}
	}

	private void onFindContactsTaskComplete(List<Contact> contacts, Exception reason)
	{
		// A null list means the search threw or was cancelled; the reason is not shown, and only
		// the dialog is closed.
		if (contacts==null) {
			stopProgressBar();
		} else {
			mListView.setVisibility(View.VISIBLE);
			// With an empty result the toast appears, and the list, now visible, keeps whatever it
			// showed before.
			if (contacts.size()==0) {
				Toast.makeText(this, "No friends were found.", Toast.LENGTH_SHORT).show();
				stopProgressBar();
			} else {
				synchronized (mContactToGroup) {
					// This replaces the "found" group. expandGroup(0) opens it because mListGroup
					// always puts that title first.
					mContactToGroup.put("Contacts found on LiveProfile", contacts);
					// The adapter's override rebuilds its group arrays before the list view
					// re-reads counts.
					mListAdapter.notifyDataSetChanged();
					mListView.expandGroup(0);
					mListView.setVisibility(View.VISIBLE);
				}
				stopProgressBar();
			}
		}
	}

	private void closeSoftKeyboard() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditInput.getWindowToken(), 0);
	}

	/**
	 * Result is null after an exception, an empty list when nothing is found or the service is
	 * absent, and otherwise a SortedList. arg[0] is the typed term in add-friend and Twitter
	 * modes.
	 */
	private final class FindContactsTask extends AsyncTask<String, Void, List<Contact>>
	{
		private AddContactsByUserInputActivity mActivity;
		private final ComparatorContactListByStatusAndName<Contact> mComparator  = new ComparatorContactListByStatusAndName<Contact>();
		/**
		 * Written on the worker thread and read in onPostExecute; AsyncTask makes the write
		 * visible on the UI thread.
		 */
		private Exception mReason;
		public FindContactsTask(AddContactsByUserInputActivity activity)
		{
			mActivity = activity; 
		}

		@Override
		protected void onPreExecute() {
			mActivity.startProgressBar("Add Friends", "Searching for friends...");
		}

		@Override
		protected List<Contact> doInBackground(String... arg) {
			try {
				List<Contact> result = new LinkedList<Contact>();
				// Every key starts empty and at most one gets filled, yet all five are always
				// passed to findContacts.
				String pin = "";
				String phone = "";
				String email = "";
				String facebook = "";
				String twitter = "";
				String searchTerm = null;
				switch (mInputType) {
				case INPUT_TYPE_FACEBOOK:
					facebook = getFacebookFriendIds();
					// With no friend ids, the task returns an empty list without calling the
					// service, which leads to the "No friends" toast.
					if (TextUtils.isEmpty(facebook))
						return result;
					break;
				case INPUT_TYPE_TWITTER:
					// An empty Twitter name leaves every key empty, and the search still runs.
					if (!TextUtils.isEmpty(arg[0]))
						twitter = arg[0];
					break;
				case INPUT_TYPE_ADD_FRIEND:
				default:
					searchTerm = arg[0];
					// Order matters: anything containing '@' is an e-mail even if it would pass
					// isPin, and only then is the PIN check tried.
					if (searchTerm.contains("@")) {
						email = searchTerm;
					} else if (PinUtils.isPin(searchTerm)) {
						pin = searchTerm;
					} else {
						// assume phone number; remove all wacky characters and letters
						String p = searchTerm.replaceAll("[^0-9]", "");
						phone = (p.length()>0)?(p):"";
					}
					break;
				}
				// The application's binding holds the service even before this screen's own bind
				// completes (a search started from onCreate).
				if (LiveProfile.getApplication().getService()!=null)
					result.addAll(LiveProfile.getApplication().getService().getConnection().findContacts(pin, phone, email, facebook, twitter));
				// Sorting with mComparator applies only when something was found; an empty
				// LinkedList is returned as is.
				return (result.size()>0) ? (new SortedList<Contact>(result, mComparator)):(result);
			} catch (Exception e) {
				// Any failure ends up as a null result, so onFindContactsTaskComplete only closes
				// the dialog.
				Log.w(TAG, "FindContactsTask: Exception searching for contacts.", e);
				mReason = e;	
			}
			return null;
		}

		/**
		 * Requests the "me/friends" Graph path and joins each friend's "id" with commas, dropping
		 * the trailing comma, so ids 11 and 22 give "11,22".
		 */
		private String getFacebookFriendIds() {
			StringBuilder sb = new StringBuilder(2048);
			try {
				JSONObject data = Util.parseJson(mFacebook.request("me/friends"));
				JSONArray friends = data.getJSONArray("data");
				int s = friends.length();
				for (int i=0; i<s; i++) {
					JSONObject o = friends.getJSONObject(i);
					sb.append(o.getString("id")+",");
				}

				int l = sb.length();
				if (l>0 && sb.charAt(l-1)==',')
					sb.deleteCharAt(l-1);
			} catch (FacebookError e) {
				// On a Facebook error, this clears the stored token and turns off the Facebook
				// posting preference, then starts login again so a fresh token can be saved.
				Log.e(TAG, "Facebook Exception: ", e);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AddContactsByUserInputActivity.this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("facebook_token", null);
				editor.putBoolean("status_post_facebook", false);
				editor.commit();

				mFacebook.authorize(AddContactsByUserInputActivity.this, new LoginDialogListener());
			} catch (Throwable e) {
				// Other failures are only logged; the caller gets whatever had been appended.
				Log.e(TAG, "Facebook Exception: ", e);
			}
			return sb.toString();
		}

		@Override
		protected void onPostExecute(List<Contact> result) {
			// This runs on the UI thread, so the activity callback can touch views.
			if (mActivity!=null)
				mActivity.onFindContactsTaskComplete(result, mReason);
		}

		@Override 
		protected void onCancelled()
		{
			if (mActivity!=null)
				mActivity.onFindContactsTaskComplete(null, new Exception("Friend search cancelled."));
		}
	}

	/**
	 * On success, saves the token and starts the search; on any error or cancel, clears the saved
	 * token so the next visit in Facebook mode asks for login again.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			LiveProfile app = LiveProfile.getApplication();
			app.setFacebookToken(mFacebook.getAccessToken());

			// fetch the Facebook user ID in a separate thread
			new Thread(
					new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject data = Util.parseJson(mFacebook.request("me"));
								Profile profile = new Profile();
								profile.set(Profile.FACEBOOK, data.getString("id"));
								profile.save(app.getService().getConnection());
							} catch (Throwable t) {
								Log.w(TAG, "Unable to fetch and update Facebook user ID.", t);
							}
						}
					}
					).start();

	        FindContactsTask task = new FindContactsTask(AddContactsByUserInputActivity.this);
	        // The token goes in as arg[0], but the Facebook branch ignores it and uses mFacebook,
	        // which already holds the token after authorize.
	        task.execute( values.getString("access_token") );
		}

		public void onFacebookError(FacebookError e) {
			LiveProfile.getApplication().setFacebookToken(null);
		}

		public void onError(DialogError e) {
			LiveProfile.getApplication().setFacebookToken(null);
		}

		@Override
		public void onCancel() {
			LiveProfile.getApplication().setFacebookToken(null);
		}
	}
	
	/**
	 * Groups are the titles in mListGroup, each resolved to a list through mContactToGroup. Group
	 * id 1 marks the "found" group, and 2 the "not found" group, which is listed only when its
	 * list has entries.
	 */
	private class ContactsAdapter extends BaseExpandableListAdapter 
	{
		public class ContactListItemHolder
		{
			ImageView photo;
			TextView name;
			TextView message;
			Button button;
			/**
			 * One object per row view, shared with the row's button as its tag and rewritten on
			 * every bind, so a recycled row reports its current position.
			 */
			ItemPosition position;
		}
		public class ItemPosition
		{
			int group = 0;
			int child = 0;
		}

		private Drawable iconContracted;
		private Drawable iconExpanded;
		private final Resources mResources = getResources();
		private final Drawable mIcon = mResources.getDrawable(R.drawable.user_listing_button_icon);
		private ButtonListener mListener =  new ButtonListener();
		private String[] mListGroup;
		private long[] mListGroupId;

		/**
		 * Uses the same group rule as notifyDataSetChanged, so the first layout matches later
		 * refreshes.
		 */
		public ContactsAdapter()
		{
			int inviteCount = mContactToGroup.get("Contacts not found on LiveProfile").size();
			if (inviteCount==0)
			{
				mListGroup = new String[]{"Contacts found on LiveProfile"};
				mListGroupId = new long[]{1};
			}
			else
			{
				mListGroup = new String[]{"Contacts found on LiveProfile", "Contacts not found on LiveProfile"};
				mListGroupId = new long[]{1,2};
			}
		}

		@Override
		public Contact getChild(int groupPosition, int childPosition) 
		{
			synchronized (mContactToGroup)
			{
				List<Contact> list = mContactToGroup.get(mListGroup[groupPosition]);
				// A missing group gives null; an out-of-range child index throws from List.get.
				return (list!=null) ? (list.get(childPosition)) : (null);
			}
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) 
		{
			synchronized (mContactToGroup)
			{
				List<Contact> list = mContactToGroup.get(mListGroup[groupPosition]);
				return (list!=null) ? (list.size()) : (0);
			}
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
		{
			ContactListItemHolder holder = null;
			Contact contact = getChild(groupPosition, childPosition);

			if (convertView == null) 
			{
				convertView = mInflater.inflate(R.layout.contact_list_item, null);
				holder = new ContactListItemHolder();
				holder.photo = (ImageView)convertView.findViewById(R.id.contactlistphoto);
				holder.name = (TextView) convertView.findViewById(R.id.contactlistpseudo);
				holder.button = (Button) convertView.findViewById(R.id.contactlistbutton);
				holder.message = (TextView) convertView.findViewById(R.id.contactlistmsgperso);
				holder.position = new ItemPosition();

				// Button setup happens only for new rows; recycled rows keep the shared listener
				// and tag.
				holder.button.setVisibility(View.VISIBLE);
				holder.button.setTag(holder.position);
				holder.button.setOnClickListener(mListener);
				
				convertView.findViewById(R.id.new_messages).setVisibility(View.GONE);
				convertView.findViewById(R.id.contactlistitem_when).setVisibility(View.GONE);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ContactListItemHolder)convertView.getTag();
			}

			// Updated even for recycled views; otherwise a click would act on the row's old
			// position.
			holder.position.group = groupPosition;
			holder.position.child = childPosition;
			if (contact!=null)
			{
				String nickname = contact.getNickname();
				holder.name.setText(nickname);

				switch (mInputType) {
				case INPUT_TYPE_FACEBOOK:
					holder.message.setText("Facebook");
					break;
				case INPUT_TYPE_TWITTER:
					holder.message.setText("Twitter");
					break;
				case INPUT_TYPE_ADD_FRIEND:
				default:
					holder.message.setText(mSearchTerm);
					break;
				}

				String photo = contact.getPhoto();
				ThumbnailUtils.handleThumbnailView(AddContactsByUserInputActivity.this, holder.photo, photo, R.drawable.photo_default);

				// Rows in the "found" group get ADD with an icon; every other group gets a plain
				// INVITE.
				if (getGroupId(groupPosition)==1) {
					holder.button.setText("ADD");
					holder.button.setCompoundDrawablesWithIntrinsicBounds(mIcon, null, null, null);
				} else {
					holder.button.setText("INVITE");
					holder.button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
			}
			return convertView;
		}

		@Override
		public long getGroupId(int groupPosition) 
		{
			return mListGroupId[groupPosition];
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
		{
			TextView v = null;
			if (convertView == null) 
			{
				v = (TextView) mInflater.inflate(R.layout.list_header, null);
				v.setCompoundDrawablePadding(6);
			} 
			else 
			{
				v = (TextView) convertView;
			}

			// The icons are loaded once, on the first header bind.
			if (iconExpanded == null ||iconContracted  == null)
			{
				iconExpanded = mResources.getDrawable(R.drawable.friendslist_header_icon_expanded);
				iconContracted = mResources.getDrawable(R.drawable.friendslist_header_icon_contracted);
			}

			String group = getGroup(groupPosition);
			// For example, a header reads "Contacts found on LiveProfile (3)".
			v.setText(group + " ("+getChildrenCount(groupPosition)+")");

			v.setCompoundDrawablesWithIntrinsicBounds(isExpanded?(iconExpanded):(iconContracted), null, null, null);

			return v;
		}

		@Override
		public int getGroupCount()
		{
			return mListGroup.length;
		}

		@Override
		public String getGroup(int groupPosition) 
		{
			return mListGroup[groupPosition];
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) 
		{
			return true;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public void notifyDataSetChanged()
		{
			// The group arrays are rebuilt under the lock before super notifies observers, so the
			// list view sees the current group count and ids.
			synchronized (mContactToGroup)
			{
				int inviteCount = mContactToGroup.get("Contacts not found on LiveProfile").size();
				if (inviteCount==0)
				{
					mListGroup = new String[]{"Contacts found on LiveProfile"};
					mListGroupId = new long[]{1};
				}
				else
				{
					mListGroup = new String[]{"Contacts found on LiveProfile", "Contacts not found on LiveProfile"};
					mListGroupId = new long[]{1,2};
				}
				super.notifyDataSetChanged();
			}
		}

		private class ButtonListener implements View.OnClickListener 
		{
			public void onClick(View v) 
			{
				synchronized (mContactToGroup)
				{
					// The tag is the ItemPosition set in getChildView. It holds the row's position
					// as of its last bind.
					ItemPosition position = (ItemPosition) v.getTag();
					Contact contact = mListAdapter.getChild(position.group, position.child);
					if (contact != null && mService != null) 
					{
						// A row id other than -1 is treated as an existing contact: the
						// AddCContactAlready message is shown and nothing changes.
						if (contact.getRowId() != -1)
						{
							Toast.makeText(AddContactsByUserInputActivity.this, getString(R.string.AddCContactAlready), Toast.LENGTH_SHORT).show();
							return;
						}
						List<Contact> contactsInviteList = mContactToGroup.get(mListGroup[position.group]);
						// The roster is sent only the contact's PIN; a false return leaves the row
						// in place and shows the error message.
						if (!mService.getConnection().getRoster().addContact(contact.getPin())) {
							Toast.makeText(AddContactsByUserInputActivity.this, getString(R.string.AddCContactAddedError), Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(AddContactsByUserInputActivity.this, getString(R.string.AddCContactAdded), Toast.LENGTH_SHORT).show();
						// Removal is by index, since position.child is an int, so the added
						// contact disappears from its group.
						contactsInviteList.remove(position.child);
					}
				}
				// This resolves to ContactsAdapter's override, runs after the lock is released,
				// and refreshes even when nothing changed.
				notifyDataSetChanged();
			}
		}
	}
}
