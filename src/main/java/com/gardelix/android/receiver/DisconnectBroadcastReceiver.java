package com.gardelix.android.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Reacts only to the LiveProfileDisconnect action by showing a short toast and, when the receiving
 * context is an Activity, finishing that Activity.
 */
public class DisconnectBroadcastReceiver extends BroadcastReceiver{
  
  public static final String LIVEPROFILE_DISCONNECT = "LiveProfileDisconnect";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction().equals(LIVEPROFILE_DISCONNECT)) {
      Toast.makeText(context, "Successfully disconnected from LiveProfile.", Toast.LENGTH_SHORT).show();
      // Any other context, such as an application context, leaves nothing to finish.
      if (context instanceof Activity) {
        ((Activity)context).finish();
      } 
    }
  }
}
