package com.gardelix.android.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.database.Contact;
import com.gardelix.android.utils.PresenceType;
import com.gardelix.android.utils.Status;
import com.gardelix.android.xmpp.FindContacts;
import com.gardelix.android.xmpp.Gallery;
import com.gardelix.android.xmpp.LiveProfileXmppConnection;
import com.gardelix.android.xmpp.Ping;
import com.gardelix.android.xmpp.Profile;
import com.gardelix.android.xmpp.Protocol;
import com.gardelix.android.xmpp.SharedStatus;
import com.gardelix.android.xmpp.UpdatesFeed;

import java.io.InputStream;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.RejectedExecutionException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Represent the connection object. Should maintain the current state of the connection and notify
 * when the connection has been completed.
 */
public class XmppConnectionAdapter {

	private static final String TAG = XmppConnectionAdapter.class.getSimpleName();
	
	private final LiveProfileXmppConnection mAdaptee;
	private final LiveProfileService mService;
	private final ChatManager mChatManager;
	private final RosterAdapter mRoster;
	private final SubscriptionManager mSubscriptionManager;
	/**
	 * Copy-on-write lets listeners be added or removed while connection threads iterate the set.
	 * Adding a listener twice has no effect.
	 */
	private final Set<ConnectivityListener> mConnectivityListeners = new CopyOnWriteArraySet<ConnectivityListener>();
	
	/**
	 * A Handler created here binds to the looper of the thread that builds this object, so that
	 * thread needs a Looper.
	 */
	private Handler mConnectHandler = new Handler();
	/**
	 * Ranges from 1 to 3. Each retry is delayed by level × 10 s.
	 */
	private int mRetryLevel = 1;
	
	private String mLogin;
	private String mPassword;
	private List<Contact> mSubscriptionRequests = new ArrayList<Contact>();
	
	private LiveProfile mApplication;
	
	private Profile mProfile = null;
	private String mJID;
	private String mStatus;
	private String mErrorMsg;
	
	
	
    
    /**
     * Runnable for the background connection retry task.
     */
    private Runnable mConnectTask = new Runnable() {
        // Runs on the handler's thread. A rejected launch is only logged and no further retry is
        // scheduled here.
        public void run() {
        	try {
        		LoginAsyncTask task = new LoginAsyncTask();
                task.execute(mService);
        	}
        	catch(RejectedExecutionException e) {
        		Log.w(TAG, "There was an error launching login task.", e);
        	}
        }
    };
    
    protected PacketListener mSharedStatusPacketListener = new PacketListener() {
		public void processPacket(Packet packet) {
			// The cast relies on the PacketTypeFilter used when this listener is registered.
			SharedStatus ss = (SharedStatus)packet;
			mStatus = ss.getStatus();
		}
    };
	
	
	
	public XmppConnectionAdapter(LiveProfileXmppConnection con, String login, String password, LiveProfileService service) {
		mAdaptee = con;
		
		// Init privacy manager.
		PrivacyListManager.getInstanceFor(mAdaptee);
		
		mLogin = login;
		mPassword = password;
		mService = service;
		mApplication = LiveProfile.getApplication();
		
		// Initialize managers.
		mRoster = new RosterAdapter(this);
		mChatManager = new ChatManager(this);
		mSubscriptionManager = new SubscriptionManager(this);
	}
	
	public XmppConnectionAdapter(ConnectionConfiguration config, String login, String password, LiveProfileService service) {
		this(new LiveProfileXmppConnection(config), login, password, service);
	}
	
	
	public List<Contact> getSubscriptionRequests() {
		return mSubscriptionRequests;
	}

	public void addConnectivityListener(ConnectivityListener listener) {
		mConnectivityListeners.add(listener);
    }
    
