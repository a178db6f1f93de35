package com.gardelix.android.utils.debug;

/**
 * Hook for logging to an attached remote debug window. No debugger is wired
 * up in this build, so logging does nothing and nothing is ever attached.
 */
public class RemoteDebug {
	/**
	 * Logging is a no-op here.
	 */
	public static void log( String text ) {
	}

	/**
	 * Always false, so callers can skip building debug text.
	 */
	public static boolean isAttached() {
		return false;
	}
}
