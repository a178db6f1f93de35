/*
 * Converts between Smack presence objects and the integer status codes, and turns a code into a
 * display label.
 */
package com.gardelix.android.utils;

import org.jivesoftware.smack.packet.Presence;

/**
 * Status codes, also used as drawable levels: 500 available, 400 busy, 300 away, 100 offline.
 */
public class Status {
	/**
	 * Only 500, 400 and 300 map to a mode; 100 (offline) and any other number give null.
	 */
	public static Presence.Mode getPresenceModeFromStatus(int status) {
		switch (status) {
			case 500: return Presence.Mode.available;
			case 400: return Presence.Mode.dnd;
			case 300: return Presence.Mode.away;
			default: return null;
		}
	}

	public static int getStatusFromPresence(Presence presence) {
		// Type is checked before mode, so an unavailable presence that still carries a dnd mode
		// gives 100, not 400.
		if (presence.getType() == Presence.Type.unavailable || presence.getType() == Presence.Type.error) {
			return 100;
		}
		Presence.Mode mode = presence.getMode();
		if (mode == Presence.Mode.dnd) {
			return 400;
		}
		// xa folds into 300, and any other mode, including null or chat, falls through to 500.
		if (mode == Presence.Mode.away || mode == Presence.Mode.xa) {
			return 300;
		}
		return 500;
	}

	public static String toString(int status) {
		switch (status) {
			case 500: return "Available";
			case 400: return "Busy";
			case 300: return "Away";
			default: return "Offline";
		}
	}
}
