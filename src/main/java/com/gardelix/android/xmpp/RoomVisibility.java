package com.gardelix.android.xmpp;

/**
 * Two values for whether a room is public or private.
 */
public enum RoomVisibility {
	PUBLIC, PRIVATE
}
