/*
 * Tests the service's connection lifecycle: starting at boot and signing in, reconnecting after
 * the network returns, and logging out when the server refuses the password on reconnect.
 */
package com.gardelix.android.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.receiver.DisconnectBroadcastReceiver;
import com.gardelix.android.service.ConnectivityListener;
import com.gardelix.android.service.LiveProfileService;
import com.gardelix.android.service.XmppConnectionAdapter;
import com.gardelix.android.ui.MainActivity;
import com.gardelix.android.ui.SigninActivity;
import com.gardelix.android.xmpp.LiveProfileXmppConnection;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ConnectionTest extends AppTest {
    /** The device loses its network: the connection's socket fails under it, and the app handles the loss. */
    private static void networkLost(XmppConnectionAdapter c) throws Exception {
        AtomicBoolean lost = new AtomicBoolean();
        c.addConnectivityListener(new ConnectivityListener() {
            @Override
            public void onDisconnected() {
                lost.set(true);
            }
        });
        ((LiveProfileXmppConnection) c.getAdaptee()).getSocket().close();
        assertTrue(Host.waitFor(lost::get, 10000));
    }

    private static void networkBack() {
        // A connectivity change broadcast is what prompts the app to try reconnecting.
        LiveProfile.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void bootStartsTheServiceWhichSignsInAndReconnectsWhenTheNetworkReturns() throws Exception {
        String email = email("eve");
        // The PIN returned by the server is later compared with the app's own copy to confirm
        // sign-in.
        String pin = account(email);
        LiveProfile app = LiveProfile.getApplication();
        // Stored credentials are what the boot receiver needs before it starts the service.
        app.setCredentials(email, PASSWORD);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        // Robolectric only records started services, so the test takes the recorded intent and
        // checks it targets the service.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LiveProfileService.SERVICE_COMPONENT, start.getComponent());
        LiveProfileService s = app.getService();
        // Delivers the recorded start by hand; start id 1 for a first start.
        s.onStartCommand(start, 0, 1);
        XmppConnectionAdapter c = s.getConnection();
        // The app learns its PIN only after a successful login, so a matching PIN means it signed
        // in.
        assertTrue("signed in", Host.waitFor(() -> pin.equals(app.getPIN()), 20000));
        networkLost(c);
        networkBack();
        // The same adapter object is expected to become authenticated again after reconnecting.
        assertTrue("signed in again", Host.waitFor(c::isAuthenticated, 20000));
    }

    @Test
    public void passwordRefusedOnReconnectLogsOutAndClosesTheScreens() throws Exception {
        String email = email("fay");
        String pin = account(email);
        MainActivity main = signIn(email);
        LiveProfile app = LiveProfile.getApplication();
        XmppConnectionAdapter c = app.getService().getConnection();
        // The account's password changes on the server side only, so the app's next login with its
        // stored password is refused.
        servers.account(pin).password = "changed";
        networkLost(c);
        networkBack();
        // Waits for the app itself to start an activity, which the refused login triggers.
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
        Intent signin = shadowOf(app).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        // The sign-in screen is opened with a flag marking the credentials as invalid.
        assertTrue(signin.getBooleanExtra(SigninActivity.INVALID_CREDENTAILS, false));
        // The refusal also clears the stored account and leaves the connection closed.
        assertFalse(app.isAccountConfigured());
        assertFalse(c.isConnected());
        // The first recorded broadcast with the disconnect action; get throws if it was never
        // sent.
        Intent disconnect = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> DisconnectBroadcastReceiver.LIVEPROFILE_DISCONNECT.equals(i.getAction())).findFirst().get();
        // Robolectric hands a registered receiver the sender's context; a device hands the screen's receiver the screen.
        BroadcastReceiver screens = ReflectionHelpers.getField(main, "mDisconnectReceiver");
        // Delivering the broadcast to the main screen's receiver with the screen as context makes
        // the screen finish and show its toast.
        screens.onReceive(main, disconnect);
        assertTrue(main.isFinishing());
        assertEquals("Successfully disconnected from LiveProfile.", ShadowToast.getTextOfLatestToast());
    }
}
