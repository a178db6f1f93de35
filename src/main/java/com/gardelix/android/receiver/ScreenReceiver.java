/*
 * Reports screen state to the XMPP server. Screen-off and user-present broadcasts set a shared
 * static flag, and a background thread then sends an Idle IQ of type SET if the connection is
 * authenticated. Five seconds after the user returns, a timer marks stale roster contacts offline.
 * cleanup undoes the registration and cancels that timer.
 */
package com.gardelix.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.gardelix.android.service.LiveProfileService;
import com.gardelix.android.service.XmppConnectionAdapter;
import com.gardelix.android.xmpp.Idle;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.IQ;

public class ScreenReceiver extends BroadcastReceiver {

  /**
   * Guarded by the receiver's monitor and shared by the worker thread and cleanup. Each
   * user-present event cancels the previous Timer before creating a new one, so at most one
   * offline task is pending.
   */
  private Timer mTimer = null;
  
  private static final long DECAY_TIME = 5000L;
  
  private static final String TAG = ScreenReceiver.class.getSimpleName();
  
  private final LiveProfileService mService;
  /**
   * Static and public, so one value is shared by every instance and read by the worker thread
   * after the broadcast sets it.
   */
  public static boolean mIsScreenOn = true;

  public ScreenReceiver(final LiveProfileService service) {
    mService = service;

    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    mService.registerReceiver(this, intentFilter);
  }

  @Override
  public void onReceive(Context context, final Intent intent) {
    final String action = intent.getAction();
    //If the screen is going off... send the idle packet.
    if (action.equals(Intent.ACTION_SCREEN_OFF)) {
      mIsScreenOn = false;
    }
    //The screen is going on!.. send awake packet.
    else if (action.equals(Intent.ACTION_USER_PRESENT)) {
      mIsScreenOn = true;
    }
  
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          XmppConnectionAdapter connection = mService.getConnection();
          // If the connection test fails or the connection is not authenticated, the broadcast
          // only updates the flag.
          if (connection.testConnection() && connection.isAuthenticated()) {
            
            // The idle value is the inverse of the screen state, so screen-off sends idle true.
            Idle idle = new Idle(!mIsScreenOn);
            idle.setType(IQ.Type.SET);
            connection.sendPacket(idle);
            
            if (mIsScreenOn) {
              synchronized (ScreenReceiver.this) {
                if (mTimer != null) {
                  mTimer.cancel();
                }
                mTimer = new Timer();
                // Runs once, 5000 ms after the user returns. The task then passes 6000 ms to
                // setStaleAsOffline.
                mTimer.schedule(new OfflineTimerTask(), DECAY_TIME);
              }
            }
          }
        } catch(Exception e) {
          // Any failure, including a null connection, is logged and dropped, so the worker thread
          // ends quietly.
          Log.w(TAG, "Unable to send idle packet: ", e);
        }
      }
    }).start();
  }

  /**
   * Pairs with the registration in the constructor, and cancels a pending offline timer.
   */
  public synchronized void cleanup() {
    mService.unregisterReceiver(this);
    if (mTimer != null) {
      mTimer.cancel();
    }
  }

  private class OfflineTimerTask extends TimerTask {
    public void run() {
      mService.getConnection().getRoster().setStaleAsOffline(6000L);
      Log.d(TAG, "Setting stale contacts as offline.");
    }
  };
}
