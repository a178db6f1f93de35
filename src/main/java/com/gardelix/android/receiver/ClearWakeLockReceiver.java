/*
 * Schedules a one-shot alarm that broadcasts back to this receiver, which then releases all wake
 * locks through WakeLockUtil. setCancel replaces any pending alarm and removeCancel drops it, with
 * every entry point locked on the class.
 */
package com.gardelix.android.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardelix.android.utils.WakeLockUtil;

public class ClearWakeLockReceiver extends BroadcastReceiver {

    private static final String TAG = ClearWakeLockReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        clearAll();
    }

    public static synchronized void clearAll(boolean reenableKeyguard) {
        // Let go of the CPU lock, if held.
        WakeLockUtil.releaseAll();
    }

    public static synchronized void clearAll() {
        clearAll(true);
    }

    /**
     * Request code 0 and a plain intent make each call return an equal PendingIntent, so
     * removeCancel matches the alarm that setCancel set.
     */
    private static PendingIntent getPendingIntent(final Context context) {
        return PendingIntent.getBroadcast(context,
                0,
                new Intent(context, ClearWakeLockReceiver.class),
                0);
    }

    public static synchronized void setCancel(final Context context, final int timeout) {
        // Cancelling first keeps at most one alarm pending.
        removeCancel(context);

        final AlarmManager myAM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The timeout is in seconds: 30 sets a wall-clock alarm 30000 ms from now that wakes the
        // device.
        myAM.set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + (timeout * 1000),
                getPendingIntent(context));
    }

    public static synchronized void removeCancel(final Context context) {
        final AlarmManager myAM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        myAM.cancel(getPendingIntent(context));
    }

}
