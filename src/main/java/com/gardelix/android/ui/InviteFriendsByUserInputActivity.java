/*
 * Shows a screen for inviting friends, chosen by an int intent extra: a message editor that posts
 * to Facebook or Twitter, or an address book scan view. onCreate picks the layout, then either
 * loads stored tokens for the chosen network or starts its login first. Tapping the post button
 * starts a worker thread that posts the text and reports the outcome with a toast. A rejected
 * token is cleared and the login restarts; onActivityResult finishes Twitter logins and hands
 * Facebook results to the SDK. Post-view and scan-view fields are mutually exclusive, since each
 * layout method nulls the other's views.
 */
package com.gardelix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.app.ServiceActivity;
import com.gardelix.android.xmpp.Profile;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

public class InviteFriendsByUserInputActivity extends ServiceActivity
implements View.OnClickListener
{
    private static final String TAG = InviteFriendsByUserInputActivity.class.getSimpleName();

    /**
     * Intent extra key holding one of the INPUT_TYPE_ values below; onCreate falls back to the
     * address book when it is absent.
     */
    public static final String  INPUT_TYPE = "com.gardelix.android.INPUT_TYPE";
    public static final int     INPUT_TYPE_FACEBOOK         = 0;
    public static final int     INPUT_TYPE_TWITTER          = 1;
    public static final int     INPUT_TYPE_ADDRESSBOOK      = 2;

    public static final int     ACTIVITY_RESULT_FACEBOOK_WEBVIEW_ACTIVITY   = 1;
    /**
     * Request code for TwitterLoginActivity, matched in onActivityResult; the login is started
     * from onCreate, postToTwitter and the 401 handler.
     */
    public static final int     ACTIVITY_TWITTER            = 3612;

    /**
     * Created in every mode, because onActivityResult hands every result to it, even in Twitter or
     * address book mode.
     */
    private Facebook mFacebook = null;
    /**
     * Null until Twitter credentials exist; postToTwitter treats null as "log in first".
     */
    private Twitter mTwitter = null;
    private int mInputType;

    private NavigationHeaderBar mHeader;
    private AddressBookScanView mAddressBook;
    private Button  mBackButton;
    private Button  mPostButton;
    private TextView mMessageTextView;
    private TextView mLimitTextView;
    /**
     * Guards onServiceConnected so a reconnect to the service rebinds the scan view without
     * scanning the address book again.
     */
    private boolean didScan = false;
    // Set once the user taps the post button; a Twitter login posts afterwards only then.
    private boolean mPostTapped = false;

    /**
     * Created lazily by startProgressBar and nulled by stopProgressBar, so each post gets a fresh
     * dialog.
     */
    private ProgressDialog mDlgProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Any value outside the three constants matches no case, so no layout is set and the
        // findViewById call below would return null.
        mInputType = intent.getIntExtra(INPUT_TYPE, INPUT_TYPE_ADDRESSBOOK);

        LiveProfile app = LiveProfile.getApplication();
        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");

        switch (mInputType)
        {
            case INPUT_TYPE_FACEBOOK :
                // The layout must be inflated before mHeader, mPostButton and the text views are
                // used just below.
                showPostView();

                mHeader.setTitle("Facebook");
                mPostButton.setText("Share It!");
                String sAccessToken = app.getFacebookToken();
                if (TextUtils.isEmpty(sAccessToken))
                {
                    // Without a stored token the Facebook login starts at once;
                    // LoginDialogListener stores the token it returns.
                    mFacebook.authorize(this, new String[] {"publish_stream"}, new LoginDialogListener());
                }
                else
                {
                    mFacebook.setAccessToken(sAccessToken);
                }

                // An empty filter array removes any length limit, so Facebook messages are not
                // capped at 140 characters.
                mMessageTextView.setFilters(new InputFilter[] {});
                mLimitTextView.setVisibility(View.GONE);
                break;

            case INPUT_TYPE_TWITTER :
                showPostView();

                mHeader.setTitle("Twitter");
                mPostButton.setText("Tweet It!");

                sAccessToken = app.getTwitterToken();
                String sTwitterTokenSecret = app.getTwitterTokenSecret();

                // Both the token and its secret are needed; if either is missing the login
                // activity is launched, and its result is handled in onActivityResult.
                if(TextUtils.isEmpty(sAccessToken) || TextUtils.isEmpty(sTwitterTokenSecret))
                {
                    Intent i = new Intent(this, TwitterLoginActivity.class);
                    i.putExtra("disable_share", true);
                    startActivityForResult(i, ACTIVITY_TWITTER);
                }
                else
                {
                    mTwitter = new TwitterFactory().getInstance();
                    mTwitter.setOAuthAccessToken(new AccessToken(sAccessToken, sTwitterTokenSecret));
                }

                // Caps Twitter input at 140 characters, matching the "/140" counter the text
                // watcher writes.
                mMessageTextView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(140)});
                mLimitTextView.setVisibility(View.VISIBLE);

                break;

            case INPUT_TYPE_ADDRESSBOOK :
                showScanView();

                mHeader.setTitle("Address Book");
                break;
        }

        // Runs after the switch because both layouts must already be set and must each contain the
        // invitefriendsbyuserinputactivity view.
        BitmapDrawable bmd = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.striped_background));
        bmd.setTileModeX(Shader.TileMode.REPEAT);
        this.findViewById(R.id.invitefriendsbyuserinputactivity).setBackgroundDrawable(bmd);
    }

    /**
     * Dismisses a showing progress dialog so it is not left over the screen after the activity
     * leaves the foreground.
     */
    protected void onPause() {
    	stopProgressBar();
    	super.onPause();
    }


    @Override
    public void onClick(View v)
    {
        // Only the post view registers this listener, so v is either the back button or the post
        // button here.
        if (v == mBackButton)
        {
            finish();
        }
        else
        {
           	//Hide keyboard before
           	closeSoftKeyboard();

           	if (mInputType == INPUT_TYPE_FACEBOOK)
           	{
           	    postToFacebook();
           	}
           	else if (mInputType == INPUT_TYPE_TWITTER)
           	{
           	    mPostTapped = true;
           	    postToTwitter();
           	}
        }
    }

    @Override
    protected void onServiceConnected()
    {
        // Only the address book mode uses the service; the view gets the service on every
        // connection, but the scan runs once per activity.
        if (mService != null
                && mInputType == INPUT_TYPE_ADDRESSBOOK)
        {
            mAddressBook.setService(mService);
            if (!didScan) {
                mAddressBook.scan();
                didScan = true;
            }

        }
    }

    private void showPostView()
    {
        // Sets the message layout and binds header buttons and text views, nulling the scan view
        // field.
        setContentView(R.layout.invite_friends_post_view);

        mHeader = (NavigationHeaderBar) findViewById(R.id.header);
        mBackButton = mHeader.getLeftButton();
        mBackButton.setVisibility(View.VISIBLE);
        mBackButton.setText("Back");
        mBackButton.setOnClickListener(this);
        mPostButton = mHeader.getRightButton();
        mPostButton.setVisibility(View.VISIBLE);
        mPostButton.setOnClickListener(this);
        mMessageTextView = (TextView) findViewById(R.id.message);
        // The initial text is set before the watcher is added, so this setText does not call
        // onTextChanged while mLimitTextView is still unassigned.
        mMessageTextView.setText("Add me on LiveProfile my PIN is " + LiveProfile.getApplication().getPIN() + " - LiveProfile is a free messenger for Android iPhone and BlackBerry - http://messenger.example/get");

        mMessageTextView.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                                                int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                                    int before, int count) {
                // The post button is enabled only when the text has non-whitespace characters; "
                // " trims to "" and disables it.
                if (!mMessageTextView.getText().toString().trim().equals(""))
                {
                    mPostButton.setEnabled(true);
                }
                else
                {
                    mPostButton.setEnabled(false);
                }
                // Shows the raw length including spaces, so a 12-character message reads "12/140".
                mLimitTextView.setText(new StringBuilder(String.valueOf(s.length())).append("/140").toString());

            }
        });
        // Assigned after the watcher is attached, but the watcher only reads it on later edits, by
        // which time it is set.
        mLimitTextView = (TextView) findViewById(R.id.limit);

        // Null to enforce contract.
        mAddressBook = null;
    }

    private void showScanView()
    {
        // Sets the scan layout; only mHeader and mAddressBook are bound, so post-view code must
        // not run in this mode.
        setContentView(R.layout.invite_friends_scan_view);
        mHeader = (NavigationHeaderBar) findViewById(R.id.header);
        // Null to enforce contract.
        mMessageTextView = null;
        mPostButton = null;
        mBackButton = null;
        mAddressBook = (AddressBookScanView) findViewById(R.id.addressbook);
    }

    private void startProgressBar(String title, String message)
    {
        // Reuses a dialog that is still open rather than stacking a second one; setCancelable lets
        // the back key dismiss it.
        if (mDlgProgress == null)
        {
            mDlgProgress = ProgressDialog.show(this, title, message);
            mDlgProgress.setCancelable(true);
        }

        mDlgProgress.show();
    }

    private void stopProgressBar()
    {
        if (mDlgProgress != null) {
            mDlgProgress.dismiss();
            // Clearing the reference makes the next startProgressBar build a new dialog instead of
            // reshowing a dismissed one.
            mDlgProgress = null;
        }
    }

    private void postToFacebook()
    {
        // The network request runs on a new thread so the UI thread is not blocked; the dialog
        // stays up until the thread ends.
        startProgressBar("Invite Friends", "Posting message to Facebook...");

        new Thread(new Runnable() {

            @Override
            public void run()
            {
                try
                {
                    Bundle params = new Bundle();
                    params.putString("message", mMessageTextView.getText().toString());
                    // Posts the edit box text to the user's feed with the token set in onCreate or
                    // by the login listener.
                    String result = mFacebook.request("me/feed", params, "POST");
                    // The parse turns an error reply into a FacebookError, which sends control to
                    // the re-login branch instead of the success toast.
                    Util.parseJson(result);
                    Log.e(TAG, "Facebook result: " + result);

                    showToast("Successfully posted to yout Facebook!");

                    // Finishing from the worker thread closes the screen after a successful post.
                    finish();
                } catch (FacebookError e) {
                    Log.e(TAG, "Facebook Exception: ", e);
                    // A Facebook error is treated as a bad token: the stored token is cleared and
                    // the status flag reset before the login starts again.
                    SharedPreferences facebookSP = PreferenceManager.getDefaultSharedPreferences(InviteFriendsByUserInputActivity.this);
                    SharedPreferences.Editor facebookSPEditor = facebookSP.edit();
                    facebookSPEditor.putString("facebook_token", null);
                    facebookSPEditor.putBoolean("status_post_facebook", false);
                    facebookSPEditor.commit();

                    // The login builds its dialogs, so it starts on the UI thread.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            mFacebook.authorize(InviteFriendsByUserInputActivity.this, new String[] {"publish_stream"}, new LoginDialogListener());
                        }
                    });
                } catch (Exception t) {
                    Log.e(TAG, "Facebook Exception: ", t);
                    showToast("Unable to share on Facebook. Please try again.");
                }


                // Reached on every path, so the dialog is dismissed after success, re-login or
                // failure.
                stopProgressBar();
            }
        }).start();
    }

    private void postToTwitter()
    {
        // With no client yet the tap starts the login; mPostTapped makes onActivityResult post
        // once the login succeeds.
        if (mTwitter == null)
        {
            Intent i = new Intent(InviteFriendsByUserInputActivity.this, TwitterLoginActivity.class);
            i.putExtra("disable_share", true);
            startActivityForResult(i, ACTIVITY_TWITTER);
        }
        else
        {
            startProgressBar("Invite Friends", "Posting message to Twitter...");

            new Thread(new Runnable() {

                @Override
                public void run()
                {
                    try
                    {
                        // Posts the text as a status; the 140-character filter keeps it within
                        // Twitter's limit.
                        mTwitter.updateStatus(mMessageTextView.getText().toString());
                        showToast("Successfully posted to your Twitter!");

                        finish();
                    } catch (TwitterException e) {
                        Log.e(TAG, "Twitter Exception: ", e);
                        // Only a 401 clears the stored credentials and relaunches the login; since
                        // mPostTapped is still true, a successful login posts again.
                        if (e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
                        {
                            SharedPreferences twitterSP = PreferenceManager.getDefaultSharedPreferences(InviteFriendsByUserInputActivity.this);
                            SharedPreferences.Editor twitterSPEditor = twitterSP.edit();
                            twitterSPEditor.putString("twitter_token", null);
                            twitterSPEditor.putString("twitter_token_secret", null);
                            twitterSPEditor.putBoolean("status_post_twitter", false);
                            twitterSPEditor.commit();

                            Intent i = new Intent(InviteFriendsByUserInputActivity.this, TwitterLoginActivity.class);
                            i.putExtra("disable_share", true);
                            startActivityForResult(i, ACTIVITY_TWITTER);
                        }
                        else
                        {
                            // Other Twitter errors keep the credentials and only show a retry
                            // toast.
                            showToast("Unable to share on Twitter. Please try again.");
                        }
                    }

                    stopProgressBar();
                }
            }).start();


        }
    }

    /**
     * Receives the outcome of mFacebook.authorize; success stores the token, and every failure or
     * cancel clears it.
     */
    private final class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
            final LiveProfile app = LiveProfile.getApplication();
            // Stores the token on the UI thread first, so later posts can use it even if the
            // profile update below fails.
            app.setFacebookToken(mFacebook.getAccessToken());

            new Thread(new Runnable() {

                @Override
                public void run()
                {
                    try
                    {
                        // Asks the Graph API for the user's own record and saves its "id" into the
                        // Profile over the service connection; any failure is only logged.
                        JSONObject jMe = Util.parseJson(mFacebook.request("me"));
                        Profile profile = new Profile();
                        profile.set(Profile.FACEBOOK, jMe.getString("id"));
                        profile.save(app.getService().getConnection());
                    }
                    catch (Throwable t)
                    {
                        Log.w(TAG, "Unable to fetch and update Facebook user ID." , t);
                    }

                }
            }).start();
        }

        public void onFacebookError(FacebookError error) {
            LiveProfile.getApplication().setFacebookToken(null);
        }

        public void onError(DialogError e) {
            LiveProfile.getApplication().setFacebookToken(null);
        }

        public void onCancel() {
            LiveProfile.getApplication().setFacebookToken(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook's login can return through an activity result, so every result is passed to the
        // SDK before the Twitter check.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_TWITTER)
        {
            // The login activity is expected to have stored the token pair in the application, so
            // it is read back from there rather than from data.
            if (resultCode == RESULT_OK)
            {
                final LiveProfile app = LiveProfile.getApplication();
                String sAccessToken = app.getTwitterToken();
                String sTwitterTokenSecret = app.getTwitterTokenSecret();

                // If the login reports success but either value is still empty, nothing is built
                // and no post happens.
                if(!TextUtils.isEmpty(sAccessToken) && !TextUtils.isEmpty(sTwitterTokenSecret))
                {
                    mTwitter = new TwitterFactory().getInstance();
                    mTwitter.setOAuthAccessToken(new AccessToken(sAccessToken, sTwitterTokenSecret));

                    // Saving the screen name talks to the network, so it runs off the UI thread;
                    // failures are only logged.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Profile profile = new Profile();
                                profile.set(Profile.TWITTER, mTwitter.getScreenName());
                                profile.save(app.getService().getConnection());
                            } catch (Exception t) {
                                Log.w(TAG, "Unable to fetch and update Twitter username." , t);
                            }
                        }
                    }).start();

                    // mTwitter is now set, so this call posts the message the user asked for
                    // instead of opening the login again. The login that onCreate started posts
                    // nothing: the user has yet to press the post button.
                    if (mPostTapped)
                    {
                        postToTwitter();
                    }
                }
            }
            else
            {
                // A cancelled or failed Twitter login closes this screen, since Twitter mode
                // cannot post without credentials.
                finish();
            }
        }
    }

    private void showToast(final String message)
    {
        // Toasts are shown on the UI thread, since callers run on worker threads.
        runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Toast.makeText(InviteFriendsByUserInputActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
    }

    private void closeSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Uses the message view's window token, so this needs the post view; in scan view
        // mMessageTextView is null.
        imm.hideSoftInputFromWindow(mMessageTextView.getWindowToken(), 0);
    }

}
