/*
 * Holds process-wide state for the messenger as an Application subclass. On creation it reads
 * saved credentials from the default SharedPreferences, initializes the contact and conversation
 * stores and the image loader, binds the background service, and compares the installed version
 * code with the stored one to decide whether a changelog is due. Other code reaches the single
 * instance through the static getApplication methods and reads settings, tokens and the bound
 * service through it. The service reference is set only by the binding callbacks, so each method
 * that calls into it checks for null first.
 */
package com.gardelix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.github.droidfu.imageloader.ImageLoader;
import com.gardelix.android.database.Contact;
import com.gardelix.android.database.Conversation;
import com.gardelix.android.database.LiveProfileDBHelper;
import com.gardelix.android.receiver.DisconnectBroadcastReceiver;
import com.gardelix.android.service.LiveProfileService;
import com.gardelix.android.ui.SigninActivity;
import com.gardelix.android.utils.BitmapCache;
import com.nullwire.trace.ExceptionHandler;

import java.io.File;

public class LiveProfile extends Application {

	public static final boolean DEBUG = false;

    /**
     * Key/Value pairs
     */
    public static final String NOTIFICATION_WAKELOCK_DIMSCREEN = "notification_wakelock_dimscreen";
    public static final String NOTIFICATION_WAKELOCK_SCREENON = "notification_wakelock_screenon";
    public static final String NOTIFICATION_LIGHTS_KEY = "notification_lights";
    public static final String NOTIFICATION_VIBRATE_KEY = "notification_vibrate";
    public static final String NOTIFICATION_RINGTONE_KEY = "notification_ringtone";
    public static final String NOTIFICATION_ONCE_KEY = "notification_once";
    public static final String SETTINGS_KEY_CHAT_AUTOHIDE_KEYBOARD = "settings_key_chat_autohide_keyboard";
    public static final String SETTINGS_SHOW_TYPING = "settings_key_show_typing";
    public static final String SETTINGS_HIDDEN_CONTACT = "settings_key_hidden_contact";
    public static final String SETTINGS_SMSMMS_SUPPORT = "settings_key_smsmms_support";
    public static final String STATUS_KEY = "status";
    public static final String STATUS_TEXT_KEY = "status_text";
    public static final String ACCOUNT_USERNAME_KEY = "account_username";
    public static final String ACCOUNT_PASSWORD_KEY = "account_password";
    public static final String SETTINGS_CURRENT_VERSION = "settings_current_version";
    public static final String AUTOMATICALLY_SIGN_IN = "automatically_sign_in";
    public static final String PIN_KEY = "pin";
    public static final String FACEBOOK_TOKEN_KEY = "facebook_token";
    public static final String TWITTER_TOKEN_KEY = "twitter_token";
    public static final String TWITTER_TOKEN_SECRET_KEY = "twitter_token_secret";

    private static final String TAG = LiveProfile.class.getSimpleName();
    /**
     * One explicit intent, given its component in the static block. It is used both to bind the
     * service in onCreate and to stop it in shutdown.
     */
    private static final Intent SERVICE_INTENT = new Intent();

    public static final String LIVEPROFILE_SERVER = "messenger.appvendor.example";
    private SharedPreferences mSettings;

    static {
        // Runs at class load, before any instance exists, so the intent already has its component
        // when onCreate binds.
        SERVICE_INTENT.setComponent(LiveProfileService.SERVICE_COMPONENT);
    }

    /**
     * Set by the constructor, so it always points at the most recently constructed instance,
     * including one built by initialize.
     */
    private static LiveProfile mLiveProfile = null;

    /**
     * Only setPassedLogin sets this and nothing here clears it; logout does nothing until it is
     * true.
     */
    private boolean mPassedLogin = false;

    private LiveProfileService mService;
    /**
     * mService is null until onServiceConnected runs and again after onServiceDisconnected, so it
     * can be null at any point in the app's life.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((LiveProfileService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * Defaults to this instance; initialize swaps in the activity's Application so that
     * bindService in onCreate goes through a context the system has attached.
     */
    private Context mApplicationContext = this;

    private String mLogin;
    private String mPassword;
    private boolean mIsConnected;
    private boolean mShowChangelog = false;
    private String mInternalBetaAPIToken;
    private BitmapCache mBitmapCache;

    public LiveProfile() {
        super();
        mLiveProfile = this;
    }

    /**
     * Synchronized so two callers arriving before any instance exists cannot both run initialize;
     * once an instance exists the activity is ignored.
     */
    public static synchronized LiveProfile getApplication(Activity activity) {
        if (mLiveProfile == null)
        {
            initialize(activity);
        }
        
        return mLiveProfile;
    }

    public static LiveProfile getApplication() {
        // Returns null if no instance has been constructed yet.
        return mLiveProfile;
    }

