/*
 * Runs as a bound and started Android service that owns the XMPP connection adapter, the
 * notification manager and the stored account credentials. onCreate reads the saved login and
 * password from the default shared preferences and builds the connection with a configuration
 * whose packet providers and SASL mechanism are registered process-wide. It also creates the
 * network and screen receivers and the InternalBetaAPI helper. Each onStart first handles an SMS
 * sent-status intent if one arrives, then asks the connection to connect asynchronously unless it
 * is already authenticated. Clients bind through LocalBinder to call the service directly: they
 * register connectivity listeners, change credentials and drive message notifications. onDestroy
 * cancels notifications, disconnects, cleans up both receivers and closes the database helper.
 */
package com.gardelix.android.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.util.Log;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.database.Contact;
import com.gardelix.android.database.Conversation;
import com.gardelix.android.database.LiveProfileDBHelper;
import com.gardelix.android.receiver.ScreenReceiver;
import com.gardelix.android.ui.ChatActivity;
import com.gardelix.android.ui.MainActivity;
import com.gardelix.android.utils.SmsUtils;
import com.gardelix.android.utils.WakeLockUtil;
import com.gardelix.android.xmpp.FindContacts;
import com.gardelix.android.xmpp.Gallery;
import com.gardelix.android.xmpp.MessageAttachment;
import com.gardelix.android.xmpp.MessageTransaction;
import com.gardelix.android.xmpp.LiveProfileXmppConnection;
import com.gardelix.android.xmpp.Ping;
import com.gardelix.android.xmpp.Profile;
import com.gardelix.android.xmpp.Protocol;
import com.gardelix.android.xmpp.RecommendationsIQ;
import com.gardelix.android.xmpp.RosterPacket;
import com.gardelix.android.xmpp.SASLLiveProfileMechanism;
import com.gardelix.android.xmpp.SharedStatus;
import com.gardelix.android.xmpp.UpdatesFeed;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.provider.PrivacyProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.Nick;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.MessageEventProvider;

public class LiveProfileService extends Service {

	private static final String TAG = LiveProfileService.class.getSimpleName();
	/**
	 * Explicit component name for this service, so callers can build an intent that targets it by
	 * package and class name.
	 */
	public static final ComponentName SERVICE_COMPONENT = new ComponentName(
			"com.gardelix.android",
			"com.gardelix.android.service.LiveProfileService");

	/**
	 * Public id for a status notification; the message notifications below use id 123 instead.
	 */
	public static final int NOTIFICATION_STATUS_ID = 100;

	private LocalBinder mBinder;
	/**
	 * Created in onCreate and kept for the service's lifetime; credential changes and connectivity
	 * listeners are forwarded to it.
	 */
	private XmppConnectionAdapter mConnection = null;
	private SharedPreferences mSettings;

	/**
	 * Cached copies of the credentials saved in preferences; setCredentials keeps these, the
	 * preferences and the connection in step.
	 */
	private String mLogin, mPassword;
	private NotificationManager mNotificationManager;

	/**
	 * Copy-on-write, so listeners can be added or removed while another thread iterates; as a set
	 * it ignores a listener added twice.
	 */
	private final Set<ConnectivityListener> mConnectivityListeners = new CopyOnWriteArraySet<ConnectivityListener>();
	private InternalBetaAPI mInternalBetaAPI;

	private ScreenReceiver mScreenReceiver;
	private NetworkConnectivityReceiver mNetworkConnectivityReceiver;

