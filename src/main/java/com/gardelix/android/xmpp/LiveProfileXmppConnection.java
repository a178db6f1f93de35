package com.gardelix.android.xmpp;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.Socket;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class LiveProfileXmppConnection extends XMPPConnection {

	/**
	 * Smack 3.2.1 parses jabber:iq:roster itself and drops the items' photo attribute, so incoming
	 * roster queries reach the app's RosterPacket provider under this namespace instead.
	 */
	public static final String ROSTER_NAMESPACE = "liveprofile:iq:roster";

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

	@Override
	protected void initDebugger() {
		reader = new RosterReader(reader);
		super.initDebugger();
	}

	private static class RosterReader extends FilterReader {
		private static final String ROSTER = "jabber:iq:roster";
		private final StringBuilder mOut = new StringBuilder();
		private String mCarry = "";

		RosterReader(Reader in) {
			super(in);
		}

		@Override
		public int read(char[] buf, int off, int len) throws IOException {
			while (mOut.length() == 0) {
				char[] in = new char[Math.max(len, 1)];
				int n = super.read(in, 0, in.length);
				if (n < 0 && mCarry.length() == 0) {
					return -1;
				}
				String s = (mCarry + (n < 0 ? "" : new String(in, 0, n))).replace(ROSTER, ROSTER_NAMESPACE);
				// Keeps back a tail that may be the start of the namespace, until more arrives.
				int keep = n < 0 ? 0 : ROSTER.length() - 1;
				while (keep > 0 && !(s.endsWith(ROSTER.substring(0, keep)))) {
					keep--;
				}
				mCarry = s.substring(s.length() - keep);
				mOut.append(s, 0, s.length() - keep);
			}
			int n = Math.min(len, mOut.length());
			mOut.getChars(0, n, buf, off);
			mOut.delete(0, n);
			return n;
		}

		@Override
		public int read() throws IOException {
			char[] c = new char[1];
			return read(c, 0, 1) < 0 ? -1 : c[0];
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
