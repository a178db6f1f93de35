/*
 * Lets the user edit their availability and status message, then posts the message to Facebook and
 * Twitter when their boxes are ticked, and finally sends the status code and message over the
 * LiveProfile connection. onCreate wires the widgets and loads stored tokens and preferences.
 * onServiceConnected supplies the current message as the baseline, and handleOkButton enables Save
 * only when the availability index or the text differs from that baseline. Save runs
 * UpdateStatusAsyncTask. When a post fails for authorization, the task starts a login flow and
 * sets mRestartStatusUpdate, and the login callbacks then run the task again.
 */
package com.gardelix.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.app.ServiceActivity;
import com.gardelix.android.service.LiveProfileService;
import com.gardelix.android.xmpp.Profile;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

public class StatusActivity extends ServiceActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = StatusActivity.class.getSimpleName();
	
	/**
	 * Request code passed to startActivityForResult for TwitterLoginActivity; onActivityResult
	 * compares against it to tell the Twitter result apart from Facebook's.
	 */
	public static final int ACTIVITY_TWITTER = 3612;
	
	private NavigationHeaderBar mHeader;
	private Button mCancelButton, mSaveButton;
	
	private Button mAvailabilityButton;
	private CheckBox mFacebookCheckBox, mTwitterCheckBox;
	private RelativeLayout mFacebookItem, mTwitterItem;
	private EditText mStatusMessageEditText;
	private TextView mLimitTextView;
	private ProgressDialog mDlgProgress;
	private Facebook mFacebook = null;
	private Twitter mTwitter = null;
	/**
	 * mText mirrors the edit box, while mOriginalText is the message the connection reported,
	 * empty until onServiceConnected sets it; handleOkButton and the focus listener compare the
	 * two.
	 */
	private String mText = "", mOriginalText = "";
	/**
	 * Both hold UI indexes 0 to 2 (Available, Busy, Away), not stored status codes; statusToIndex
	 * and indexToStatus convert between the two forms.
	 */
	private int mStatus = 0, mOriginalStatus;
	private SharedPreferences mSettings;
	/**
	 * Set when a post needed a fresh login, so the login callbacks rerun the update; onPreExecute
	 * clears it, so each login restarts the task at most once.
	 */
	private boolean mRestartStatusUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.status_activity);
		
		mHeader = (NavigationHeaderBar)findViewById(R.id.header);
		mHeader.setTitle("Status");
		
		mCancelButton = mHeader.getLeftButton();
		mCancelButton.setVisibility(View.VISIBLE);
		mCancelButton.setText("Cancel");
		mCancelButton.setOnClickListener(this);
		
		mSaveButton = mHeader.getRightButton();
		mSaveButton.setVisibility(View.VISIBLE);
		mSaveButton.setText("Save");
		mSaveButton.setOnClickListener(this);
		
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		
		mStatusMessageEditText = (EditText)findViewById(R.id.ChangeStatusMessage);
		mStatusMessageEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke updates mText and re-evaluates Save; the counter shows the
				// length against 140, e.g. 12 characters shows "12/140".
				StatusActivity.this.mText = s.toString();
				StatusActivity.this.handleOkButton();
				
				StatusActivity.this.mLimitTextView.setText(s.length() + "/140");
			}			
		});
		
		mStatusMessageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// We only clear out text if the user hasn't modified it.
					if (StatusActivity.this.mText.equals(StatusActivity.this.mOriginalText)) {
						// Clearing only happens while mText still equals mOriginalText; setText
						// fires onTextChanged, so mText becomes empty and Save is re-evaluated.
						StatusActivity.this.mStatusMessageEditText.setText("");
					}
				}
			}	
		});
		
		// Map the status code to an index (also used for UI). This is so we have consistency between UI and settings.
		mStatus = mOriginalStatus = this.statusToIndex(mSettings.getInt("status", 500));
		
		mLimitTextView = (TextView)findViewById(R.id.limit);
		
		mAvailabilityButton = (Button)findViewById(R.id.availability);
		// Example: a stored code of 400 becomes index 1, so the button shows "Busy" with the red
		// icon; a missing key falls back to 500 and index 0, "Available".
		mAvailabilityButton.setText(this.indexToText(mStatus));
		mAvailabilityButton.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(this.indexToIcon(mStatus)), null, null, null);
		mAvailabilityButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Resources r = StatusActivity.this.getResources();
				AlertDialog.Builder builder = new AlertDialog.Builder(StatusActivity.this);
				builder.setTitle("Status Availability");
				String[] items = new String[]{
						"Available",
						"Busy",
						"Away"
				};
				// The list order matches the index mapping, so the chosen position goes straight
				// into mStatus; the dialog preselects the current index.
				builder.setSingleChoiceItems(items, StatusActivity.this.mStatus, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						StatusActivity.this.mStatus = item;
						StatusActivity.this.mAvailabilityButton.setText(StatusActivity.this.indexToText(item));
						StatusActivity.this.mAvailabilityButton.setCompoundDrawablesWithIntrinsicBounds(r.getDrawable(StatusActivity.this.indexToIcon(item)), null, null, null);
						StatusActivity.this.handleOkButton();
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		mFacebookItem = (RelativeLayout)findViewById(R.id.facebook_item);
		mFacebookItem.setOnClickListener(this);
		mFacebookCheckBox = (CheckBox)findViewById(R.id.post_to_facebook);
		mFacebookCheckBox.setOnCheckedChangeListener(this);
		
		mTwitterItem = (RelativeLayout)findViewById(R.id.twitter_item);
		mTwitterItem.setOnClickListener(this);
		mTwitterCheckBox = (CheckBox)findViewById(R.id.post_to_twitter);
		mTwitterCheckBox.setOnCheckedChangeListener(this);
		
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		final LiveProfile app = LiveProfile.getApplication();
		// Tokens come from the application object, and the checkbox takes its value from the
		// preferences only when a token exists.
		String token = app.getFacebookToken();
		
		// Without a Facebook token, posting to Facebook is turned off.
		if (TextUtils.isEmpty(token)) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("status_post_facebook", false);
			editor.commit();
			mFacebookCheckBox.setChecked(false);
		}
		else {
			mFacebook.setAccessToken(token);
			// Checking the box here fires onCheckedChanged, which finds the token present and only
			// rewrites the same preference.
			mFacebookCheckBox.setChecked(mSettings.getBoolean("status_post_facebook", false));
		}
		
		mTwitter = new TwitterFactory().getInstance();
		String twitterToken = app.getTwitterToken();
		String tokenSecret = app.getTwitterTokenSecret();
		
		// Twitter posting needs both token and secret; if either is empty, the preference is
		// forced off, just as for Facebook.
		if (TextUtils.isEmpty(twitterToken) || TextUtils.isEmpty(tokenSecret)) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("status_post_twitter", false);
			editor.commit();
			mTwitterCheckBox.setChecked(false);
		}
		else {
			AccessToken t = new AccessToken(twitterToken, tokenSecret);
			mTwitter.setOAuthAccessToken(t);
			mTwitterCheckBox.setChecked(mSettings.getBoolean("status_post_twitter", false));
		}
		
		final BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.striped_background));
		// Tiles the striped bitmap along the horizontal axis only.
		background.setTileModeX(Shader.TileMode.REPEAT);
		this.findViewById(R.id.statusactivity).setBackgroundDrawable(background);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered only while the activity is in the foreground. It is kept in a
		// field because SharedPreferences holds registered listeners weakly.
		mSettings.registerOnSharedPreferenceChangeListener(mStatusChangeListener);
	}

	@Override
	protected void onPause() {
		mSettings.unregisterOnSharedPreferenceChangeListener(mStatusChangeListener);
		super.onPause();
	}

	/**
	 * Keeps the original status in sync with the stored status setting.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mStatusChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key.equals("status")) {
				// A successful save writes "status", which moves the baseline to the new index;
				// Save's enabled state is not recomputed here.
				StatusActivity.this.mOriginalStatus = statusToIndex(mSettings.getInt("status", 500));
			}
		}
	};
	
	/**
	 * Maps a stored status code to the UI index: 300 to 2 (Away), 400 to 1 (Busy), and anything
	 * else, including the default 500, to 0 (Available).
	 */
	private int statusToIndex(int status) {
		switch (status) {
		case 300:
			return 2;
		case 400:
			return 1;
		default:
			return 0;
		}
	}
	
	/**
	 * Inverse of statusToIndex; any index other than 1 or 2 becomes 500, so an unknown stored code
	 * such as 600 would be saved back as 500.
	 */
	private int indexToStatus(int index) {
		switch (index) {
			case 2:
				return 300;
			case 1:
				return 400;
			default:
				return 500;
		}
	}
	
	/**
	 * Icon for an index: 2 is yellow, 1 is red and all others green, in the same order as the
	 * dialog list.
	 */
	private int indexToIcon(int index) {
		switch (index) {
		case 2:
			return R.drawable.status_yellow_icon_large;
		case 1:
			return R.drawable.status_red_icon_large;
		default:
			return R.drawable.status_green_icon_large;
		} 
	}
	
	private CharSequence indexToText(int index) {
		switch (index) {
		case 2:
			return "Away";
		case 1:
			return "Busy";
		default:
			return "Available";
		} 
	}
	
	/**
	 * Save is disabled only when both availability and text match the baseline; e.g. switching
	 * Available to Busy enables it, and switching back disables it again if the text is unchanged.
	 */
	private void handleOkButton() {
		if (mStatus == mOriginalStatus && mText.equals(mOriginalText)) {
			mSaveButton.setEnabled(false);
		}
		else {
			mSaveButton.setEnabled(true);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The header buttons and the two service rows share this listener and are told apart by
		// identity.
		if (v == mCancelButton) {
			this.hideKeyboard();
			this.finish();
		}
		else if (v == mFacebookItem) {
			// Tapping the row toggles the checkbox, which runs onCheckedChanged as if the box
			// itself were tapped.
			mFacebookCheckBox.toggle();
		}
		else if (v == mTwitterItem) {
			mTwitterCheckBox.toggle();
		}
		else if (v == mSaveButton) {
			// Each tap starts a new task instance; the progress dialog it shows is cancelable.
			new UpdateStatusAsyncTask().execute((Void)null);
		}
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		
		// The connection's current message becomes the baseline that handleOkButton and the
		// empty-box fallback in doInBackground compare against.
		mOriginalText = mService.getConnection().getStatus();
		mStatusMessageEditText.setHint(TextUtils.isEmpty(mOriginalText) ? "What are you doing?" : mOriginalText);
		// Save stays off until the user changes availability or text.
		mSaveButton.setEnabled(false);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the two checkboxes register this listener, so the else branch handles the Twitter
		// box.
		if (buttonView == mFacebookCheckBox) {
			if (isChecked) {
				final LiveProfile app = LiveProfile.getApplication();
				String token = app.getFacebookToken();
				
				if (TextUtils.isEmpty(token)) {
					// Checking the box without a token starts the Facebook login; the preference
					// is written as checked right away, and LoginDialogListener unchecks it on
					// error.
					mFacebook.authorize(this, new String[]{"publish_stream"}, new LoginDialogListener());
				}
			}
			SharedPreferences.Editor editor = mSettings.edit();
			editor.putBoolean("status_post_facebook", isChecked);
			editor.commit();
		}
		else {
			if (isChecked) {
				final LiveProfile app = LiveProfile.getApplication();
				String token = app.getTwitterToken();
				String secret = app.getTwitterTokenSecret();
				
				if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
					Intent intent = new Intent(this, TwitterLoginActivity.class);
					// Without both token and secret, the login activity opens, and
					// onActivityResult sets the final checkbox and preference state.
					startActivityForResult(intent, ACTIVITY_TWITTER);
				}
			}
			SharedPreferences.Editor editor = mSettings.edit();
			editor.putBoolean("status_post_twitter", isChecked);
			editor.commit();
		}
	}

	/*
	 * Handles the results of the Facebook and Twitter login activities.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed to the Facebook SDK so it can finish a login it started; the
		// Twitter branch below runs only for ACTIVITY_TWITTER.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
		
		if (requestCode == StatusActivity.ACTIVITY_TWITTER) {
			final LiveProfile app = LiveProfile.getApplication();
			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			final String twitterToken = app.getTwitterToken();
			final String twitterSecret = app.getTwitterTokenSecret();
			
		    // Success is judged by whether both tokens are now stored in the application object,
		    // not by resultCode.
		    if (!TextUtils.isEmpty(twitterToken) && !TextUtils.isEmpty(twitterSecret)) {
		    	mTwitter = new TwitterFactory().getInstance();
		    	AccessToken t = new AccessToken(twitterToken, twitterSecret);
		    	mTwitter.setOAuthAccessToken(t);
		    	
		    	// The screen-name lookup is a network call, so it runs on its own thread and a
		    	// failure is only logged; the checkbox is set without waiting for it.
		    	new Thread(
		    			new Runnable() {
		    				@Override
							public void run() {
		    					try {
		    						Profile p = new Profile();
		    						p.set(Profile.TWITTER, mTwitter.getScreenName());
		    						p.save(app.getService().getConnection());
		    					}
		    					catch (Exception t) {
		    						Log.w(TAG, "Unable to fetch and update Twitter username.", t);
		    					}
		    				}
		    			}
		    	).start();
		    	
		    	mTwitterCheckBox.setChecked(true);
		    	editor.putBoolean("status_post_twitter", true);
		    }
		    else {
		    	mTwitterCheckBox.setChecked(false);
		    	editor.putBoolean("status_post_twitter", false);
		    }
		    editor.commit();
		    
		    // We sometimes don't post the text immediately until the user allows authentication.
		    // So, if there is a result and they've authorized, then we update the text.
		    if (mRestartStatusUpdate) {
		    	new UpdateStatusAsyncTask().execute();
		    }
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Hides the soft keyboard using the edit box's window token, with no extra flags.
		imm.hideSoftInputFromWindow(mStatusMessageEditText.getWindowToken(), 0);
	}
	
	/**
	 * Receives the outcome of mFacebook.authorize, started either from onCheckedChanged or after a
	 * failed post.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		
		@Override
		public void onComplete(Bundle values) {
			final LiveProfile app = LiveProfile.getApplication();
			final String t = mFacebook.getAccessToken();
			// The new token is stored in the application object, where onCreate and
			// onCheckedChanged look it up.
			app.setFacebookToken(t);
			mFacebook.setAccessToken(t);
			mFacebookCheckBox.setChecked(true);
			// Fetches the account id from "me" off the UI thread and saves it to the Profile; any
			// failure is only logged.
			new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject json = Util.parseJson(mFacebook.request("me"));
							String id = json.getString("id");
							Profile p = new Profile();
							p.set(Profile.FACEBOOK, id);
							p.save(app.getService().getConnection());
						}
						catch (Throwable t) {
							Log.w(TAG, "Unable to fetch and update Facebook user ID.", t);
						}
					}
				}
			).start();
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(StatusActivity.this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("status_post_facebook", true);
			editor.commit();
			
			// We sometimes don't post the text immediately until the user allows authentication.
		    // So, if there is a result and they've authorized, then we update the text.
			if (mRestartStatusUpdate) {
				new UpdateStatusAsyncTask().execute();
			}
		}

		@Override
		public void onFacebookError(FacebookError error) {
			final LiveProfile app = LiveProfile.getApplication();
			// On error the token is cleared and the box unchecked, so a rerun skips Facebook and
			// goes on to Twitter and LiveProfile.
			app.setFacebookToken(null);
			mFacebookCheckBox.setChecked(false);
			if (mRestartStatusUpdate) {
				new UpdateStatusAsyncTask().execute();
			}
		}
			
		@Override
		public void onError(DialogError error) {
			final LiveProfile app = LiveProfile.getApplication();
			app.setFacebookToken(null);
			mFacebookCheckBox.setChecked(false);
			if (mRestartStatusUpdate) {
				new UpdateStatusAsyncTask().execute();
			}
		}
		
		@Override
		public void onCancel() {
			final LiveProfile app = LiveProfile.getApplication();
			// Cancel also clears the token, but leaves the checkbox as it is.
			app.setFacebookToken(null);
			if (mRestartStatusUpdate) {
				new UpdateStatusAsyncTask().execute();
			}
		}
	}
	
	/**
	 * Posts in a fixed order (Facebook, Twitter, then LiveProfile) and returns one RESULT_ code,
	 * which onPostExecute turns into a message, a finish or a login flow.
	 */
	private class UpdateStatusAsyncTask extends AsyncTask<Void, Integer, Integer> {
		
		public static final int RESULT_SUCCESS = 0;
		public static final int RESULT_FACEBOOK_AUTH = 1;
		public static final int RESULT_TWITTER_AUTH = 2;
		public static final int RESULT_LIVEPROFILE_FAIL = 3;
		public static final int RESULT_LIVEPROFILE_AUTH = 4;
		
		/**
		 * Progress values passed to publishProgress; each maps to one dialog message.
		 */
		private static final int STATE_LIVEPROFILE_STATUS = 0;
		private static final int STATE_FACEBOOK_STATUS = 1;
		private static final int STATE_TWITTER_STATUS = 2;
		
		@Override
		protected void onPreExecute() {
			// Clearing the flag here means a rerun started by a login callback does not trigger
			// another rerun unless it fails for authorization again.
			mRestartStatusUpdate = false;
			hideKeyboard();
			showDialog("Status", "Updating your status...");
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The text is read from the edit box, not from mText. An empty box keeps the current
			// message, which it shows as its hint.
			String status = mStatusMessageEditText.getText().toString();
			if (TextUtils.isEmpty(status) && !TextUtils.isEmpty(mOriginalText)) {
				// Example: an empty box with baseline "At work" posts "At work"; an empty box with
				// an empty baseline posts an empty message.
				status = mOriginalText;
			}
			// code holds the status code (300, 400 or 500), not the UI index.
			int code = indexToStatus(mStatus);
			final LiveProfile app = LiveProfile.getApplication();
			final LiveProfileService service = app.getService();
			// Without a running service nothing is posted anywhere, not even to Facebook or
			// Twitter.
			if (service == null) {
				return RESULT_LIVEPROFILE_FAIL;
			}
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);
			SharedPreferences.Editor editor = settings.edit();

			/*
			 * First, update the facebook status (if they want to).
			 */
			if (mFacebookCheckBox.isChecked()) {
				publishProgress(STATE_FACEBOOK_STATUS);
				try {
					Bundle parameters = new Bundle();
					parameters.putString("message", status);
					String result = mFacebook.request("me/feed", parameters, "POST");
					// parseJson turns an error reply into the FacebookError caught below.
					Util.parseJson(result);
					Log.e(TAG, "Facebook result: " + result);
				}
				catch (FacebookError e) {
					Log.e(TAG, "Facebook Exception: ", e);
					// A Facebook error ends the task here and skips Twitter and LiveProfile; after
					// login, the rerun starts again from this step.
					editor.putString("facebook_token", null);
					editor.putBoolean("status_post_facebook", false);
					editor.commit();
					return RESULT_FACEBOOK_AUTH;
				}
				catch (Throwable t) {
					// Any other failure is only logged, and the update carries on.
					Log.e(TAG, "Facebook Exception: ", t);
				}
			}
			
			/*
			 * Second, update the twitter status (if they want to.)
			 */
			if (mTwitterCheckBox.isChecked()) {
				publishProgress(STATE_TWITTER_STATUS);
				try {
					mTwitter.updateStatus(status);
				}
				catch (TwitterException e) {
					Log.e(TAG, "Twitter Exception: ", e);
					int statusCode = e.getStatusCode();
					// Only HTTP 401 stops the task and asks for a new Twitter login; any other
					// Twitter failure is logged and the update continues.
					switch (statusCode) {
						case HttpURLConnection.HTTP_UNAUTHORIZED:
							editor.putString("twitter_token", null);
							editor.putString("twitter_token_secret", null);
							editor.putBoolean("status_post_twitter", false);
							editor.commit();
							return RESULT_TWITTER_AUTH;
					}
				}
			}
			
			/*
			 * Third, update the LiveProfile status.
			 */
			publishProgress(STATE_LIVEPROFILE_STATUS);
			// The status code and message are sent only on an authenticated connection; the stored
			// "status" is updated afterwards, which mStatusChangeListener picks up as the new
			// baseline.
			if (service.getConnection().isAuthenticated()) {
				service.getConnection().changeStatus(code, status);
				editor.putInt("status", code);
				editor.commit();
			}
			else {
				return RESULT_LIVEPROFILE_AUTH;
			}
		
			return RESULT_SUCCESS;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			String text = null;
			// Runs on the UI thread and swaps the dialog message for the step now being posted.
			switch (values[0]) {
				case STATE_FACEBOOK_STATUS:{
					text = "Updating Facebook status...";
					break;
				}
				case STATE_TWITTER_STATUS:{
					text = "Updating Twitter status...";
					break;
				}
				case STATE_LIVEPROFILE_STATUS: {
					text = "Updating LiveProfile status...";
					break;
				}
			}
			mDlgProgress.setMessage(text);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mDlgProgress != null) {
		   		// A failing dismiss does not stop result handling; nulling the field lets
		   		// showDialog build a fresh dialog on the next run.
		   		try { mDlgProgress.dismiss(); } catch (Exception e) {}
		   		mDlgProgress = null;
			}
			final Service service = LiveProfile.getApplication().getService();
			switch (result) {
				case RESULT_SUCCESS: {
					// Success closes the activity; every other result keeps it open.
					Toast.makeText(service, "Successfully updated your status.", Toast.LENGTH_LONG).show();
					finish();
					break;
				}
				case RESULT_FACEBOOK_AUTH: {
					// Sets the flag so the Facebook login callback reruns the task.
					mRestartStatusUpdate = true;
					mFacebook.authorize(StatusActivity.this, new String[]{"publish_stream"}, new LoginDialogListener());
					break;
				}
				case RESULT_TWITTER_AUTH: {
					// Sets the flag so onActivityResult reruns the task after the Twitter login
					// returns.
					mRestartStatusUpdate = true;
					Intent intent = new Intent(StatusActivity.this, TwitterLoginActivity.class);
					startActivityForResult(intent, ACTIVITY_TWITTER);
					break;
				}
				case RESULT_LIVEPROFILE_FAIL: {
					// The service may be missing here, so the activity is used as the context.
					Toast.makeText(StatusActivity.this, "There was a problem updating your status. Please try again.", Toast.LENGTH_LONG).show();
					break;
				}
				case RESULT_LIVEPROFILE_AUTH: {
					Toast.makeText(service, "Unable to update your status. Make sure you have connectivity and try agian.", Toast.LENGTH_LONG).show();
					break;
				}
			}
		}
		
		private void showDialog(String title, String message) {
		   	// Reuses an existing dialog, so title and message apply only when a new one is
		   	// created.
		   	if (mDlgProgress == null) {
		   		mDlgProgress = ProgressDialog.show(StatusActivity.this, title, message);
		   		mDlgProgress.setCancelable(true);
		   	}
		   	mDlgProgress.show();
		}
	}
}
