/*
 * Checks sending an SMS from a chat and the sent result that files it. The message sits with type
 * 4 until the radio reports, then moves to 2 on success or to 5 on failure. An SMS arriving later
 * shows as the thread's snippet with one unread. Reopening the thread lists all four messages in
 * date order. send captures what SmsManager was asked to send. radio fires the sent PendingIntent
 * and passes the service start it causes to the app's service by hand.
 */
package com.gardelix.android.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.widget.EditText;
import com.android.internal.telephony.ISms;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.ui.ChatActivity;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

public class SendSmsTest extends PhoneTest {
    @Test
    public void sentResultFilesTheSmsAndAnIncomingOneShowsInItsThread() throws Exception {
        store();
        smsService();
        // Dated one minute back, so it sorts before the messages sent during the test.
        sms("inbox", "5550101", "Are you there?", System.currentTimeMillis() - 60000);
        String me = email("me");
        account(me);
        main = signIn(me);
        // SMS threads are listed in Chats only once this setting is on.
        smsSupportOn();
        ChatActivity chat = open("5550101");
        PendingIntent sent = send(chat, "On my way");
        // Android's SMS type codes are used: 4 is outbox, 2 is sent and 5 is failed.
        assertEquals("4", box("On my way"));
        radio(sent, Activity.RESULT_OK);
        assertEquals("2", box("On my way"));
        radio(send(chat, "Again"), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("5", box("Again"));

        sms("inbox", "5550101", "See you", System.currentTimeMillis());
        // Finishing the chat and resuming main brings the Chats tab up to date with the new SMS.
        chat.finish();
        resume(main);
        assertEquals("See you (1)", chat("5550101"));
        ChatActivity again = open("5550101");
        assertTrue(Host.waitFor(() -> bodies(again).equals(Arrays.asList("Are you there?", "On my way", "Again", "See you")), 10000));
    }

    /** The phone's SMS service, which Robolectric lacks (SmsManager asks it for the subscription to use). */
    private static void smsService() {
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Object() {
            public IBinder asBinder() { return new Binder(); }
            // SmsManager asks the service for the preferred subscription, and this answers it.
            public int getPreferredSmsSubscription() { return 1; }
        }));
    }

    /** Types and sends; returns the sent-result intent the radio is given. */
    private static PendingIntent send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_input)).setText(text);
        chat.findViewById(R.id.chat_send_message).performClick();
        Host.idle();
        ShadowSmsManager.TextMultipartParams p = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("5550101", p.getDestinationAddress());
        // The assertion holds the text to a single part, so index 0 is its only sent intent.
        assertEquals(Arrays.asList(text), p.getParts());
        return p.getSentIntents().get(0);
    }

    /** The radio reports the result; the system hands the receiver's start request to the running service. */
    private static void radio(PendingIntent sent, int result) throws Exception {
        // Clearing first makes the next started service the one this result caused.
        shadowOf(LiveProfile.getApplication()).clearStartedServices();
        sent.send(LiveProfile.getApplication(), result, null);
        Host.idle();
        Intent start = shadowOf(LiveProfile.getApplication()).getNextStartedService();
        // Robolectric only records the start request, so it is handed to the app's running service
        // with flags 0 and start id 1.
        LiveProfile.getApplication().getService().onStartCommand(start, 0, 1);
    }
}
