/*
 * Restarts the service connection when Android reports connectivity. The receiver is live from
 * construction, so cleanup must run once when the service is done with it; a second call would
 * throw, since unregisterReceiver rejects a receiver that is not registered.
 */
package com.gardelix.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Registers itself with the service on construction and starts a connect when the network comes
 * back.
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {

  private final LiveProfileService mService;

  public NetworkConnectivityReceiver(LiveProfileService service) {
    mService = service;
    mService.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // connectAsync itself checks for an active network and does nothing when authenticated.
    if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
      mService.getConnection().connectAsync();
    }
  }

  /**
   * Pairs with the registration in the constructor.
   */
  public void cleanup() {
    mService.unregisterReceiver(this);
  }
}
