/*
 * Manages chat rooms over the shared XMPP connection. Room objects are cached per JID, so a join
 * lasts across calls. Settings are written through the room's configuration form, and room details
 * come from service discovery. The four async methods do their network work on a new thread per
 * call. The other public methods block the caller and report failure by throwing, or in getGroup's
 * case by returning null.
 */
package com.gardelix.android.service;

import android.util.Log;

import com.gardelix.android.model.GroupInfo;
import com.gardelix.android.xmpp.GroupResult;
import com.gardelix.android.xmpp.RoomInvitePolicy;
import com.gardelix.android.xmpp.RoomVisibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Groups are multi-user chat rooms (XEP-0045) on groups.messenger.example with an 8-character
 * node, joined with the user's PIN as nickname. createGroup, updateGroup, searchGroup and joinGroup
 * run on a thread of their own and answer through their listener from it.
 */
public class GroupManager {
	private static final String TAG = GroupManager.class.getSimpleName();
	private static final String GROUP_DOMAIN = "groups.messenger.example";
	/**
	 * The alphabet for room codes has 36 characters, so 8 picks give 36^8, about 2.8 trillion,
	 * possible nodes.
	 */
	private static final String CODE_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

	private final XmppConnectionAdapter mConnection;
	/**
	 * Only getRoom touches this map, under its lock; rooms are never removed, so the map grows
	 * with every JID used.
	 */
	private final Map<String, MultiUserChat> mRooms = new HashMap<String, MultiUserChat>();
	/**
	 * One generator is shared by all createGroup threads; java.util.Random can be used from
	 * several threads.
	 */
	private final Random mRandom = new Random();

	public GroupManager(XmppConnectionAdapter connection) {
		mConnection = connection;
	}

	/**
	 * One MultiUserChat per room, so that a joined room stays joined.
	 */
	private synchronized MultiUserChat getRoom(String jid) {
		MultiUserChat room = mRooms.get(jid);
		if (room == null) {
			// A MultiUserChat keeps its joined state, so reusing the same object lets
			// inviteMembers see an earlier join.
			room = new MultiUserChat(mConnection.getAdaptee(), jid);
			mRooms.put(jid, room);
		}
		return room;
	}

	private String getNickname() {
		String user = mConnection.getAdaptee().getUser();
		if (user == null) {
			throw new IllegalStateException("Not logged in.");
		}
		// The nickname is the local part of the full JID, e.g. "abc" for "abc@host/res".
		return StringUtils.parseName(user);
	}

	private GroupResult discover(String jid) throws XMPPException {
		return new GroupResult(ServiceDiscoveryManager.getInstanceFor(mConnection.getAdaptee()).discoverInfo(jid));
	}

	private void configure(MultiUserChat room, String name, String description, RoomVisibility visibility,
			RoomInvitePolicy invitePolicy) throws XMPPException {
		// The answer form is built from the form the room returns, so a room that refuses the
		// request throws here before anything is sent.
		Form form = room.getConfigurationForm().createAnswerForm();
		form.setAnswer("muc#roomconfig_roomname", name);
		form.setAnswer("muc#roomconfig_roomdesc", description);
		form.setAnswer("muc#roomconfig_persistentroom", true);
		// Visibility drives two fields together: PUBLIC lists the room and leaves it open, and
		// PRIVATE unlists it and makes it members-only.
		form.setAnswer("muc#roomconfig_publicroom", visibility == RoomVisibility.PUBLIC);
		form.setAnswer("muc#roomconfig_membersonly", visibility == RoomVisibility.PRIVATE);
		// Invites are open to every member only for RoomInvitePolicy.ALL; any other policy turns
		// them off.
		form.setAnswer("muc#roomconfig_allowinvites", invitePolicy == RoomInvitePolicy.ALL);
		room.sendConfigurationForm(form);
	}

	/**
	 * Asks the room itself. The user owns it when the room hands him its configuration form.
	 * Returns null when the room does not answer.
	 */
	public GroupInfo getGroup(String jid) {
		GroupResult group;
		try {
			group = discover(jid);
		} catch (XMPPException e) {
			Log.w(TAG, "Unable to get group " + jid + ".", e);
			return null;
		}
		boolean owner = true;
		try {
			// Only whether this throws matters; the form itself is discarded.
			getRoom(jid).getConfigurationForm();
		} catch (XMPPException e) {
			owner = false;
		}
		return new GroupInfo(group, owner);
	}

