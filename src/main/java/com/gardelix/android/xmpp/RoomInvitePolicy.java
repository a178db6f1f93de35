/*
 * Two values for who may send invitations to a room.
 */
package com.gardelix.android.xmpp;

public enum RoomInvitePolicy {
	ALL, ADMIN
}
