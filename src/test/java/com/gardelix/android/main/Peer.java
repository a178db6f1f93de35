/*
 * A second user's chat client for tests: it connects and signs in, records every incoming stanza,
 * and lets a test send a presence mode or ask whether a stanza with given texts has arrived.
 */
package com.gardelix.android.main;

import com.gardelix.android.AppTest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.SSLSocketFactory;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/** Another user's device: a plain Smack client signed in to the stand-in, keeping what it receives. */
final class Peer {
    /**
     * Left reachable so tests can disconnect it, which takes this user offline for the app.
     */
    final XMPPConnection conn;
    /**
     * Filled from Smack's listener thread while got() reads on the test thread; iteration runs
     * over a snapshot, so no ConcurrentModificationException.
     */
    final List<Packet> received = new CopyOnWriteArrayList<>();

    Peer(String email) throws Exception {
        ConnectionConfiguration cfg = new ConnectionConfiguration("chat1.chatplace.example", 443, "messenger.example");
        // TLS comes from the socket factory from the first byte, so STARTTLS negotiation is
        // switched off.
        cfg.setSocketFactory(SSLSocketFactory.getDefault());
        cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        cfg.setRosterLoadedAtLogin(false);
        conn = new XMPPConnection(cfg);
        conn.connect();
        // Registered before login so stanzas sent during sign-in are kept too; with no filter,
        // every stanza is recorded.
        conn.addPacketListener(received::add, null);
        conn.login(email, AppTest.PASSWORD, "peer");
    }

    void presence(Presence.Mode mode) {
        Presence p = new Presence(Presence.Type.available);
        // The presence type stays available; only the mode, such as away or dnd, changes.
        p.setMode(mode);
        conn.sendPacket(p);
    }

    /** Whether a stanza whose XML contains every one of the texts has arrived. */
    boolean got(String... texts) {
        for (Packet p : received) {
            String xml = p.toXML();
            boolean all = true;
            // With texts "<show>away</show>" and "<status>x</status>", a stanza holding only the
            // first does not count; with no texts, any received stanza matches, and before
            // anything arrives the result is false.
            for (String t : texts) all &= xml.contains(t);
            if (all) return true;
        }
        return false;
    }
}
