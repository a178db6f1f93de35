/*
 * Lets a user sign in with an e-mail and password, or go on to registration or password reset. The
 * credentials are handed to the application object, and a LoginTask, a LoginAsyncTask subclass,
 * runs with the service held by the ServiceActivity base class. The task's progress values pick
 * messages for a progress dialog; its result either opens MainActivity or shows a failed-login
 * alert. Coming back from RegisterActivity with RESULT_OK logs in at once with the credentials
 * that activity saved, and asks MainActivity to show a tour. Click listeners are attached in
 * onResume and removed in onPause, which also cancels any running login.
 */
package com.gardelix.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.app.ServiceActivity;
import com.gardelix.android.service.LiveProfileService;
import com.gardelix.android.service.LoginAsyncTask;

public class SigninActivity extends ServiceActivity implements View.OnClickListener {
	private static final String TAG =
		SigninActivity.class.getSimpleName();
	
	public static final int REGISTER_REQUEST_CODE = 1;
	
	public static final String INVALID_CREDENTAILS = "invalid_credentials";

	private LiveProfile mApplication;
	private SharedPreferences mSettings;
	
	/**
	 * Built once by createAlertDialog and reused for every failed or incomplete login.
	 */
	private AlertDialog mAlertDialog = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * The most recent login task, kept so that pausing the activity or cancelling the progress
	 * dialog can cancel it.
	 */
	private LoginTask mTask = null;
	
	private EditText mAccountEmail;
	private EditText mAccountPassword;
	private Button mLoginButton;
	private Button mRegisterButton;
	
