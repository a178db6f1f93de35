/*
 * searchGroup calls onGroupFound with the discovery result, or onGroupNotFound when the jid is
 * null or discovery fails.
 */
package com.gardelix.android.service;

import com.gardelix.android.xmpp.GroupResult;

/**
 * Answers GroupManager.searchGroup, off the UI thread.
 */
public interface GroupSearchCallback {
	void onGroupFound(GroupResult group);

	void onGroupNotFound();
}
