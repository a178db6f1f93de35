/*
 * Maps an ordinal back to Presence.Type; an int outside the enum's range throws
 * ArrayIndexOutOfBoundsException.
 */
package com.gardelix.android.utils;

import org.jivesoftware.smack.packet.Presence;

/**
 * A presence type travels as an int, its Presence.Type ordinal (PresenceAdapter.getType()).
 */
public class PresenceType {
	public static Presence.Type getPresenceTypeFrom(int type) {
		return Presence.Type.values()[type];
	}
}
