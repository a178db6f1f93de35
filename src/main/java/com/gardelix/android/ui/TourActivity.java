/*
 * Collects optional profile details on the first tour screen, saves whichever ones are filled in
 * over the service's connection, and then moves on to the second tour step. Tapping the photo area
 * opens a content picker for a square cropped image. The returned bitmap is shown as a preview and
 * uploaded on a background thread as a multipart JPEG, using a token read from the connection's
 * profile. The inherited mService reference is shared state: the profile save needs it bound and
 * authenticated, while the photo upload polls until it is set. User messages go through showText
 * so they can be posted from any thread.
 */
package com.gardelix.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.gardelix.android.R;
import com.gardelix.android.apache.ByteArrayPartSource;
import com.gardelix.android.apache.FilePart;
import com.gardelix.android.apache.MultipartEntity;
import com.gardelix.android.apache.Part;
import com.gardelix.android.app.ServiceActivity;
import com.gardelix.android.utils.ThumbnailUtils;
import com.gardelix.android.utils.UserImageUtils;
import com.gardelix.android.xmpp.Profile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class TourActivity extends ServiceActivity implements View.OnClickListener {

	private final static String TAG = TourActivity.class.getSimpleName();
	
	/**
	 * Request code passed to startActivityForResult for the photo picker and matched in
	 * onActivityResult; any other request code falls through the switch with no action.
	 */
	public static final int PHOTO_PICKED = 1;
	
	private RelativeLayout mPhotoContainer = null;
	private ImageView mPhoto = null;
	
	private EditText mDisplayName = null;
	private EditText mFirstName = null;
	private EditText mLastName = null;
	private EditText mLocation = null;
	private EditText mPhone = null;
	
	private Button mNextButton;
	
	private NavigationHeaderBar mHeader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tour_step1_activity);
		
		mHeader = (NavigationHeaderBar) findViewById(R.id.header);
		mHeader.setTitle("Welcome!");
		mNextButton = mHeader.getRightButton();
		mNextButton.setVisibility(View.VISIBLE);
		mNextButton.setText("Next");
		mNextButton.setOnClickListener(this);
		
		mPhotoContainer = (RelativeLayout) findViewById(R.id.photo_container);
		mPhotoContainer.setOnClickListener(this);
		
		mPhoto = (ImageView) findViewById(R.id.photo);
		
		mDisplayName = (EditText) findViewById(R.id.display_name);
		mFirstName = (EditText) findViewById(R.id.first_name);
		mLastName = (EditText) findViewById(R.id.last_name);
		mLocation = (EditText) findViewById(R.id.location);
		mPhone = (EditText) findViewById(R.id.phone);
		
		// show default photo
		ThumbnailUtils.handleThumbnailView(this, mPhoto, null, R.drawable.photo_default);
		
		// getLine1Number may return null or an empty string when the number is not available,
		// which leaves the phone field blank; reading it needs the phone-state permission.
		TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String number = tMgr.getLine1Number(); 
		mPhone.setText(number);
	}

	@Override
	public void onClick(View v) {
		
		// Only the photo area and the Next button are registered with this listener, so any other
		// view is handled as Next.
		if(v == mPhotoContainer) {
			
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			// These extras ask the picking app to crop to a 1:1 aspect and return a 350 by 350
			// bitmap inline in the result's "data" extra, which onActivityResult reads.
			intent.putExtra("return-data", true);
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 350);
			intent.putExtra("outputY", 350);
			startActivityForResult(intent, PHOTO_PICKED);

		} else {		
			
			// Only non-blank trimmed fields go into the profile, and shouldUpdateProfile records
			// whether at least one did, so an all-blank form skips the save and goes straight to
			// the next step.
			Profile profile = new Profile();
			boolean shouldUpdateProfile = false;
			
			String displayName = mDisplayName.getText().toString().trim();
			if(!TextUtils.isEmpty(displayName)) {
				
	    		profile.set(Profile.NICKNAME, displayName);
	    		
	    		shouldUpdateProfile = true;
			}
			
			String firstName = mFirstName.getText().toString().trim();
			if(!TextUtils.isEmpty(firstName)) {
				
	    		profile.set(Profile.FIRSTNAME, firstName);
	    		
	    		shouldUpdateProfile = true;
			}
			
			String lastName = mLastName.getText().toString().trim();
			if(!TextUtils.isEmpty(lastName)) {
				
	    		profile.set(Profile.LASTNAME, lastName);
	    		
	    		shouldUpdateProfile = true;
			}
			
			String location = mLocation.getText().toString().trim();
			if(!TextUtils.isEmpty(location)) {
				
	    		profile.set(Profile.LOCATION, location);
	    		
	    		shouldUpdateProfile = true;
			}
		
			String phone = mPhone.getText().toString().trim();
			// The phone is kept only if it has at least 10 characters once separators are
			// stripped: "(555) 123-4567" strips to "5551234567", length 10, and is saved, while
			// "123-4567" strips to 7 and is dropped without a message.
			if(!TextUtils.isEmpty(phone) && PhoneNumberUtils.stripSeparators(phone).length() >= 10) {
					
	    		profile.set(Profile.MOBILE, phone);
	    		
	    		shouldUpdateProfile = true;
			}
			
			if(shouldUpdateProfile) {
				
				// The save runs synchronously on the UI thread and needs a bound service with an
				// authenticated connection; otherwise the user sees the failure toast, but the
				// tour still advances.
				if(mService != null && mService.getConnection().isAuthenticated()) {
			
					try {
						profile.save(mService.getConnection());		
		
						Toast.makeText(TourActivity.this, "You've successfully updated your profile.", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Log.w(TAG, "Unable to update profile. ", e);
				
						// alert the user that it wasn't updated
						Toast.makeText(TourActivity.this, "Unable to update your profile. Please try again later.", Toast.LENGTH_SHORT).show();
					}
				} else {
					// alert the user that it wasn't updated
					Toast.makeText(TourActivity.this, "Unable to update your profile. Please try again later.", Toast.LENGTH_SHORT).show();
				}
			}
			
			// This runs whether or not the save succeeded, and finish removes this screen from the
			// back stack, so Back from step two does not return here.
			Intent intent = new Intent(this, TourStep2Activity.class);
			startActivity(intent);
			
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored without any message.
		if (resultCode == RESULT_OK) {
            
			if (resultCode != RESULT_OK) {
			    // handle cancel
				Log.e(TAG, "Result not OK");
				showText("Your user photo was not changed.");
			} else {
			
				switch(requestCode) {
				
					case PHOTO_PICKED:
						if(data == null) {
							
							Log.e(TAG, "Data is null");
							showText("Your user photo was not changed.");
						} else {
							
							// The bitmap comes from the inline "data" extra requested with
							// return-data in onClick; no content URI is read.
							final Bitmap photo = data.getParcelableExtra("data");
							
							if(photo == null) {
								
								Log.e(TAG, "Photo is null");							
								
								showText("Your user photo was not changed.");
							} else {
							
								// The upload runs on its own thread because it blocks on network
								// I/O, and because it may have to wait for mService, which might
								// not yet be set when the result arrives.
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										
										// wait until the service is bound
										while(true) {
											
											if(mService != null) {												
												
												// The profile supplies the token that authorizes the
												// upload; a null profile or an empty token ends the
												// attempt with a message before anything is
												// compressed.
												Profile profile = mService.getConnection().getProfile(true);
												
												if(profile == null) {
													
													Log.e(TAG, "Profile is null");
													
													showText("Your user photo was not changed.");
												} else {
													
													String token = profile.get(Profile.INTERNALBETAAPI_TOKEN);
													
													if(TextUtils.isEmpty(token)) {
														
														Log.e(TAG, "Empty token.");
														
														showText("Your user photo was not changed.");
													} else {
												
														ByteArrayOutputStream os = new ByteArrayOutputStream();
														// The bitmap is re-encoded as JPEG at quality 90,
														// and the same bytes feed both the preview and the
														// upload, so the preview shows exactly what is sent.
														photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
														
														final byte[] photoByteArray = os.toByteArray();
														
														// The preview is shown before the upload finishes.
														// If the upload fails, it is reset to the default
														// photo.
														runOnUiThread(new Runnable() {
															
															@Override
															public void run() {
																
																Bitmap b = BitmapFactory.decodeByteArray(photoByteArray, 0, photoByteArray.length);
																
																UserImageUtils.makeUserPhoto(b, mPhoto);
															}
														});
														
														// The request body has one file part named "photo"
														// holding the JPEG bytes.
														MultipartEntity multipartContent = new MultipartEntity(new Part[] {
																
											            	    new FilePart("photo", new ByteArrayPartSource("photo", photoByteArray))		
											            });
														
														DefaultHttpClient httpClient = new DefaultHttpClient();
										            
														// The token travels in the query string as parameter
														// t.
														HttpPost httpPost = new HttpPost("https://api.messenger.example/user/profile?t=" + token); 
											 
														httpPost.setEntity(multipartContent);
											
														try {																					
															// An answer other than 2xx, e.g. a refused token,
															// takes the error path below like a failed request.
															final StatusLine status = httpClient.execute(httpPost).getStatusLine();
															// Integer division by 100 keeps the status class:
															// 200 and 204 give 2 and pass, while 401 gives 4 and
															// throws. HttpResponseException is a
															// ClientProtocolException, so the first handler
															// below catches it.
															if (status.getStatusCode() / 100 != 2) {
																throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
															}
															
															showText("Successfully updated your photo! You should see your photo updated shortly.");
														} catch (ClientProtocolException e) {
															
															Log.e(TAG, "ClientProtocolException", e);
														
															showText("There was an error while updating your user photo. Please try again.");

															ThumbnailUtils.handleThumbnailView(TourActivity.this, mPhoto, null, R.drawable.photo_default);
														} catch (IOException e) {
															
															Log.e(TAG, "IOException", e);
															
															showText("There was an error while updating your user photo. Please try again.");

															ThumbnailUtils.handleThumbnailView(TourActivity.this, mPhoto, null, R.drawable.photo_default);
														} finally {
															// Closes the connection, whatever was read of the answer.
															httpClient.getConnectionManager().shutdown();
														}
													}
												}
												
												// break the loop
												break;
											} else {
											
												try {
													Thread.sleep(100);
												} catch (Exception e) {
													
												}
											}
										}
									}
								}).start();
							}
						}
					
						break;
				}
			}
		}
	}
	
	/**
	 * Posts the toast through runOnUiThread so the upload thread can call it; when called on the
	 * UI thread, it shows immediately.
	 */
	private void showText(final String text) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				Toast.makeText(TourActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