    /**
     * Connect to the server, scheduling a retry on failure.
     * @return true if connected
     */
    public synchronized boolean connect() {
    	boolean result = false;
		if(mAdaptee.isConnected()) {
				result = true;
		}
		else {
	        try {
	            // Client connects to server.
	            mAdaptee.connect();
	            mAdaptee.addConnectionListener(mConListener);
	            // Connection successful. Stop timer, reset retry level and stop task.
                mConnectHandler.removeCallbacks(mConnectTask);
				mRetryLevel = 1;
				
				result = true;
	        }
	        catch (XMPPException e) {
	        	// Exception while connecting - whatever the reason for it, we want to retry soon and retry a bit
	        	// later again. To achieve that, we use a handler, start it's task and increment the retry level
	        	// up to a certain limit. Which will try again soon in a higher interval, but not indefinitely 
	        	// and also not very often.
	            mConnectHandler.postAtTime(mConnectTask, SystemClock.uptimeMillis() + (mRetryLevel * 10000));
	            Log.w(TAG, "Error while connecting to server.", e);

				// Schedule the next retry in an (increasing) interval.
				if (mRetryLevel < 3) {
					// The delay uses the level before this increment, so retries wait 10 s, then
					// 20 s, then 30 s for every later failure.
					mRetryLevel++;
				}
	        }
	        catch(IllegalStateException e) {
	        	Log.w(TAG, "IllegalStateException when trying to connect.", e);
	        }
	        catch(NullPointerException e) {
	        	Log.e(TAG, "NullPointerException when trying to connect.", e);
			}
		}
		return result;
	}
	
	
	/**
     * Login to the server.
     * @return true if authenticated
     */
	public synchronized boolean login() {
		// Returns false without trying when not connected or when either credential is empty. In
		// the empty-credential case the connection stays open and no error message is set.
		boolean success = false;
		if (mAdaptee.isAuthenticated()) {
        	success = true;
        }
        // Check if we are actually connected
        else if(!mAdaptee.isConnected()) {
        	
        }
        else {
	        try {
	            if (!TextUtils.isEmpty(mLogin) && !TextUtils.isEmpty(mPassword)) {
	                mAdaptee.login(mLogin, mPassword, null);
	                
					if (!mAdaptee.isAuthenticated()) {
						// login() can return without throwing and still leave the connection
						// unauthenticated, so the connection is dropped.
						disconnect();
					}
					else {
						success = true;
						onAuthenticated();
					}
	            }

	        } catch (XMPPException e) {

	        	disconnect();

	            Log.w(TAG, "Error while logging in", e);
	            
	            mErrorMsg = mService.getString(R.string.error_login_authentication);
	            
	            // Check if a the server refused a login, erase credentials.
	            if (e.getMessage().startsWith("SASL authentication")) {
	            	// Only a server rejection during SASL clears the stored account. Other login
	            	// errors keep the credentials.
	            	mApplication.logout();
	            }
	        }
	        catch(IllegalStateException e) {
	    		disconnect();
	        	Log.w(TAG, "Error while logging in", e);
	            
	            mErrorMsg = mService.getString(R.string.error_login_authentication);
	        }
	        catch(NullPointerException e) {
	        	disconnect();
	        	Log.e(TAG, "NullPointerException called on login.", e);
	        }
        }
        
        return success;
	}
	
	/**
     * Called once authenticated: checks the user PIN, sends the protocol, loads the profile,
     * requests the shared status, notifies listeners and sends presence.
     */
    private void onAuthenticated() {
    	// The PIN is the uppercased local part of the JID: "ab12cd@host/res" gives "AB12CD". If it
    	// differs from the stored PIN, the app is reset and the method returns early, so no
    	// protocol, profile, listener notice or presence is sent for this session. Any exception
    	// drops the connection.
    	if(mAdaptee.isConnected() && mAdaptee.isAuthenticated()) {
	    	try {
		    	mJID = mAdaptee.getUser();
		
				// Check to see if it's a different user that's attempting to login.
				// Check it here and immediately reset without notifying anyone about the change.
				String pin = mApplication.getPIN();
				String jidPin = StringUtils.parseName(mJID).toUpperCase();
				
	            if(TextUtils.isEmpty(pin)) {
	            	mApplication.setPIN(jidPin);
	            }
	            else if(!pin.equals(jidPin)) {
	            	// Make the preferences to force the application to get the new profile again.
	            	mApplication.reset(false);
	            	mApplication.setPIN(jidPin);
	            	return;
	            }
	            
	            
				// Send our protocol.
				sendPacket(new Protocol(2));
				
				// Loads in a background thread and does not wait.
				getProfile(false);
	            
				// Registered before the SharedStatus query goes out so the reply updates mStatus.
				mAdaptee.addPacketListener(mSharedStatusPacketListener, new PacketTypeFilter(SharedStatus.class));
				sendPacket(new SharedStatus());
				
				for(ConnectivityListener listener : mConnectivityListeners) {
					if(listener != null) {
						listener.onAuthenticated();
					}
				}
				
				// Change status to the saved status on login
				changeStatus(mService.getServicePreference().getInt("status", 500), null);
	    	}
	    	catch(Exception e) {
	    		Log.e(TAG, "Exception onAuthenticated", e);
	    		disconnect();
	    	}
    	}
    }
    
