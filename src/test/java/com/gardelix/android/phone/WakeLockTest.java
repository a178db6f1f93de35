/*
 * Checks that the notification for an incoming chat message takes a wake lock with flags chosen by
 * the notification settings. It also checks that the notification schedules an alarm about 30 s
 * ahead that releases the lock. With the defaults stored by opening Settings, the lock is bright
 * and wakes the screen. With screen-on off and dim screen on, it is a dim lock. wakeOnMessage
 * sends a message from Bo through the servers and waits for the alarm.
 */
package com.gardelix.android.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.ui.SettingsActivity;
import com.gardelix.android.utils.WakeLockUtil;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

public class WakeLockTest extends PhoneTest {
    @Test
    public void messageNotificationWakesTheScreenAsSetUntilTheAlarmLetsGo() throws Exception {
        WakeLockUtil.releaseAll(); // a new process holds no lock
        String me = email("me");
        String myPin = account(me), pin = account(email("bo"));
        servers.makeContacts(myPin, pin);
        main = signIn(me);
        // Opening Settings first stores its defaults, which must be the ones the wake reads.
        Host.launch(SettingsActivity.class, new Intent()).finish();
        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm clear = wakeOnMessage(am, myPin, pin, "m1");
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, flags());
        // The alarm must be due 30 s after now, give or take 5 s for the time spent waiting.
        assertEquals(30000, clear.triggerAtTime - System.currentTimeMillis(), 5000);
        shadowOf(am).fireAlarm(clear);
        Host.idle();
        // Firing the alarm and idling lets it release the lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // commit writes synchronously, so the next message reads the new values.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("notification_wakelock_screenon", false)
                .putBoolean("notification_wakelock_dimscreen", true).commit();
        wakeOnMessage(am, myPin, pin, "m2");
        assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, flags());
    }

    /** Bo sends a message; returns the alarm that is to let go of the wake lock its notification takes. */
    private ShadowAlarmManager.ScheduledAlarm wakeOnMessage(AlarmManager am, String myPin, String pin, String id) throws Exception {
        servers.send(pin, "<message id='" + id + "' to='" + myPin.toLowerCase() + "@messenger.example' type='chat'><body>Wake up</body></message>");
        // Waits for the alarm, then checks that the latest lock is held.
        assertTrue(Host.waitFor(() -> shadowOf(am).peekNextScheduledAlarm() != null, 15000));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        return shadowOf(am).peekNextScheduledAlarm();
    }

    private static int flags() {
        // mFlags is the private WakeLock field holding the flags the lock was created with, and it
        // is read by reflection.
        return ReflectionHelpers.getField(ShadowPowerManager.getLatestWakeLock(), "mFlags");
    }
}
