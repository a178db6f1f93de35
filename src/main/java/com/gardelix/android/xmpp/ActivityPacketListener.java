/*
 * Records when the last packet arrived and which ping is outstanding. sendPing stores the ID
 * returned by the connection's ping call and its send time. processPacket shares that state under
 * the same lock, compares each incoming packet's ID with it, and refreshes the time that
 * getLastActivity reports.
 */
package com.gardelix.android.xmpp;

import com.gardelix.android.service.XmppConnectionAdapter;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class ActivityPacketListener implements PacketListener {
	private static final String TAG = ActivityPacketListener.class.getSimpleName();
	
	private long lastActivity = System.currentTimeMillis();
	private String mPacketID = null;
	/**
	 * -1 means no ping is outstanding; sendPing sets it whenever ping returns a null ID.
	 */
	private long mLastPingTime = -1L;

	public synchronized void processPacket(Packet packet) {
		if (mPacketID != null) {
			String packetId = packet.getPacketID();
			if (packetId != null && mLastPingTime != -1L && packetId.equals(mPacketID)) {
				System.currentTimeMillis();
			}
		}
		bump();
	}

	public long getLastActivity() {
		return lastActivity;
	}

	public void bump() {
		lastActivity = System.currentTimeMillis();
	}
	
	public synchronized void sendPing(XmppConnectionAdapter connection) {
		this.mPacketID = connection.ping();
		if (this.mPacketID != null) {
			this.mLastPingTime = System.currentTimeMillis();
		}
		else {
			this.mLastPingTime = -1L;
		}
	}

}
