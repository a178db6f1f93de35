/*
 * createGroup calls one of these once per call; success receives the new room's JID.
 */
package com.gardelix.android.service;

/**
 * Answers GroupManager.createGroup, off the UI thread.
 */
public interface GroupCreateListener {
	void onCreateSuccess(String groupJid);

	void onCreateFailure();
}
