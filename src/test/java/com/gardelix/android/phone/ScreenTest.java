/*
 * Checks that turning the screen off marks the user idle on the server, and that waking it marks
 * contacts not heard from again as offline. Two other users come online over their own XMPP
 * connections. Cy's connection is dropped while the screen is off. After wake, Cy's mode must
 * reach 100, while Bo, still connected, keeps 500.
 */
package com.gardelix.android.phone;

import static org.junit.Assert.*;

import android.content.Intent;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import javax.net.ssl.SSLSocketFactory;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

public class ScreenTest extends PhoneTest {
    @Test
    public void screenOffAndOnSendIdleAndMarkContactsNotHeardAgainOffline() throws Exception {
        String me = email("me"), bo = email("bo"), cy = email("cy");
        String myPin = account(me), boPin = account(bo), cyPin = account(cy);
        servers.makeContacts(myPin, boPin);
        servers.makeContacts(myPin, cyPin);
        online(bo);
        XMPPConnection cyDevice = online(cy);
        main = signIn(me);
        // Both contacts must be seen with mode 500 before the screen goes off.
        assertTrue(Host.waitFor(() -> mode(boPin) == 500 && mode(cyPin) == 500, 15000));

        LiveProfile.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue("idle", Host.waitFor(() -> servers.account(myPin).idle, 10000));
        cyDevice.disconnect();
        assertTrue(Host.waitFor(() -> String.valueOf(servers.account(cyPin).presence).contains("unavailable"), 10000));
        Host.waitFor(() -> false, 1500); // stale is older than 6 s when checked 5 s after wake: Bo's and Cy's presences age
        // Cy went unavailable while the app was idle, yet the mode is still unchanged until wake.
        assertEquals(500, mode(cyPin));

        LiveProfile.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue("awake", Host.waitFor(() -> !servers.account(myPin).idle, 10000));
        assertTrue("Cy marked offline", Host.waitFor(() -> mode(cyPin) == 100, 15000));
        assertEquals(500, mode(boPin));
    }

    /** Another user's device, signed in (and so online) through the stand-in. */
    private static XMPPConnection online(String email) throws Exception {
        // Security is disabled and the roster is not loaded at login, so the connection only signs
        // in, which shows the user as online.
        ConnectionConfiguration cfg = new ConnectionConfiguration("chat1.chatplace.example", 443, "messenger.example");
        cfg.setSocketFactory(SSLSocketFactory.getDefault());
        cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        cfg.setRosterLoadedAtLogin(false);
        XMPPConnection c = new XMPPConnection(cfg);
        c.connect();
        c.login(email, PASSWORD, "phone");
        return c;
    }
}
