/*
 * Starts the service named by LiveProfileService.SERVICE_COMPONENT on every broadcast this
 * receiver gets, whatever the intent's action.
 */
package com.gardelix.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardelix.android.service.LiveProfileService;

public class BootCompletedReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent i) {
    // Start the service.
    ctx.startService(new Intent().setComponent(LiveProfileService.SERVICE_COMPONENT));
  }
}