    /**
     * Builds an instance by hand and runs onCreate itself; the constructor has already stored it
     * in mLiveProfile before the assignment completes.
     */
    private static void initialize(Activity activity) {
        mLiveProfile = new LiveProfile();
        mLiveProfile.mApplicationContext = activity.getApplication();
        mLiveProfile.onCreate();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Registered before the remaining setup so that failures later in onCreate are also
        // handled by it.
        ExceptionHandler.register(this, "http://messenger.appvendor.example/log.php");
        
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Both are null when nothing is stored, which isAccountConfigured treats as not
        // configured.
        mLogin = mSettings.getString(ACCOUNT_USERNAME_KEY, null);
        mPassword = mSettings.getString(ACCOUNT_PASSWORD_KEY, null);

        // Initialize the databases so doesn't go out of sync while app is active.
        Contact.init(this);
        Conversation.init(this);

        // Initialize the ImageLoader
        ImageLoader.initialize(this);

        // Start and bind the service
        mApplicationContext.bindService(SERVICE_INTENT, mServiceConn, BIND_AUTO_CREATE);
        
        // Ready up the changelog
        try 
        {
            PackageManager pm = this.getPackageManager();
            PackageInfo pi; 
            // Flags 0 asks for no optional package details; only versionCode is needed.
            pi = pm.getPackageInfo(this.getPackageName(), 0);
            
            // The default 0 makes a first run show the changelog. For example, stored 12 and
            // installed 13 shows it and stores 13, while a restart at 13 does not; after a
            // downgrade nothing is shown and the higher number stays stored.
            int currentVersion = mSettings.getInt(SETTINGS_CURRENT_VERSION, 0);
            if (pi.versionCode > currentVersion)
            {
            	mShowChangelog = true;
            	SharedPreferences.Editor edit = mSettings.edit();
            	edit.putInt(SETTINGS_CURRENT_VERSION, pi.versionCode);
            	// commit writes synchronously, so the new version is saved before onCreate
            	// continues.
            	edit.commit();
            }
        }
        catch (Exception e)
        {
        	// On failure mShowChangelog stays false and the stored version is unchanged.
        	Log.e(TAG, "Couldn't find package information in PackageManager", e);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public LiveProfileService getService() {
        return mService;
    }

    public String getPIN() {
        return mSettings.getString(PIN_KEY, null);
    }

    public void setPIN(String pin) {
        mSettings.edit().putString(PIN_KEY, pin).commit();
    }

    /**
     * Drops the state of the previous user: database, contact and conversation caches, thumbnails
     * and tokens. With clearAccount the stored credentials go as well.
     */
    public void reset(boolean clearAccount) {
        // The database is deleted first, and Contact and Conversation are re-initialized
        // afterwards with the same calls onCreate makes, so they start from the empty database.
        LiveProfileDBHelper.deleteDatabase(this);
        Contact.init(this);
        Conversation.init(this);
        getBitmapCache().clearCache();
        mInternalBetaAPIToken = null;
        // All four keys are removed in one editor and written in a single commit.
        mSettings.edit().remove(PIN_KEY).remove(FACEBOOK_TOKEN_KEY).remove(TWITTER_TOKEN_KEY)
                .remove(TWITTER_TOKEN_SECRET_KEY).commit();
        if (clearAccount) {
            // Goes through setCredentials, so the nulls reach the service when it is bound and are
            // written to preferences otherwise.
            setCredentials(null, null);
        }
    }

    public String getInternalBetaAPIToken() {
        return mInternalBetaAPIToken;
    }

    public void setInternalBetaAPIToken(String token) {
        mInternalBetaAPIToken = token;
    }

    /**
     * Creates the cache lazily on first use; synchronized so concurrent callers share one
     * instance.
     */
    public synchronized BitmapCache getBitmapCache() {
        if (mBitmapCache == null) {
            mBitmapCache = new BitmapCache();
        }
        return mBitmapCache;
    }

    public static void setupDirectoryStructure() {
        // Static and independent of any instance. mkdirs creates the missing parent folders too,
        // and its result is ignored, so existing or uncreatable folders are not reported.
        File media = new File(Environment.getExternalStorageDirectory(), "liveprofile/media/");
        new File(media, "LiveProfile Photos/").mkdirs();
        new File(media, "LiveProfile Videos/").mkdirs();
    }

    public String getFacebookToken() {
        return mSettings.getString(FACEBOOK_TOKEN_KEY, null);
    }

    public void setFacebookToken(String token) {
        mSettings.edit().putString(FACEBOOK_TOKEN_KEY, token).commit();
    }

    public String getTwitterToken() {
        return mSettings.getString(TWITTER_TOKEN_KEY, null);
    }

    public void setTwitterToken(String token) {
        mSettings.edit().putString(TWITTER_TOKEN_KEY, token).commit();
    }

    public String getTwitterTokenSecret() {
        return mSettings.getString(TWITTER_TOKEN_SECRET_KEY, null);
    }

    public void setTwitterTokenSecret(String secret) {
        mSettings.edit().putString(TWITTER_TOKEN_SECRET_KEY, secret).commit();
    }
    
    public boolean showChangelog()
    {
    	// True only for the process run in which onCreate saw a newer version code; the stored
    	// version was already updated, so the next launch reports false.
    	return mShowChangelog;
    }
    
    public void setShowlogShown()
    {
    	// Clears the flag only in memory for the rest of this process.
    	mShowChangelog = false;
    }

    public static void createBetaDialog(Context context) {
        // The context must be one that can host a dialog window, such as an activity.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("BETA - Feature Disabled");
        dialog.setMessage("This feature is currently disabled in LiveProfile BETA.");
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }
    
    public void setCredentials(String username, String password) {
    	mLogin = username;
    	mPassword = password;

    	// When bound, the credentials are handed only to the service and not written here; when
    	// unbound they go straight to preferences.
    	if (mService != null)
    	{
    		mService.setCredentials(username, password);
    	}
    	else
    	{
    		SharedPreferences.Editor edit = mSettings.edit();
    		edit.putString(ACCOUNT_USERNAME_KEY, username);
    		edit.putString(ACCOUNT_PASSWORD_KEY, password);
    		edit.commit();
    	}
    }

    public void setPassedLogin() {
        mPassedLogin = true;
    }

    public boolean isAccountConfigured() {
        // Requires both values to be non-null and non-empty. For example, login "a" with a null
        // password gives false, which is what logout leaves behind.
        return mLogin != null && !"".equals(mLogin) && !"".equals(mPassword) && mPassword != null;
    }

    public boolean isAuthenticated() {
        // Reports false while unbound instead of querying the connection.
        return mService != null ? mService.getConnection().isAuthenticated() : false;
    }

    public void shutdown() {
        // The disconnect broadcast goes out before the connection is dropped.
        Intent shutdownIntent = new Intent(DisconnectBroadcastReceiver.LIVEPROFILE_DISCONNECT);
        Context context = getApplicationContext();
        context.sendBroadcast(shutdownIntent);
        if (mService != null) {
            mService.getConnection().disconnect();
        }
        try {
            // Throws IllegalArgumentException when nothing is bound, for example on a second
            // shutdown; that case is ignored.
            context.unbindService(mServiceConn);
        } catch (IllegalArgumentException e) {
            // Ignore, service was not bound.
        }
        mService = null;
        // The service is stopped after unbinding because an auto-created service stays alive while
        // any binding remains.
        context.stopService(SERVICE_INTENT);
    }

    public void logout() {
    	if (mPassedLogin)
    	{
            // Clear out the stored password
            setCredentials(mLogin, null);
	        // Repeats the first steps of shutdown but keeps the binding, so the service stays
	        // available for the next sign-in.
	        Intent shutdownIntent = new Intent(DisconnectBroadcastReceiver.LIVEPROFILE_DISCONNECT);
	        Context context = getApplicationContext();
	        context.sendBroadcast(shutdownIntent);
	        if (mService != null) {
	            mService.getConnection().disconnect();
	        }
	        
	    	Intent i = new Intent(this, SigninActivity.class);
	        // NEW_TASK is required because the activity is started from the application context
	        // rather than from an activity.
	        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        i.putExtra("invalid_credentials", true);
	        startActivity(i);
    	}
    }

    public boolean isConnected() {
        // Kept only in memory and changed only through setConnected.
        return mIsConnected;
    }

    public void setConnected(boolean connected) {
        this.mIsConnected = connected;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Frees only the image loader's cache; the BitmapCache is left as is.
        ImageLoader.clearCache();
    }

    // Looks at the SharedPreferences to determine if the user
    // doesn't want to allow sending chat state
    public boolean allowSendingChatState() {
        // Defaults to true, so typing state is sent unless the setting was turned off.
        return mSettings.getBoolean(SETTINGS_SHOW_TYPING, true);
    }
    
    public boolean getSmsMmsSupport() {
    	// Defaults to false until the setting is enabled.
    	return mSettings.getBoolean(SETTINGS_SMSMMS_SUPPORT, false);
    }

    public boolean autoHideKeyboardInChat() {
        // Defaults to true when the setting has never been saved.
        return mSettings.getBoolean(SETTINGS_KEY_CHAT_AUTOHIDE_KEYBOARD, true);
    }
    
    public boolean getScreenOnNotification() {
    	// Defaults to true when the setting has never been saved.
    	return mSettings.getBoolean(NOTIFICATION_WAKELOCK_SCREENON, true);
    }
    
    public boolean getDimScreenOnNotification() {
    	// Defaults to true when the setting has never been saved.
    	return mSettings.getBoolean(NOTIFICATION_WAKELOCK_DIMSCREEN, true);
    }

}
