/*
 * joinGroup calls one of these once, on its worker thread, after the join attempt ends.
 */
package com.gardelix.android.service;

/**
 * Answers GroupManager.joinGroup, off the UI thread.
 */
public interface GroupJoinCallback {
	void onJoinSuccess();

	void onJoinFailure();
}
