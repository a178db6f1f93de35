/*
 * Smack connection settings that choose the XMPP host at connect time by asking a lookup server
 * over a plain socket. The constructor fixes the TLS, SASL, compression and trust store options.
 * getHost then runs the lookup synchronously on every call and returns the host name read from the
 * reply.
 */
package com.gardelix.android.service;

import android.util.Log;

import javax.net.ssl.SSLSocketFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.jivesoftware.smack.ConnectionConfiguration;

/**
 * A subclass of ConnectionConfiguration that allows a properly formatted SLB request to be made to determine the appropriate XMPP host. The lookup will occur
 * when getHost() is called, synchronously.
 */

@SuppressWarnings("RepeatedCatchBody")
public class SlbConnectionConfiguration extends ConnectionConfiguration {

    private static final String TAG               = SlbConnectionConfiguration.class.getSimpleName();

    public SlbConnectionConfiguration(String host, int port) {
        super(host, port);

        setVerifyRootCAEnabled(true);
        setVerifyChainEnabled(true);
        setReconnectionAllowed(false);
        setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        setDebuggerEnabled(false);
        setSendPresence(false);
        setSASLAuthenticationEnabled(true);
        setRosterLoadedAtLogin(false);
        setCompressionEnabled(true);
        setSocketFactory(SSLSocketFactory.getDefault());
        setTruststoreType("BKS");
        setTruststorePath("/system/etc/security/cacerts.bks");
   }

    @Override
    public String getHost() {
        String host = "";
        Socket socket = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            // The lookup server and port are fixed here; the host given to the constructor is
            // passed to the superclass but is not used by this method.
            socket = new Socket("lookup.host.example", 443);

            os = socket.getOutputStream();
            is = socket.getInputStream();

            // Write request data
            os.write(new byte[] {
                    0, 1, 50, 0, 8, 103, 101, 116, 95, 104, 111, 115, 116
            });
            os.flush();

            // Skip the first length-prefixed field. readFully waits for every byte, since the reply
            // may arrive in several segments.
            int length = (is.read() << 8) | is.read();
            // Each length is two big-endian bytes: 0x00 then 0x0C give 12. At end of stream read
            // returns -1, and (-1 << 8) | -1 is -1, so a closed connection fails this check.
            if (length <= 0) {
                throw new IOException("Invalid response from SLB.");
            }
            new DataInputStream(is).readFully(new byte[length]);

            // Read host name
            length = (is.read() << 8) | is.read();
            // The second field is the host name; a zero length also counts as an invalid reply.
            if (length <= 0) {
                throw new IOException("Invalid response from SLB.");
            }
            byte[] bytes = new byte[length];
            new DataInputStream(is).readFully(bytes);
            try {
                is.close();
            } catch (IOException exc) {
            }
            try {
                os.close();
            } catch (IOException exc) {
            }
            try {
                socket.close();
            } catch (IOException exc) {
            }
            // Nulling the references after the explicit close stops the finally block from closing
            // them a second time.
            socket = null;
            os = null;
            is = null;
            // The bytes are decoded with the platform default charset.
            host = new String(bytes);
        } catch (IOException exc) {
            // Any I/O failure is logged and the initial value of host is returned instead of an
            // exception.
            Log.e(TAG, "Unable to get host from SLB.", exc);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException exc) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException exc) {
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException exc) {
                }
            }
        }
        return host;
    }
}
