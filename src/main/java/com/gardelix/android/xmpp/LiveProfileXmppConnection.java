package com.gardelix.android.xmpp;

import java.io.Writer;
import java.lang.reflect.Field;
import java.net.Socket;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class LiveProfileXmppConnection extends XMPPConnection {

    public LiveProfileXmppConnection(ConnectionConfiguration config) {
		super(config);
	}

	/**
	 * Smack keeps the socket in a package-private field, so it is read by reflection; null if
	 * that fails.
	 */
	public Socket getSocket() {
		try {
			Field field = XMPPConnection.class.getDeclaredField("socket");
			field.setAccessible(true);
			return (Socket) field.get(this);
		}
		catch(Exception e) {
			return null;
		}
    }

    public Writer getWriter() {
    	return writer;
    }

	/**
	 * Errors from disconnect are ignored; a forced shutdown follows if still connected, and still
	 * being connected after that throws IllegalStateException.
	 */
	public void killConnectivity() {
		try{
			disconnect();
		}
		catch(Exception e){
		}
		if(isConnected()) {
			// XMPP failed - kill it
			shutdown(new Presence(Presence.Type.unavailable));
		}
		if(isConnected())
			throw new IllegalStateException("Still connected even after kill.");
	}
}
