/*
 * Shows that switching off the notification lights setting affects only notifications raised
 * afterwards. A subscribe request from one user raises a notification with FLAG_SHOW_LIGHTS. The
 * lights preference is then tapped on the settings screen and a second request arrives. The first
 * notification must keep the flag while the new one lacks it.
 */
package com.gardelix.android.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.MainActivity;
import org.junit.Test;

public class SettingsTest extends AppTest {
    @Test
    public void lightSettingIsTheOneNotificationsRead() throws Exception {
        String me = email("me");
        String myPin = account(me), al = account(email("al")), bo = account(email("bo"));
        MainActivity main = signIn(me);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Presence is addressed to the lower-cased pin at the chat domain, the form the app's own
        // address takes.
        String to = myPin.toLowerCase() + "@messenger.example";
        servers.send(al, "<presence to='" + to + "' type='subscribe'/>");
        assertTrue(Host.waitFor(() -> shadowOf(nm).size() == 1, 15000));
        assertTrue((shadowOf(nm).getAllNotifications().get(0).flags & Notification.FLAG_SHOW_LIGHTS) != 0);

        shadowOf((Activity) main).clickMenuItem(R.id.menu_settings);
        PreferenceActivity settings = (PreferenceActivity) Host.launchNext(main);
        // These keys must all exist on the settings screen before the lights row is used.
        for (String key : new String[] {"notifications", "notification_vibrate", "notification_once", "notification_ringtone",
                "notification_wakelock_screenon", "notification_wakelock_dimscreen", "settings_key_chat_autohide_keyboard",
                "settings_key_show_typing", "settings_key_smsmms_support"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        ListAdapter rows = settings.getListView().getAdapter();
        // Finds the adapter position of the lights preference by identity, because the click on
        // the preference list goes through a row position and view.
        int i = 0;
        while (rows.getItem(i) != settings.findPreference("notification_lights")) i++;
        settings.getListView().performItemClick(rows.getView(i, null, settings.getListView()), i, rows.getItemId(i));
        servers.send(bo, "<presence to='" + to + "' type='subscribe'/>");
        assertTrue(Host.waitFor(() -> shadowOf(nm).size() == 2, 15000));
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // The ticker text starts with the sender's pin, so bo's new notification expects 0 for
            // the lights flag while al's earlier one still expects FLAG_SHOW_LIGHTS.
            assertEquals(String.valueOf(n.tickerText).startsWith(bo) ? 0 : Notification.FLAG_SHOW_LIGHTS, n.flags & Notification.FLAG_SHOW_LIGHTS);
        }
    }
}
