/*
 * Gives a packet listener a deadline: startTimer schedules a timeout, and whichever of an arriving
 * packet or the timer comes first wins through finish.
 */
package com.gardelix.android.xmpp;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

/**
 * A packet listener that waits at most a given time. Exactly one of onPacket and onTimeout runs,
 * then the listener removes itself from the connection.
 */
public abstract class TimedPacketListener implements PacketListener {
	private final Connection mConnection;
	private final long mTimeout;
	private Timer mTimer;
	/**
	 * Guarded by this object's monitor; once true it never goes back to false.
	 */
	private boolean mDone = false;

	public TimedPacketListener(Connection connection, long timeout) {
		mConnection = connection;
		mTimeout = timeout;
	}

	/**
	 * Does nothing once finished; without a call the listener never times out and ends only when a
	 * packet arrives.
	 */
	public synchronized void startTimer() {
		if (!mDone) {
			// A daemon timer, so a pending timeout does not keep the JVM alive.
			mTimer = new Timer(true);
			mTimer.schedule(new TimerTask() {
				public void run() {
					timeout();
				}
			}, mTimeout);
		}
	}

	public final void processPacket(Packet packet) {
		if (finish()) {
			onPacket(packet);
		}
	}

	public final void timeout() {
		if (finish()) {
			onTimeout();
		}
	}

	/**
	 * Returns true to exactly one caller. It cancels the timer and removes this listener from the
	 * connection. The subclass callback runs afterwards, outside the lock.
	 */
	private synchronized boolean finish() {
		if (mDone) {
			return false;
		}
		mDone = true;
		if (mTimer != null) {
			mTimer.cancel();
		}
		mConnection.removePacketListener(this);
		return true;
	}

	protected abstract void onPacket(Packet packet);

	protected abstract void onTimeout();
}