	public void createGroup(final String name, final String description, final RoomVisibility visibility,
			final RoomInvitePolicy invitePolicy, final GroupCreateListener listener) {
		new Thread(new Runnable() {
			public void run() {
				StringBuilder code = new StringBuilder();
				// Picks 8 characters at random; nothing here checks whether the code already names
				// a room before room.create is called.
				for (int i = 0; i < 8; i++) {
					code.append(CODE_CHARS.charAt(mRandom.nextInt(CODE_CHARS.length())));
				}
				String jid = code + "@" + GROUP_DOMAIN;
				try {
					MultiUserChat room = getRoom(jid);
					// create enters the room under the nickname and must come before configure,
					// which needs the owner's configuration form.
					room.create(getNickname());
					configure(room, name, description, visibility, invitePolicy);
				} catch (Exception e) {
					Log.w(TAG, "Unable to create group " + jid + ".", e);
					listener.onCreateFailure();
					return;
				}
				// Called outside the try, so an exception thrown by the listener is not turned
				// into a failure callback.
				listener.onCreateSuccess(jid);
			}
		}).start();
	}

	public void updateGroup(final String jid, final String name, final String description,
			final RoomVisibility visibility, final RoomInvitePolicy invitePolicy, final GroupUpdateListener listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// The room is not joined first; configure only fetches the configuration form
					// and sends it back.
					configure(getRoom(jid), name, description, visibility, invitePolicy);
				} catch (Exception e) {
					Log.w(TAG, "Unable to update group " + jid + ".", e);
					listener.onUpdateFailure();
					return;
				}
				listener.onUpdateSuccess(jid);
			}
		}).start();
	}

	public void searchGroup(final String jid, final GroupSearchCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				GroupResult group = null;
				try {
					// A null jid would ask the server itself.
					if (jid != null) {
						group = discover(jid);
					}
				} catch (Exception e) {
					Log.w(TAG, "Unable to find group " + jid + ".", e);
				}
				// Any failure, including a null jid, ends in onGroupNotFound; the exception is
				// only logged.
				if (group != null) {
					callback.onGroupFound(group);
				} else {
					callback.onGroupNotFound();
				}
			}
		}).start();
	}

	public void joinGroup(final String jid, final GroupJoinCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Joining through the cached room object marks it as joined for later
					// inviteMembers calls.
					getRoom(jid).join(getNickname());
				} catch (Exception e) {
					Log.w(TAG, "Unable to join group " + jid + ".", e);
					callback.onJoinFailure();
					return;
				}
				callback.onJoinSuccess();
			}
		}).start();
	}

	/**
	 * Invitations go through the room, so the user takes his seat there first.
	 */
	public void inviteMembers(String groupJid, List<String> memberJids, String reason) throws XMPPException {
		MultiUserChat room = getRoom(groupJid);
		// Joins once per cached room object; later calls reuse the same seat.
		if (!room.isJoined()) {
			room.join(getNickname());
		}
		// Invites go out one at a time; an exception for one member stops the loop, and the
		// invites already sent stay sent.
		for (String member : memberJids) {
			room.invite(member, reason);
		}
	}

	/**
	 * Throws IllegalStateException when the room cannot be joined.
	 */
	public void acceptInvitation(String groupJid, String fromJid) {
		try {
			getRoom(groupJid).join(getNickname());
		} catch (XMPPException e) {
			throw new IllegalStateException(e);
		}
	}

	public void declineInvitation(String groupJid, String fromJid) {
		// The reason is passed as null; a decline creates and caches no room object.
		MultiUserChat.decline(mConnection.getAdaptee(), groupJid, fromJid, null);
	}

	/**
	 * The JIDs of the room's owners and members.
	 */
	public List<String> getMembers(String groupJid) throws XMPPException {
		MultiUserChat room = getRoom(groupJid);
		List<String> members = new ArrayList<String>();
		// Owners come first, then members; admins are not listed, and a JID found in both lists
		// appears twice.
		for (Affiliate affiliate : room.getOwners()) {
			members.add(affiliate.getJid());
		}
		for (Affiliate affiliate : room.getMembers()) {
			members.add(affiliate.getJid());
		}
		return members;
	}

	/**
	 * Makes the member the owner, and the user a plain member.
	 */
	public void changeOwner(String groupJid, String memberJid) throws XMPPException {
		MultiUserChat room = getRoom(groupJid);
		// The new owner is granted first, so the room still has an owner when the user's own
		// affiliation is lowered.
		room.grantOwnership(memberJid);
		// The bare address drops the resource, because affiliations are kept per bare JID.
		room.grantMembership(StringUtils.parseBareAddress(mConnection.getAdaptee().getUser()));
	}
}
