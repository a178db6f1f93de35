/*
 * Tab-host activity that keeps a bound connection to the local LiveProfileService while it is in
 * the foreground, and notifies subclasses on connect and disconnect. bindService() creates a
 * single ServiceConnection on first use, does nothing while the held binder is alive, and
 * otherwise binds with auto-create. unbindService() releases the connection and resets the binder
 * and service fields. Lifecycle callbacks bind on create, start, restart and resume, and unbind on
 * pause, stop and destroy. The disconnect broadcast receiver lives from onCreate to onDestroy.
 */
package com.gardelix.android.app;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.gardelix.android.receiver.DisconnectBroadcastReceiver;
import com.gardelix.android.service.LiveProfileService;

public class ServiceTabActivity extends TabActivity {

	private static final String TAG = ServiceTabActivity.class.getSimpleName();

	/**
	 * Filled in by the connection callback; bindService() uses it to decide whether binding again
	 * is needed.
	 */
	protected IBinder mBinder = null;
	protected LiveProfileService mService = null;
	protected ServiceConnection mConnection;
	
    /**
     * Synchronized together with unbindService() so concurrent bind and unbind calls cannot
     * interleave their changes to the three connection fields. A live binder makes repeated calls
     * return at once.
     */
    protected final synchronized void bindService() {
        if (mConnection == null) {
            mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ServiceTabActivity.this.mBinder = service;
                    // The service object is taken straight from the binder, which must be the
                    // service's LocalBinder for the cast to succeed.
                    ServiceTabActivity.this.mService = ((LiveProfileService.LocalBinder)service).getService();
                    // The hook runs under the service's monitor and is skipped if the activity is
                    // already finishing.
                    synchronized(ServiceTabActivity.this.mService) {
                        if (!ServiceTabActivity.this.isFinishing()) {
                            ServiceTabActivity.this.onServiceConnected();
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Guards against notifying subclasses twice when the disconnect callback
                    // repeats.
                    if (ServiceTabActivity.this.mService != null) {
                        ServiceTabActivity.this.mService = null;
                        ServiceTabActivity.this.mBinder = null;
                        ServiceTabActivity.this.onServiceDisconnected();
                    }
                }
            };
        }
        
        if (mBinder != null) {
            if (mBinder.isBinderAlive()) {
                return;
            }
            
            mService = null;
            mBinder = null;
            // try to rebind anyway... maybe triggers a new onServiceConnected()
        }
        
        this.bindService(new Intent().setComponent(LiveProfileService.SERVICE_COMPONENT), mConnection, BIND_AUTO_CREATE);
    }

    /**
     * A successful unbind also drops the connection object, so the next bind builds a new one. An
     * IllegalArgumentException from the unbind call is logged, and the fields are left unchanged.
     */
    protected final synchronized void unbindService() {
        if (mConnection != null) {
            try {
                super.unbindService(mConnection);
                mConnection = null;
                mService = null;
                mBinder = null;
            }
            catch(IllegalArgumentException e) {
            	Log.e(TAG, "Problem unbinding service.", e);
            }
        }
    }

    /**
     * Empty hooks meant for subclasses to override.
     */
    protected void onServiceConnected() { }
    protected void onServiceDisconnected() { }

    /**
     * Listens for the disconnect broadcast from onCreate until onDestroy.
     */
    protected DisconnectBroadcastReceiver mDisconnectReceiver = new DisconnectBroadcastReceiver();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService();
        registerReceiver(mDisconnectReceiver, new IntentFilter(DisconnectBroadcastReceiver.LIVEPROFILE_DISCONNECT));
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
        bindService();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        bindService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindService();
        // When the earlier binding is still alive, no connection callback fires again, so the hook
        // is invoked here on every resume.
        if (mService != null) {
            synchronized(mService) {
                onServiceConnected();
            }
        }
    }
    
    @Override
    protected void onPause()
    {
        // The service is released before the pause completes and bound again in onResume.
        unbindService();
        super.onPause();
    }
    
    @Override
    protected void onStop()
    {
        unbindService();
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        unbindService();
        // Ignores the IllegalArgumentException thrown when the receiver is no longer registered.
        try { unregisterReceiver(mDisconnectReceiver); }
        catch(IllegalArgumentException ignored) { }
        super.onDestroy();
    }
}