	private ConnectionListener mConListener = new ConnectionListener() {

		@Override
		public void connectionClosed() {
			for(ConnectivityListener listener : mConnectivityListeners) {
				if(listener != null) {
					listener.onDisconnected();
				}
			}
		}

		@Override
		public void connectionClosedOnError(Exception exception) {
			// Drops the connection before notifying listeners. reconnectionSuccessful reruns the
			// whole onAuthenticated sequence.
			disconnect();
			connectionClosed();
		}

		@Override
		public void reconnectingIn(int seconds) {
			
		}

		@Override
		public void reconnectionFailed(Exception exception) {
			
		}

		@Override
		public void reconnectionSuccessful() {
	    	onAuthenticated();
		}
	};
	
	public void setCredentials(String username, String password) {
		mLogin = username;
		mPassword = password;
	}

    /**
     * This method can be called to start the connecting / logging in task in background. The method returns
     * immediately. The task is only started if a network is available and the connection is not
     * yet authenticated.
     */
    public final void connectAsync() {
		ConnectivityManager cm = (ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean available = (info != null && info.isConnectedOrConnecting());
		// Check if we should not attempt a connect when we call connectAsync
		if (available && !mAdaptee.isAuthenticated()) {
            // Removing first keeps at most one pending task; a delayed retry is replaced by an
            // immediate one.
            mConnectHandler.removeCallbacks(mConnectTask);
            mConnectHandler.post(mConnectTask);
		}
	}
    
    /**
     * Connect and login synchronously. To be called from a background thread.
     * @return true if connected and authenticated
     */
    public boolean connectSync() {
    	boolean result = false;
    	
    	// A failed connect() here still schedules a background retry through connect() itself.
    	if(connect()) {
			result = login();
		}
    	
    	return result;
	}
    
    public String getStatus() {
    	return mStatus;
    }
    
    public void changeStatus(int status, String message) {
    	if(mAdaptee == null) {
    		return;
    	}
    	
    	// The shared status is sent only when the message differs from the last value the server
    	// reported. mStatus changes only when the server's reply arrives. A null message sends
    	// presence only.
    	if(message != null && (mStatus == null || !mStatus.equals(message))) {
			SharedStatus ss = new SharedStatus();
			ss.setType(IQ.Type.SET);
			ss.setStatus(message);
			
			try {
				sendPacket(ss);
			}
			catch(Exception e) {
				Log.w(TAG, "Unable to send shared status packet.", e);
			}
    	}
	    
	    // Create a presence packet and mode.
		Presence pres = new Presence(Presence.Type.available);
		Presence.Mode mode = Status.getPresenceModeFromStatus(status);
		// If the have set a valid mode, use it.
		if(mode != null) {
			pres.setMode(mode);
		}
		
		pres.setPriority(24);
		
		try {
			sendPacket(pres);
		}
		catch(Exception e) {
			Log.w(TAG, "Unable to send presence packet.", e);
		}
    }
    
    /**
     * Whether connected to the server.
     */
    public boolean isConnected() {
    	return mAdaptee.isConnected();
    }
	
	/**
	 * Your own logged in user name.
	 */
	public String getUser() {
		return mJID;
	}
	
	/**
	 * Return the user photo from the own profile,
	 * or null if no profile has been loaded.
	 */
	public String getUserPhoto() {
		return mProfile != null ? mProfile.get(Profile.PHOTO) : null;
	}
	
	/**
	 * Return your own users VCard.
	 * Returns null if an error has occured.
	 */
	public VCardAdapter getVCard() {
		return getVCard(null);
	}
	
	public VCardAdapter getVCard(String jid) {
		VCardAdapter vcard = new VCardAdapter();
		try {
			if(jid == null) {
				vcard.load(this);
			}
			else {
				vcard.load(this, jid);
			}
		} catch (XMPPException e) {
			Log.e(TAG, "getVCard", e);
			vcard = null;
		}
		
		return vcard;
	}
	
	/**
	 * Get own profile.
	 * @return
	 * The profile object, which is loaded now or in background.
	 */
	public Profile getProfile(boolean wait) {
		// Always returns the same Profile, filled in place. With wait false the caller may see it
		// before loading finishes. Loading is skipped if testConnection fails.
		if(mProfile == null) {
			mProfile = new Profile();
		}
		
		Runnable task = new Runnable() {
			public void run() {
				if(testConnection()) {
					try {
						mProfile.load(XmppConnectionAdapter.this);
						// Save BETA token.
						mApplication.setInternalBetaAPIToken(mProfile.get(Profile.INTERNALBETAAPI_TOKEN));
					}
					catch(Exception e) {
						Log.w(TAG, "Unable to get profile.", e);
					}
				}
			}
		};
		
		if(wait) {
			task.run();
		}
		else {
			new Thread(task).start();
		}
		
		return mProfile;
	}
	
	/**
	 * Get the profile of another user.
	 * @param jid
	 * The JID of which to get the profile from.
	 * @return
	 * The profile object, or null if jid is null.
	 */
	public Profile getProfile(final String jid, boolean wait) {
		// Unlike the own-profile variant, this one does no connection test. Errors leave the
		// returned profile unfilled.
		if(jid == null) {
			return null;
		}
		
		final Profile profile = new Profile();
		
		Runnable task = new Runnable() {
			public void run() {
				try {
					profile.load(XmppConnectionAdapter.this, jid);
				}
				catch(XMPPException e) {
					Log.e(TAG, "getProfile", e);
				}
				catch(IllegalStateException e) {
					Log.w(TAG, "IllegalStateException thrown when getting profile", e);
				}
			}
		};
		
		if(wait) {
			task.run();
		}
		else {
			new Thread(task).start();
		}
		
		return profile;
	}
	
	/**
	 * Retrieve the actual VCard image.
	 */
	public byte[] getVcardAvatar(String jid) {
		byte[] avatar;
		
		// Returns null on XMPPException.
		VCard vcard = new VCard();
		try {
			vcard.load(getAdaptee(), jid);
			avatar = vcard.getAvatar();
		} catch (XMPPException e) {
			e.printStackTrace();
			avatar = null;
		}
		
		return avatar;
	}
	
	public List<GalleryItem> getGallery(String jid) {
		Gallery gallery = new Gallery();
		try {
			gallery.load(getAdaptee(), jid);
		}
		catch(Exception e) {
			// Null means the request failed.
			Log.w(TAG, "Unable to get " + jid + " gallery.", e);
			return null;
		}
		
		return gallery.getItems();
	}	
	
	public List<UpdatesFeedItem> getUpdatesFeed() {
		UpdatesFeed feed = new UpdatesFeed();
		try {
			feed.load(getAdaptee(), null);
		}
		catch(Exception e) {
			Log.w(TAG, "Unable to get updates feed.", e);
			return null;
		}
		return feed.getItems();
	}
	
	public List<Contact> findContacts(String pin, String phone, String email, String fb, String twitter) {
		FindContacts findContact = new FindContacts(pin, phone, email, fb, twitter);
		try {
			findContact.load(getAdaptee());
		}
		catch(Exception e) {
			Log.w(TAG, "Unable to find contacts.", e);
			return null;
		}
		
		return findContact.getItems();
	}
	
	/**
	 * Send a presence packet built from the given presence adapter.
	 * @param presence
	 * the presence object to send.
	 */
	public void sendPresencePacket(PresenceAdapter presence) {
		Presence pres = new Presence(PresenceType.getPresenceTypeFrom(presence.getType()));
		
		pres.setTo(presence.getTo());
		
		try {
			sendPacket(pres);
		}
		catch(Exception e) {
			Log.w(TAG, "Unable to send packet " + pres.toString() + ".", e);
		}
	}
	
	/**
	 * Disconnect from server.
	 */
	public void disconnect() {
		try {
			mAdaptee.disconnect();
		} catch (Exception e) {
			Log.e(TAG, "Exception thrown when trying to disconnect.", e);
		}
	}
	
	public void reconnect() {
		// Does nothing unless an account is configured; otherwise it drops the connection and
		// schedules a login.
		if(mApplication.isAccountConfigured()) {
			disconnect();
			connectAsync();
		}
	}
	
	
	
	public XMPPConnection getAdaptee() {
		return mAdaptee;
	}
	
	public ChatManager getChatManager() {
		return mChatManager;
	}
	
	public RosterAdapter getRoster() {
		return mRoster;
	}
	
	public SubscriptionManager getSubscriptionManager() {
		return mSubscriptionManager;
	}
	
	private GroupManager mGroupManager;
	
	public GroupManager getGroupManager() {
		if (mGroupManager == null) {
			mGroupManager = new GroupManager(this);
		}
		return mGroupManager;
	}
	
	public LiveProfileService getContext() {
		return mService;
	}
	
	public boolean isAuthenticated() {
		return mAdaptee.isAuthenticated();
	}
	
	public void removeConnectivityListener(ConnectivityListener connectivityListener) {
		mConnectivityListeners.remove(connectivityListener);
	}
	
	public String getErrorMessage() {
		return mErrorMsg;
	}
	
	@SuppressWarnings("deprecation")
	public PacketCollector createPacketCollector(PacketFilter packetFilter) {
		return mAdaptee.createPacketCollector(packetFilter);
	}
	
	/**
	 * On IllegalStateException or NullPointerException, the connection is dropped and a reconnect
	 * is scheduled. The exception is then rethrown so callers still see the failure.
	 */
	public void sendPacket(Packet packet) {
		try {
			mAdaptee.sendPacket(packet);
		}
		catch(IllegalStateException e) {
			disconnect();
			connectAsync();
			throw e;
		}
		catch(NullPointerException e) {
			disconnect();
			connectAsync();
			throw e;
		}
	}
	
	/**
	 * Returns the ping's packet ID so a reply can be matched to it. Returns null when not
	 * authenticated or when sending fails.
	 */
	public String ping() {
		String pingKey = null;
		if(mAdaptee.isAuthenticated() == false) {
			
		}
		else {
			Ping ping = new Ping();
			pingKey = ping.getPacketID();
			try {
				sendPacket(ping);
			}
			catch(Exception e) {
				Log.w(TAG, "Unable to send ping.", e);
				pingKey = null;
			}
		}
		return pingKey;
	}
	
	/**
	 * Test the connection by checking the socket state, configuring the socket
	 * and writing a whitespace to it. If no exception fired, the socket is healthy.
	 * @return true if the connection is healthy
	 */
	public boolean testConnection() {
		boolean result;
		Socket socket = mAdaptee.getSocket();
		
		if(socket == null) {
			result = false;
		}
		else if(!mAdaptee.isConnected() || !socket.isConnected() || socket.isClosed()) {
			result = false;
		}
		else if(socket.isInputShutdown() || socket.isOutputShutdown()) {
			result = false;
		}
		else {
			try {
				// A send-buffer size of 1024 serves as the sign that these options were already
				// applied to this socket. The timeout is 100000 ms, or 100 s.
				if(socket.getSendBufferSize() != 1024) {
					socket.setReceiveBufferSize(1024);
					socket.setSendBufferSize(1024);
					socket.setSoTimeout(100000);
					socket.setKeepAlive(true);
					socket.setTcpNoDelay(true);
				}
			}
			catch(SocketException e) {
				e.printStackTrace(System.err);
			}
			try {
				InputStream reader = socket.getInputStream();
				reader.available();
				
				Writer writer = mAdaptee.getWriter();
				// A single space is whitespace between stanzas, which XMPP allows. It forces a
				// real write, and a failure there triggers reconnect().
				writer.append(' ');
				writer.flush();
				
				result = true;
			}
			catch(Exception e) {
				e.printStackTrace(System.err);
				reconnect();
				result = false;
			}
		}
		
		return result;
	}
}
