package com.gardelix.android.receiver;

import android.content.Context;
import android.content.Intent;

/**
 * Variant of SmsReceivedReceiver that handles every intent it receives as privileged,
 * including SMS_RECEIVED, which the base class ignores.
 */
public class PrivilegedSmsReceivedReceiver extends SmsReceivedReceiver {

  /**
   * Passes privileged as true, so SMS_RECEIVED is also forwarded to LiveProfileService instead of
   * being dropped.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    onReceiveWithPrivilege(context, intent, true);
  }
}