	/**
	 * Set only after a successful registration, and passed to MainActivity as the "show_tour"
	 * extra.
	 */
	private boolean shouldShowTour = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.signin_activity);
		
		mApplication = LiveProfile.getApplication();
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Views are looked up only on the first resume; later resumes reuse the same references.
		if (mAccountEmail == null) {			
			mAccountEmail = (EditText) findViewById(R.id.account_username);
			mAccountPassword = (EditText) findViewById(R.id.account_password);
			mLoginButton = (Button) findViewById(R.id.login);
			mRegisterButton = (Button) findViewById(R.id.register);
		}

		mLoginButton.setOnClickListener(this);
		mRegisterButton.setOnClickListener(this);

		// Prefills the e-mail field with the stored "account_username" preference when it is
		// non-empty.
		String username = mSettings.getString("account_username", null);
		if (!TextUtils.isEmpty(username)) {
			mAccountEmail.setText(username);
		}		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Listeners are detached while paused, so clicks cannot start a login or a registration
		// then; onResume attaches them again.
		this.mLoginButton.setOnClickListener(null);
		this.mRegisterButton.setOnClickListener(null);
		if (mTask != null) {
			mTask.cancel(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent data) {
		// Refreshes the inherited mService from the application before a login can use it.
		mService = mApplication.getService();
		
		// Any other request code or result, such as the user backing out of registration, is
		// ignored.
		if (requestCode == REGISTER_REQUEST_CODE && resultCode == RESULT_OK) {
			// Come back from registration, assume that account was
			// created properly.
			shouldShowTour = true;
			processLogin();
		}
	}
	
	private void processLogin() {
		// The dialog is created once and reused; cancelling it cancels whichever task is current
		// at that moment.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this,
                                                  "",
                                                  "Logging in. Please wait...",
                                                  true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTask != null) {
						mTask.cancel(true);
					}
				}
			});
		}
		mProgressDialog.show();
		// A new task for each attempt, since each AsyncTask instance runs only once.
		mTask = new LoginTask();
		mTask.execute(new LiveProfileService[]{mService});
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden for both fields before either button is handled.
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mAccountEmail.getWindowToken(),0);
		imm.hideSoftInputFromWindow(mAccountPassword.getWindowToken(),0);
		
		if (v == this.mLoginButton) {
			// Both fields must be non-empty; otherwise the same failed-login alert is shown
			// without contacting the service.
			if (!TextUtils.isEmpty(mAccountEmail.getText().toString()) &&
			    !TextUtils.isEmpty(mAccountPassword.getText().toString())) {
				mApplication.setCredentials(mAccountEmail.getText().toString(),
				                            mAccountPassword.getText().toString());
				processLogin();
			} else {
				if (mAlertDialog == null) {
					createAlertDialog();
				}
				mAlertDialog.show();
			}
		} else if (v == this.mRegisterButton) {
			startActivityForResult(new Intent(this, RegisterActivity.class),
                                   REGISTER_REQUEST_CODE);

		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.login, menu);
		
		return true;
	}

	/**
	 * Returns false for item ids it does not know, leaving them unhandled.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		if (item.getItemId() == R.id.login_menu_about) {
			this.showAboutDialog();
			processed = true;
		} else if (item.getItemId() == R.id.menu_debug) {
			this.startActivity(new Intent(this, DebugActivity.class));
			processed = true;
		}
		return processed;
	}	

	private class LoginTask extends LoginAsyncTask {
		@Override
		protected void onPostExecute(Boolean result) {
			// On success the activity finishes, so going back from MainActivity does not return
			// here.
			if (result) {
				Intent i = new Intent(SigninActivity.this, MainActivity.class);
				if (shouldShowTour) {
					i.putExtra("show_tour", true);
				}
				SigninActivity.this.startActivity(i);
				SigninActivity.this.finish();
			} else {
				SigninActivity.this.createAlertDialog();
				SigninActivity.this.mAlertDialog.show();
			}
			
			// Dismissed after either branch, while the alert from a failure stays visible.
			mProgressDialog.dismiss();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] indexes the loganim_state string array, so each progress value must be a
			// valid index into it.
			mProgressDialog.setMessage(
				SigninActivity.this.getResources().getStringArray(R.array.loganim_state)[values[0]]
			);
		}	
	}
	
	/**
	 * Only the first call builds the dialog; later calls leave the existing one as it is.
	 */
	private void createAlertDialog() {
		if (mAlertDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("LiveProfile Login");
			builder.setMessage("Incorrect login credentials. Please try again. (Are you sure you have an account?)");
			
			builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.setPositiveButton("Reset Password", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(SigninActivity.this, ResetPasswordActivity.class);
					// Passes the e-mail as typed at the moment of the click, so
					// ResetPasswordActivity opens prefilled with it.
					intent.putExtra(ResetPasswordActivity.EXTRA_EMAIL, mAccountEmail.getText().toString());
					SigninActivity.this.startActivity(intent);
					dialog.dismiss();
				}
				
			});
			mAlertDialog = builder.create();
		}
	}

	private void showAboutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Stays empty if the package lookup fails, and the about text is formatted with it either
		// way.
		String versionName = "";
		try {
			versionName = this.getPackageManager().getPackageInfo("com.gardelix.android", 0).versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			// Do nothing, just display nothing.
		}
		
		TextView aboutText = new TextView(this);
		// The version name is substituted into the login_about_message string, which is then
		// rendered as HTML.
		aboutText.setText(Html.fromHtml(this.getString(R.string.login_about_message, versionName)));
		aboutText.setTextColor(Color.WHITE);
		aboutText.setPadding(12, 5, 12, 5);
		
		builder
			.setTitle("About LiveProfile")
			.setView(aboutText)
			.setIcon(R.drawable.liveprofile_status_icon)
			.setCancelable(false);

		// The terms button opens the terms page in whatever app handles a VIEW intent for that
		// URI.
		builder.setNeutralButton(R.string.login_about_terms_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
												  Uri.parse("http://www.app.example/terms"));
				startActivity(browserIntent);
			}
		});

		builder.setPositiveButton(R.string.login_about_ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		AlertDialog aboutDialog = builder.create();
		aboutDialog.show();
	}
	
}
