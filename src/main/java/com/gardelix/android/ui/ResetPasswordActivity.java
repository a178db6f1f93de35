/*
 * Asks the server to e-mail a password reset link for an address the user enters, which can be
 * prefilled from the starting intent. Pressing Next starts a ResetPasswordTask, an AsyncTask that
 * shows a cancelable progress dialog. In the background the task checks the address, posts it as a
 * form field and reads a JSON reply. onPostExecute turns the outcome into an alert: on success the
 * activity closes once the user acknowledges it, and on failure the form stays open for another
 * try. The task writes mResultMessage in the background, and the UI thread reads it afterwards.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.gardelix.android.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends Activity implements View.OnClickListener {
	private static final String TAG = ResetPasswordActivity.class.getSimpleName();
	
	/**
	 * Intent extra key for an e-mail address used to prefill the field; SigninActivity passes the
	 * address currently typed there.
	 */
	public static final String EXTRA_EMAIL = "extra_email";
	
	private NavigationHeaderBar mHeader;
	private Button mBackButton;
	private Button mNextButton;
	private EditText mEmailView;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		setContentView(R.layout.reset_password_activity);
		mHeader = (NavigationHeaderBar) findViewById(R.id.header);
        mHeader.setTitle("Reset Password");
        
        mBackButton = mHeader.getLeftButton();
        mBackButton.setVisibility(View.VISIBLE);
        mBackButton.setText("Back");
        mBackButton.setOnClickListener(this);
        
        mNextButton = mHeader.getRightButton();
        mNextButton.setVisibility(View.VISIBLE);
        mNextButton.setText("Next");
        mNextButton.setOnClickListener(this);
        
        mEmailView = (EditText) findViewById(R.id.email_address);
        
        // Expects the starting intent to carry an extras bundle; only the e-mail inside it is
        // optional.
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        String email = extras.getString(ResetPasswordActivity.EXTRA_EMAIL);
        if (email != null) {
        	mEmailView.setText(email);
        }
	}

	@Override
	public void onClick(View v) {
		if (v == this.mBackButton) {
			finish();
		} else if (v == this.mNextButton) {
			// A new task is created for each press, since an AsyncTask instance can be executed
			// only once.
			new ResetPasswordTask().execute(mEmailView.getText().toString());
		}
	}
	
	/**
	 * The Boolean result is true only when the server answers with status "ok"; mResultMessage
	 * holds the text shown in either case.
	 */
	private class ResetPasswordTask extends AsyncTask<String,Integer,Boolean>
									implements DialogInterface.OnCancelListener {

		private String mResultMessage = null;
		private ProgressDialog dialog = null;
		
		@Override
		protected void onPreExecute() {
			// Each task builds its own dialog; cancelling the dialog routes to onCancel, which
			// cancels the task.
			if (dialog == null) {
				dialog = ProgressDialog.show(ResetPasswordActivity.this, "", 
				                             "Processing, please wait...", true);
				dialog.setOnCancelListener(this);
			}
		}
		/**
		 * @param email
		 * @return Whether or not the email sent succeeded or not.
		 */
		protected Boolean doInBackground(String...email) {
			// Same address pattern as in RegisterActivity, so rejected input never reaches the
			// network.
			if (!Pattern.matches("[a-zA-Z0-9._%+-]+@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}", email[0])) {
				mResultMessage = "The e-mail you entered is invalid.";
				return false;
			}
			
			try {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost("https://internalbetaapi.app.example/user/reset-password");
				List<NameValuePair> params = new ArrayList<NameValuePair>(1);
				params.add(new BasicNameValuePair("email", email[0])); 
				post.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse response = client.execute(post);
				
				HttpEntity entity = response.getEntity();
				// With no response body, the code skips the JSON handling and falls through to the
				// generic error message below.
				if (entity != null) {
					JSONObject json = new JSONObject(EntityUtils.toString(entity));
					
					// Status is compared case-insensitively, and any other status shows the
					// server's "reason" text; a missing key throws JSONException, which leads to
					// the generic message.
					if (json.getString("status").equalsIgnoreCase("ok")) {
						mResultMessage = "An e-mail has been sent to " + email[0] + " with a " +
								"link to change your password.";
						return true;
					} else {
						mResultMessage = json.getString("reason");
						return false;
					}
				}
			} catch (UnsupportedEncodingException e) {
				// Each caught failure is only logged, and all of them continue to the generic
				// message below.
				Log.e(TAG, "An error has occurred.", e);
			} catch (ClientProtocolException e) {
				Log.e(TAG, "An error has occurred.", e);
			} catch (IOException e) {
				Log.e(TAG, "An error has occurred.", e);
			} catch (ParseException e) {
				Log.e(TAG, "An error has occurred.", e);
			} catch (JSONException e) {
				Log.e(TAG, "An error has occurred.", e);
			}
			
			// Reached after any caught exception and when there is no body, replacing any message
			// set earlier.
			mResultMessage = "An error has occurred when trying to reset your password. Please try again.";
			return false;
		}
		
		protected void onPostExecute(Boolean result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			
			AlertDialog.Builder builder =
				new AlertDialog.Builder(ResetPasswordActivity.this);
			builder
			  .setCancelable(false)
			  .setMessage(mResultMessage);
			
			// Success and error alerts share the non-cancelable builder and its message; only the
			// title, icon and button behaviour differ.
			if (result) {
				builder
					.setTitle("Success")
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_email)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Hides the keyboard before finishing, so it does not stay up over the
							// previous screen.
							InputMethodManager imm = (InputMethodManager) ResetPasswordActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(mEmailView.getWindowToken(),0);
							
							ResetPasswordActivity.this.finish();
						}
						
					})
					.create().show();
			} else {
				// A null listener makes OK just close the alert, leaving the form open for another
				// attempt.
				builder
					.setTitle("Error")
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton("OK", null)
					.create().show();
			}
		}
		
		/**
		 * Called instead of onPostExecute when the task was cancelled, so no result alert is
		 * shown.
		 */
		protected void onCancelled() {
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// cancel(true) also interrupts the background thread if it is still running the
			// request.
			this.cancel(true);
		}
		
	}
}
