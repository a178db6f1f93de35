/*
 * Base activity that keeps a bound connection to the local LiveProfileService while it is in the
 * foreground, and tells subclasses when the service arrives or goes away. bindService() builds one
 * ServiceConnection on first use, returns early while the current binder is alive, and otherwise
 * binds with auto-create. unbindService() releases the connection and clears the cached binder and
 * service. The lifecycle callbacks bind on create, start, restart and resume, and unbind on pause,
 * stop and destroy. The onServiceConnected() hook runs while holding the service object's monitor.
 */
package com.gardelix.android.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.gardelix.android.receiver.DisconnectBroadcastReceiver;
import com.gardelix.android.service.LiveProfileService;

public class ServiceActivity extends Activity {

	private static final String TAG = ServiceActivity.class.getSimpleName();

	/**
	 * Set by the connection callback; bindService() reads it to decide whether a new bind is
	 * needed.
	 */
	protected IBinder mBinder = null;
	protected LiveProfileService mService = null;
	protected ServiceConnection mConnection;
	
    /**
     * Synchronized with unbindService() so a bind and an unbind on different threads cannot
     * interleave their updates to mConnection, mService and mBinder. Calling it again while bound
     * is cheap, because a live binder returns early.
     */
    protected final synchronized void bindService() {
        if (mConnection == null) {
            mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ServiceActivity.this.mBinder = service;
                    // The cast assumes the binder comes from the service's LocalBinder, so the
                    // service object is reached directly.
                    ServiceActivity.this.mService = ((LiveProfileService.LocalBinder)service).getService();
                    // Subclass code runs under the service's lock, so it does not overlap other
                    // code that locks the same object. The isFinishing() check skips the hook if
                    // the activity is already closing.
                    synchronized(ServiceActivity.this.mService) {
                        if (!ServiceActivity.this.isFinishing()) {
                            ServiceActivity.this.onServiceConnected();
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // The null check makes repeated disconnect callbacks notify subclasses only
                    // once.
                    if (ServiceActivity.this.mService != null) {
                        ServiceActivity.this.mService = null;
                        ServiceActivity.this.mBinder = null;
                        ServiceActivity.this.onServiceDisconnected();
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
     * After a successful unbind the connection object is dropped too, so the next bindService()
     * creates a fresh one. If unbinding throws IllegalArgumentException, the fields keep their
     * values and the error is only logged.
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
     * Hooks for subclasses; both are empty by default.
     */
    protected void onServiceConnected() { }
    protected void onServiceDisconnected() { }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it stays registered for the
     * activity's whole life.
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
        // A binding that is still alive produces no new connection callback, so the hook is called
        // here to let subclasses refresh on every resume.
        if (mService != null) {
            synchronized(mService) {
                onServiceConnected();
            }
        }
    }
    
    @Override
    protected void onPause()
    {
        // Unbinding before super.onPause() releases the service whenever the activity leaves the
        // foreground; onResume binds again.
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
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored here.
        try { unregisterReceiver(mDisconnectReceiver); }
        catch(IllegalArgumentException ignored) { }
        super.onDestroy();
    }
}
