/*
 * Scrolling panel with the user's own photo, display name, status text and a set of action
 * buttons. The display name's left compound drawable shows a level taken from the "status"
 * preference (default 500). A shared-preference listener, registered in onResume and removed in
 * onPause, keeps that level current. Once the service's connection is authenticated, a background
 * thread loads the profile and posts the nickname, status and photo to the UI thread. The action
 * buttons start other activities, and the photo and photos action open a cropping image picker
 * whose result returns to the host activity under PHOTO_PICKED.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardelix.android.R;
import com.gardelix.android.service.ConnectivityListener;
import com.gardelix.android.service.LiveProfileService;
import com.gardelix.android.service.XmppConnectionAdapter;
import com.gardelix.android.utils.ThumbnailUtils;
import com.gardelix.android.xmpp.Profile;

public class UserPanelView extends ScrollView implements
        View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Request code for the photo picker; the host activity's onActivityResult must match it.
     */
    public static final int PHOTO_PICKED = 1;

    private final Activity mActivity;
    private LiveProfileService mService;

    private ImageView mPhotoView = null;
    private TextView mDisplayNameView = null;
    private TextView mStatusView = null;
    private Drawable mStatusDrawable;
    private SharedPreferences mSettings;
    private boolean mIsInitialized = false;

    public UserPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mActivity = (Activity) context;
        mSettings =
            PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPhotoView = (ImageView)findViewById(R.id.photo);
        mPhotoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPhotoPicker();
            }
        });
        mDisplayNameView = (TextView)findViewById(R.id.displayname);
        // Index 0 of getCompoundDrawables is the left drawable; if the layout gives none, this is
        // null and the next line throws.
        mStatusDrawable = mDisplayNameView.getCompoundDrawables()[0];
        mStatusDrawable.setLevel(mSettings.getInt("status", 500));
        mStatusView = (TextView)findViewById(R.id.status);
        mStatusView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.startActivity(new Intent(mActivity, StatusActivity.class));
            }
        });

        findViewById(R.id.action_profile).setOnClickListener(this);
        findViewById(R.id.action_status).setOnClickListener(this);
        findViewById(R.id.action_photos).setOnClickListener(this);
        findViewById(R.id.action_invite).setOnClickListener(this);
        findViewById(R.id.action_addfriend).setOnClickListener(this);
        findViewById(R.id.action_settings).setOnClickListener(this);
    }

    /**
     * Reacts only to the "status" key and reads the value from mSettings with the same default of
     * 500.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("status")) {
            if (mStatusDrawable != null) {
                mStatusDrawable.setLevel(mSettings.getInt("status", 500));
            }
        }
    }

    /**
     * Needs onFinishInflate to have run, since it uses mPhotoView.
     */
    public void setUserPhoto(Bitmap photo) {
        mPhotoView.setImageBitmap(photo);
    }

    /**
     * The level is reread here because changes made while the listener was unregistered were not
     * delivered.
     */
    public void onResume(LiveProfileService service) {
        mService = service;
        if (mService != null)
            onServiceConnected(service);
        if (mStatusDrawable != null) {
            mStatusDrawable.setLevel(mSettings.getInt("status", 500));
        }
        mSettings.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Removes both listeners but keeps mService set; only onServiceDisconnected clears it.
     */
    public void onPause() {
        if (mService != null) {
            mService.getConnection().removeConnectivityListener(mConnectivityListener);
        }
        mSettings.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Loads the profile at once when already authenticated, then registers for later
     * authentications.
     */
    public void onServiceConnected(LiveProfileService service) {
        mService = service;
        if (mService.getConnection().isAuthenticated()) {
            mConnectivityListener.onAuthenticated();
        }
        mService.getConnection().addConnectivityListener(mConnectivityListener);
    }

    public void onServiceDisconnected() {
        mService = null;
    }

    /**
     * The profile is fetched on a new thread, and only the view updates are posted back to the UI
     * thread.
     */
    private ConnectivityListener mConnectivityListener = new ConnectivityListener() {
        @Override
        public void onAuthenticated() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Read once: the UI thread clears the field when the service goes.
                    final LiveProfileService service = mService;
                    if (service == null)
                        return;
                    final XmppConnectionAdapter connection =
                        service.getConnection();
                    // A null profile leaves the panel unchanged.
                    final Profile profile = connection.getProfile(!mIsInitialized);
                    if (profile != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDisplayNameView.setText(profile.get(Profile.NICKNAME));
                                mStatusView.setText(connection.getStatus());
                                final String photo = profile.get(Profile.PHOTO);
                                ThumbnailUtils.handleThumbnailView(
                                        mActivity, mPhotoView, photo, R.drawable.photo_default);
                            }
                        });
                    }
                }
            }).start();
        }
    };

    /**
     * Each action id maps to one screen; the photos action opens the same picker as tapping the
     * photo.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.action_profile:
            mActivity.startActivity(
                    new Intent(mActivity, EditProfileActivity.class));
            break;
        case R.id.action_status:
            mActivity.startActivity(
                    new Intent(mActivity, StatusActivity.class));
            break;
        case R.id.action_addfriend:
            mActivity.startActivity(
                    new Intent(mActivity, AddContactsActivity.class));
            break;
        case R.id.action_photos:
            launchPhotoPicker();
            break;
        case R.id.action_invite:
            mActivity.startActivity(
                    new Intent(mActivity, InviteFriendsActivity.class));
            break;
        case R.id.action_settings:
            mActivity.startActivity(
                    new Intent(mActivity, SettingsActivity.class));
            break;
        }
    }

    /**
     * Asks for a square image cropped to 350 by 350 with return-data set. The crop extras are
     * outside the standard ACTION_GET_CONTENT contract, so only pickers that read them will crop.
     */
    private void launchPhotoPicker() {
        final Intent intent =
                new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra("return-data", true);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 350);
        intent.putExtra("outputY", 350);
        mActivity.startActivityForResult(intent, PHOTO_PICKED);
    }
}
