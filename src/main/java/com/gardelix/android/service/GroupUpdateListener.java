/*
 * updateGroup calls one of these once; success receives the JID that was configured.
 */
package com.gardelix.android.service;

/**
 * Answers GroupManager.updateGroup, off the UI thread.
 */
public interface GroupUpdateListener {
	void onUpdateSuccess(String groupJid);

	void onUpdateFailure();
}
