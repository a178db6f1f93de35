/*
 * Signs up a new account from an e-mail address and password entered on the
 * register_step1_activity layout. onClick checks the input, then createAccount shows a progress
 * dialog. On a worker thread it connects over XMPP, creates the account with the e-mail as an
 * attribute and stores the credentials on the application object. The worker reports back by
 * posting mSuccess or mFailed to the UI thread. On success the activity sets RESULT_OK and closes,
 * so the activity that started it can go on to log in.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.service.SlbConnectionConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class RegisterActivity extends Activity implements View.OnClickListener {
	private static final String TAG =
		RegisterActivity.class.getSimpleName();
	
	private NavigationHeaderBar mHeader;
	private Button mBackButton;
	private Button mJoinButton;
	/**
	 * Created on the first createAccount call and reused for later attempts; both result runnables
	 * use it, so they must only run after that call.
	 */
	private ProgressDialog dialog = null;
	 
	/**
	 * Posted by the worker once the account exists and the credentials are saved; RESULT_OK tells
	 * the starting activity that registration succeeded.
	 */
	protected Runnable mSuccess = new Runnable() {
		@Override
		public void run() {
			// Any exception from dismissing is swallowed, so the toast, the result and finish
			// still happen.
			try {
				dialog.dismiss();
			} catch (Exception e) {}
			Toast.makeText(getApplicationContext(), 
					       "Successfully created your account.",
					       Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}
	};
	
	protected Runnable mFailed = new Runnable() {
		@Override
		public void run() {
			// Hides rather than dismisses, keeping the dialog for the next attempt, which calls
			// show on it again.
			dialog.hide();
			RegisterActivity.this.createErrorDialog(
				"There was a problem trying to create your account. Please try again later."
			);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_step1_activity);
		
		mHeader = (NavigationHeaderBar) findViewById(R.id.header);
        mHeader.setTitle("Create Account");
        
        mBackButton = mHeader.getLeftButton();
        mBackButton.setVisibility(View.VISIBLE);
        mBackButton.setText("Back");
        mBackButton.setOnClickListener(this);
        
        mJoinButton = mHeader.getRightButton();
        mJoinButton.setVisibility(View.VISIBLE);
        mJoinButton.setText("Join");
        mJoinButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mBackButton) {
			this.finish();
		} else if (v == mJoinButton) {
			String emailAddress = ((EditText) this.findViewById(R.id.email_address)).getText().toString(); 
			String password = ((EditText) this.findViewById(R.id.password)).getText().toString();
			
			// The e-mail must match checkEmail's pattern, but the password only has to be
			// non-empty, so a single space is accepted.
			if (!checkEmail(emailAddress)) {
				this.createErrorDialog("You must enter an e-mail address.");				
			} else if ("".equals(password)) {
				this.createErrorDialog("You must enter a password.");
			} else {
				this.createAccount(emailAddress, password);
			}
		}
	}
	
	private void createAccount(final String email, final String password) {
		if (this.dialog == null) {
			this.dialog = ProgressDialog.show(this, "", 
                                             "Creating account. Please wait...",
                                             true);
		}
		this.dialog.show();
		// Network work runs off the UI thread, and results come back only through runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				XMPPConnection xmppConnection = 
					new XMPPConnection(new SlbConnectionConfiguration("messenger.app.example", 443));
				try {
					Map<String,String> attributes = new HashMap<String,String>();
					attributes.put("email", email);
					
					xmppConnection.connect();
					AccountManager accountManager =
						new AccountManager(xmppConnection);
					// The username argument is null, so the request carries only the password and
					// the "email" attribute.
					accountManager.createAccount(null, password, attributes);
					xmppConnection.disconnect();
					
					// Credentials are saved only after createAccount returns without an
					// XMPPException, and before success is signalled.
					LiveProfile app = LiveProfile.getApplication();
					app.setCredentials(email, password);
					
					RegisterActivity.this.runOnUiThread(mSuccess);
				} catch (XMPPException xe) {
					Log.w(TAG, "Unable to register account.", xe);
					
					RegisterActivity.this.runOnUiThread(mFailed);
				}
				// Runs after both branches, so a connection still open after a failed connect or
				// createAccount is closed here too.
				if (xmppConnection != null && xmppConnection.isConnected()) {
					xmppConnection.disconnect();
				}
			}
		}).start();
	}
	
	private void createErrorDialog(String errMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setTitle("Registration Error")
			.setMessage(errMsg)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert);
		
		builder.setNeutralButton(R.string.create_account_close_dialog_button,
								 new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog errorDialog = builder.create();
		errorDialog.show();
	}
	
	private boolean checkEmail(String emailAddress) {
		return Pattern.matches("[a-zA-Z0-9._%+-]+@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}", 
        					  emailAddress);
	}
}