	@Override
	public void onCreate() {
		mBinder = new LocalBinder();

		// Preferences must be loaded before the connection is built, because its constructor
		// receives the stored login and password, which are null when nothing has been saved yet.
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		mLogin = mSettings.getString("account_username", null);
		mPassword = mSettings.getString("account_password", null);

		mConnection = new XmppConnectionAdapter(getConnectionConfiguration(), mLogin, mPassword, this);
		mNetworkConnectivityReceiver = new NetworkConnectivityReceiver(this);
		// Sets the default for rosters created after this call, so subscription requests are not
		// accepted or rejected automatically.
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		mScreenReceiver = new ScreenReceiver(this);
		mInternalBetaAPI = new InternalBetaAPI(this);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// The intent can be null when the system restarts the service after killing it.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.android.mms.transaction.MESSAGE_SENT")) {
				handleSmsSent(intent);
			}
		}
		
		// Every start, including SMS callbacks, retries the connection while it is not
		// authenticated, so starting the service again also retries a failed login.
		if (! mConnection.isAuthenticated()) {
			mConnection.connectAsync();
		}
	}
	
	@Override
	public void onDestroy() {
		// Clearing notifications first means no message notification outlives the service.
		mNotificationManager.cancelAll();
		mConnection.disconnect();
		
		if (mNetworkConnectivityReceiver != null) {
			mNetworkConnectivityReceiver.cleanup();
			mNetworkConnectivityReceiver = null;
		}
		
		if (mScreenReceiver != null) {
			mScreenReceiver.cleanup();
			mScreenReceiver = null;
		}
		LiveProfileDBHelper.getInstance(getApplication()).close();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Binder for in-process clients: getService returns this service object itself, so callers
	 * invoke its public methods directly rather than through IPC.
	 */
	public class LocalBinder extends Binder {
		public LiveProfileService getService() {
			return LiveProfileService.this;
		}
	}

	/**
	 * The listener is added to the local set and also registered on the connection, where it
	 * receives connection events; removeConnectivityListener undoes both.
	 */
	public void addConnectivityListener(ConnectivityListener listener) {
		mConnectivityListeners.add(listener);
		mConnection.addConnectivityListener(listener);
	}

	public void removeConnectivityListener(ConnectivityListener listener) {
		mConnectivityListeners.remove(listener);
		mConnection.removeConnectivityListener(listener);
	}

	public InternalBetaAPI getInternalBetaAPI() {
		return mInternalBetaAPI;
	}

	/**
	 * Updates the cached fields, the live connection and the saved preferences, in that order;
	 * commit writes synchronously, so the new values are stored when this returns.
	 */
	public void setCredentials(String login, String password) {
		mLogin = login;
		mPassword = password;
		mConnection.setCredentials(login, password);

		SharedPreferences.Editor edit = mSettings.edit();
		edit.putString("account_username", login);
		edit.putString("account_password", password);
		edit.commit();
	}

	/**
	 * Both values must be non-null and non-empty; the password's empty check is null-safe because
	 * equals is called on the literal.
	 */
	public boolean isAccountConfigured() {
		return mLogin != null && !"".equals(mLogin) &&
			   !"".equals(mPassword) && mPassword != null;
	}

	public XmppConnectionAdapter getConnection() {
		return mConnection;
	}
	
	/**
	 * Completes an outgoing SMS. If the stock messaging app's receiver is installed, the sent
	 * result is rebroadcast to it; otherwise this method moves the message row itself.
	 */
	private void handleSmsSent(Intent intent) {
		PackageManager pm = getPackageManager();
		
        Intent sysIntent = null;
        boolean forwardToSystemApp = true;
		// setClassName changes and returns the same intent object, so intent, tempIntent and later
		// sysIntent are one instance, now aimed at the stock SMS receiver.
		Intent tempIntent = intent.setClassName("com.android.mms", "com.android.mms.transaction.SmsReceiver");
        tempIntent.setAction("com.android.mms.transaction.MESSAGE_SENT");
        // An empty list means no such receiver is installed, which leaves sysIntent null.
        List<ResolveInfo> receiverList = pm.queryBroadcastReceivers(tempIntent, 0);
		if (receiverList.size() > 0) {
			sysIntent = tempIntent;
		}
		
		// A missing "result" extra reads as 0, which falls into the failed branch below.
		int result = intent.getIntExtra("result", 0);
        if (sysIntent == null) {
        	// no system messaging receiver found, so update the message folder here
        	forwardToSystemApp = false;
        	// The data URI identifies the message row to move.
        	Uri uri = intent.getData();
        	// RESULT_OK goes to sent, radio off and no service go to queued, and any other result
        	// goes to failed.
        	if (result == Activity.RESULT_OK) {
        		SmsUtils.moveMessageToFolder(this, uri, Telephony.Sms.MESSAGE_TYPE_SENT);
        	} else if (result != SmsManager.RESULT_ERROR_RADIO_OFF && result != SmsManager.RESULT_ERROR_NO_SERVICE) {
        		SmsUtils.moveMessageToFolder(this, uri, Telephony.Sms.MESSAGE_TYPE_FAILED);
        	} else {
        		SmsUtils.moveMessageToFolder(this, uri, Telephony.Sms.MESSAGE_TYPE_QUEUED);
        	}
        }
        
        if (forwardToSystemApp) {
			try {
				Log.d(TAG, "Broadcasting send complete to system messaging app");
				// send(result) delivers the redirected intent with result as its result code, so
				// the messaging app sees the same outcome this service received.
				PendingIntent.getBroadcast(this, 0, sysIntent, 0).send(result);
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
        }
	}

	// message is the message which triggered this update
	public void updateMessageNotifications(IChat lastIChat, Message message, boolean vibrate) {
		String msgTitle = "";
		String msgText = "";
		String tickerText = null;
		
		// The unread count is read on every call; it decides the title, the text, the target
		// screen and the badge number.
		int unreadCount = Conversation.getUnreadMessageCount(LiveProfile.getApplication());
		
		// There is a message and the chat it goes to. New notification for an individual conversation
		if (lastIChat != null && message != null) {
			Contact contact = lastIChat.getParticipant();
			// Example: a new message while three are unread gives title New messages and text 3
			// unread messages., while the ticker still shows the sender's nickname and this
			// message's body.
			if (unreadCount > 1) {
				msgTitle = "New messages";
				msgText = unreadCount + " unread messages.";
			} else {
				msgTitle = contact.getNickname();
				msgText = message.getBody();
			}
			
			tickerText = contact.getNickname() + ": " + message.getBody();
		} else if (unreadCount == 0) { // There are no unread chats
			deleteNotification(123);
			return;
		} else {
			// With no triggering message and exactly one unread, the title and text stay empty
			// strings and the ticker stays null.
			if (unreadCount > 1) {
				msgTitle = "New messages";
				msgText = unreadCount + " unread messages.";
			}
		}

		// if there is only one unread chat, create a notification that brings us to the chat
		// else, create a notification that brings us to the list of conversations
		Intent intent;
		// The chat screen is opened only when exactly one message is unread and a chat was passed
		// in; with one unread but a null chat, the conversation list opens.
		if (unreadCount == 1 && lastIChat != null) {
			intent = new Intent(this, ChatActivity.class);
			intent.putExtra("conversation_id", lastIChat.getConversationId());
			intent.setAction("com.gardelix.android.VIEW_CHAT");
		} else {
			intent = new Intent(this, MainActivity.class);
			intent.putExtra("select_tab", MainActivity.TAB_CHATS);
		}
		// NEW_TASK is required to start an activity from a service; SINGLE_TOP and
		// REORDER_TO_FRONT reuse an existing instance instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		Notification noti = new Notification(R.drawable.liveprofile_status_icon, tickerText, System.currentTimeMillis());
		// Tapping the notification dismisses it.
		noti.flags = Notification.FLAG_AUTO_CANCEL;
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so the latest conversation id or tab wins.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		noti.setLatestEventInfo(this, msgTitle, msgText, pendingIntent);
		noti.number = unreadCount;
		// Id 123 is the same one deleteNotification receives above, so each update replaces the
		// previous message notification.
		sendNotification(123, noti, vibrate);
	}

	/**
	 * Posts nothing when the notifications preference is off. Sound, lights, alert-once, vibration
	 * and the wake lock are applied only when vibrate is true; otherwise the notification goes out
	 * with just the flags the caller set.
	 */
	public void sendNotification(int id, Notification notif, boolean vibrate) {
		if (mSettings.getBoolean("notifications", true)) {
			if (vibrate) {
				// The vibrate mode is stored as a string: 1 always vibrates, 2 vibrates only when
				// the ringer is in vibrate mode, and any other number adds nothing; a non-numeric
				// value makes parseInt throw.
				int vibrateSettings = Integer.parseInt(mSettings.getString("notification_vibrate", "1"));
				if (vibrateSettings == 1) {
					notif.defaults |= Notification.DEFAULT_VIBRATE;
				} else if (vibrateSettings == 2) {
					AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
					if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
						notif.defaults |= Notification.DEFAULT_VIBRATE;
					}
				}

				if (mSettings.getBoolean("notification_lights", true)) {
					notif.flags |= Notification.FLAG_SHOW_LIGHTS;
				}
				if (mSettings.getBoolean("notification_once", false)) {
					notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
				}
				notif.sound = Uri.parse(mSettings.getString("notification_ringtone", ""));
				// The wake lock is taken only on this alerting path.
				WakeLockUtil.acquireFull(this);
			}
			mNotificationManager.notify(id, notif);
		}
	}

	public void deleteNotification(int id) {
		mNotificationManager.cancel(id);
	}

	public SharedPreferences getServicePreference() {
		return mSettings;
	}

	public NotificationManager getNotificationManager() {
		return mNotificationManager;
	}

	/**
	 * Called from onCreate. Besides building the configuration, it changes process-wide Smack
	 * state: the packet reply timeout, the providers in the ProviderManager singleton and the SASL
	 * mechanism list.
	 */
	protected ConnectionConfiguration getConnectionConfiguration() {
		ConnectionConfiguration config = new SlbConnectionConfiguration("messenger.chat-service.example", 443);
		// Smack waits 12000 milliseconds for replies, and this setting applies globally.
		SmackConfiguration.setPacketReplyTimeout(12000);

		ProviderManager pm = ProviderManager.getInstance();
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info",
				new DiscoverInfoProvider());

		ChatStateExtension.Provider chatState = new ChatStateExtension.Provider();
		// One provider instance parses all five chat-state elements in the same namespace.
		pm.addExtensionProvider("active",
				"http://jabber.org/protocol/chatstates", chatState);
		pm.addExtensionProvider("composing",
				"http://jabber.org/protocol/chatstates", chatState);
		pm.addExtensionProvider("paused",
				"http://jabber.org/protocol/chatstates", chatState);
		pm.addExtensionProvider("inactive",
				"http://jabber.org/protocol/chatstates", chatState);
		pm.addExtensionProvider("gone",
				"http://jabber.org/protocol/chatstates", chatState);
		// Roster queries use the namespace from LiveProfileXmppConnection and are parsed by the
		// RosterPacket provider.
		pm.addIQProvider("query", LiveProfileXmppConnection.ROSTER_NAMESPACE, new RosterPacket.Provider());

		// Several extensions share the element name x; their namespaces tell them apart.
		pm.addExtensionProvider("x", "jabber:x:event", new MessageEventProvider());
		pm.addIQProvider("query", "jabber:iq:privacy", new PrivacyProvider());
		pm.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());
		pm.addExtensionProvider("nick", "http://jabber.org/protocol/nick", new Nick.Provider());

		pm.addExtensionProvider("x", "liveprofile:x:transaction", new MessageTransaction.Provider());
		pm.addExtensionProvider("x", "liveprofile:x:attachment", new MessageAttachment.Provider());

		pm.addIQProvider("query", "liveprofile:iq:protocol", new Protocol.Provider());
		pm.addIQProvider("ping", "urn:xmpp:ping", new Ping());
		pm.addIQProvider("profile", "liveprofile:profile", new Profile.Provider());
		pm.addIQProvider("query", "liveprofile:shared-status", new SharedStatus());
		pm.addIQProvider("query", "liveprofile:updates-feed", new UpdatesFeed());
		pm.addIQProvider("query", "liveprofile:find-contacts", new FindContacts());
		pm.addIQProvider("query", "liveprofile:gallery", new Gallery());
		// The client authenticates with its own mechanism, preferred over the stock ones.
		SASLAuthentication.registerSASLMechanism("LIVEPROFILE", SASLLiveProfileMechanism.class);
		// Registering a mechanism does not enable it; supportSASLMechanism adds it, here at
		// position 0 of the preference list.
		SASLAuthentication.supportSASLMechanism("LIVEPROFILE", 0);
		pm.addIQProvider("query", "liveprofile:recommendations", new RecommendationsIQ());
		
		return config;
	}


}
