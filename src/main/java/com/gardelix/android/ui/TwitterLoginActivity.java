/*
 * Signs a user into Twitter with a typed username and password, stores the returned access token
 * and secret in the application object, then optionally posts a status and follows a fixed
 * account. The sign-in and both follow-up calls run on a background thread behind a progress
 * dialog. Errors appear in a reusable alert dialog posted to the UI thread. Checking the share box
 * shows the message editor and its length counter; a caller can disable that box through
 * DISABLE_SHARE. On success the activity returns RESULT_OK and finishes.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

public class TwitterLoginActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private static final String TAG = TwitterLoginActivity.class.getSimpleName(); 
	
	/**
	 * Boolean intent extra; when true, the share checkbox is disabled so the user cannot change
	 * it.
	 */
	public static final String DISABLE_SHARE = "disable_share"; 
	
	private NavigationHeaderBar mHeader;
	private Button mCancelButton;
	private Button mSigninButton;
	
	private TextView mUsername = null;
	private TextView mPassword = null;
	
	private RelativeLayout mFollowItem = null;
	private CheckBox mFollowLiveProfile = null;
	
	private RelativeLayout mPostItem = null;
	private TextView mMessageTextView = null;
	private TextView mLimitTextView = null;
	private CheckBox mShareLiveProfile = null;
	private EditText mMessageEditText = null;
	private AlertDialog mAlertDialog;
	
	private ProgressDialog mDlgProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.twitter_login_view);
		
		mUsername = (TextView) findViewById(R.id.username);
		mPassword = (TextView) findViewById(R.id.password);
		mFollowItem = (RelativeLayout) findViewById(R.id.follow_item);
		mFollowItem.setOnClickListener(this);
		mFollowLiveProfile = (CheckBox) findViewById(R.id.follow);
		mPostItem = (RelativeLayout) findViewById(R.id.post_item);
		mPostItem.setOnClickListener(this);
		mShareLiveProfile = (CheckBox) findViewById(R.id.post);
		mShareLiveProfile.setOnCheckedChangeListener(this);
		mMessageEditText = (EditText) findViewById(R.id.message);
		mMessageEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Shows the current length against 140, so 12 characters reads "12/140"; it only
				// reports the count and does not block longer text. mLimitTextView is looked up
				// below, before the setText call that first fires this listener.
				mLimitTextView.setText(s.length() + "/140");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mMessageTextView = (TextView) findViewById(R.id.message_title);
		mLimitTextView = (TextView) findViewById(R.id.limit);
		
		mHeader = (NavigationHeaderBar) findViewById(R.id.header);
		mHeader.setTitle("Twitter");
		mCancelButton = mHeader.getLeftButton();
		mCancelButton.setVisibility(View.VISIBLE);
		mCancelButton.setText("Cancel");
		mCancelButton.setOnClickListener(this);
		mSigninButton = mHeader.getRightButton();
		mSigninButton.setVisibility(View.VISIBLE);
		mSigninButton.setText("Sign in");
		mSigninButton.setOnClickListener(this);
		
		boolean disableShare = getIntent().getBooleanExtra(DISABLE_SHARE, false);
		if(disableShare) {
			mShareLiveProfile.setEnabled(false);
		}
		
		// Prefills the share message with the application's PIN, which also sets the counter
		// through the watcher above.
		mMessageEditText.setText("Add me on LiveProfile my PIN is " + LiveProfile.getApplication().getPIN() + " - LiveProfile is a free messenger for Android iPhone and BlackBerry - http://messenger.example/get");
		
		BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.striped_background));  
		background.setTileModeX(Shader.TileMode.REPEAT);
		findViewById(R.id.twittersignin).setBackgroundDrawable(background);
	}

	@Override
	public void onClick(View v) {
		
		// The four registered views are the two header buttons and the two rows, so any view other
		// than cancel or a row is handled as sign-in.
		if(v == mCancelButton) {
			finish();
		} else if(v == mFollowItem) {
			
			// Tapping the row toggles its checkbox, so the whole row works as the tap target.
			mFollowLiveProfile.toggle();
		} else if(v == mPostItem) {
			
			mShareLiveProfile.toggle();
		} else {
			
			startProgressBar("Twitter", "Signing into Twitter...");
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					final String username = mUsername.getText().toString().trim();
					String password = mPassword.getText().toString();
					
					// Every failure path below dismisses the progress dialog and returns before a
					// result is set, so the activity stays open for another try.
					Twitter twitter = new TwitterFactory().getInstance(username,  password);
					
					AccessToken accessToken;
					
					try {
						accessToken = twitter.getOAuthAccessToken();
						
						// store the access token and its secret
						String token = accessToken.getToken();
						String tokenSecret = accessToken.getTokenSecret();
						
						// A missing token or secret is handled the same way as a thrown exception.
						if(token == null || tokenSecret == null) {
							
							stopProgressBar();
		
							showAlertDialog("There was a problem signing into Twitter. Please try again.");
							return;
						} else {
						
							LiveProfile app = LiveProfile.getApplication();					
							app.setTwitterToken(token);
							app.setTwitterTokenSecret(tokenSecret);
						}
					} catch (Exception e) {
						
						Log.w(TAG, "Twitter Exception: ", e);
	
						stopProgressBar();
	
						// show login failed dialog
						showAlertDialog("There was a problem signing into Twitter. Please try again.");
						return;
					}
					
					// Posting and following happen only after the token is stored, and their
					// failures are only logged, so sign-in still reports success. An empty
					// message, however, stops here with an alert, even though the token is already
					// saved.
					if(mShareLiveProfile.isChecked()) {
						
						String status = mMessageEditText.getText().toString().trim();
						
						if(TextUtils.isEmpty(status)) {
							
							stopProgressBar();
							
							showAlertDialog("The Twitter message field is empty. If you don't want to tweet anything, uncheck \"Share LiveProfile on Twitter\".");
							return;
						} else {
							
							try {
								
								twitter.updateStatus(status);
							} catch (Exception e) {
								
								Log.e(TAG, "Twitter Exception: ", e);
							}
						}
					}
					
					if(mFollowLiveProfile.isChecked()) {
						
						try {
							twitter.createFriendship("examplemessenger");
						} catch (Exception e) {
							
							Log.e(TAG, "Twitter Exception: ", e);
						}
					}
					
					stopProgressBar();
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							Toast.makeText(TwitterLoginActivity.this, "Successfully signed into Twitter.", Toast.LENGTH_SHORT).show();
						}
					});
					
					// The result is set before finish, so the caller receives RESULT_OK in
					// onActivityResult.
					setResult(RESULT_OK);
					
					finish();
				}
			}).start();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// The editor, its title and the counter are shown or hidden together, following the share
		// checkbox.
		mMessageEditText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		mMessageTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		mLimitTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Reuses the dialog while the field holds one; ProgressDialog.show already displays a new
	 * dialog, so the extra show call matters only for a dialog kept from earlier.
	 */
	private void startProgressBar(String title, String message) {
		if (mDlgProgress == null) {
			mDlgProgress = ProgressDialog.show(TwitterLoginActivity.this, title, message);
			mDlgProgress.setCancelable(true);
		}
		mDlgProgress.show();
	}
	
	/**
	 * Clearing the field lets the next startProgressBar create a fresh dialog.
	 */
	private void stopProgressBar() {
		
		if(mDlgProgress != null) {
		
			mDlgProgress.dismiss();
			mDlgProgress = null;
		}
	}
	
	protected void showAlertDialog(final String message) {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// The alert dialog is built once and reused, with only its message replaced on
				// each call.
				if(mAlertDialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TwitterLoginActivity.this);	
					builder.setNegativeButton("OK",  null);
					mAlertDialog = builder.create();
				} 
				
				mAlertDialog.setMessage(message);
				mAlertDialog.show();
			}
		});
	}
}
