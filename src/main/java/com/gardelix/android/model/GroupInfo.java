/*
 * Wraps a room's discovery result together with an ownership flag. The room's boolean public and
 * allow-invites flags are turned into GroupType and GroupAccess values on each call.
 */
package com.gardelix.android.model;

import com.gardelix.android.xmpp.GroupResult;

/**
 * A group as the screens show it: what its room tells of itself, and whether the user owns it.
 */
public class GroupInfo {
	private final GroupResult mRoom;
	private final boolean mOwner;

	public GroupInfo(GroupResult room, boolean owner) {
		mRoom = room;
		mOwner = owner;
	}

	public String getName() { return mRoom.getName(); }
	public String getDescription() { return mRoom.getDescription(); }
	public GroupType getType() { return mRoom.isPublic() ? GroupType.PUBLIC : GroupType.PRIVATE; }
	public GroupAccess getInvitePolicy() { return mRoom.isAllowInvites() ? GroupAccess.ALL : GroupAccess.ADMIN; }
	/**
	 * Returns the same value as getInvitePolicy; both come from the allow-invites flag.
	 */
	public GroupAccess getAccess() { return getInvitePolicy(); }
	public String getPhotoUrl() { return mRoom.getPhotoUrl(); }
	public boolean isOwner() { return mOwner; }
}
