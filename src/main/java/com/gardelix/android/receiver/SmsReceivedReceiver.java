package com.gardelix.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.gardelix.android.service.LiveProfileService;

public class SmsReceivedReceiver extends BroadcastReceiver {

  public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
  
  static final Object mStartingServiceSync = new Object();
  static PowerManager.WakeLock mStartingService;
  
  private static SmsReceivedReceiver sInstance;
  
  /**
   * Lazily creates the shared instance on the first call.
   */
  public static SmsReceivedReceiver getInstance() {
    if (sInstance == null) {
      sInstance = new SmsReceivedReceiver();
    }

    return sInstance;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    onReceiveWithPrivilege(context, intent, false);
  }

  protected void onReceiveWithPrivilege(Context context, Intent intent, boolean privileged) {
    // If 'privileged' is false, the intent was delivered to the base class
    // (this class). An SMS_RECEIVED delivered that way is ignored.
    if (privileged || !intent.getAction().equals(SMS_RECEIVED)) {
      // hand the intent over to the service
      intent.setClass(context, LiveProfileService.class);
      // Forwards this broadcast's result code to the service under the extra "result".
      intent.putExtra("result", getResultCode());
      
      context.startService(intent);
    }    
  }  
}
