package com.gardelix.android.ui;

import com.gardelix.android.xmpp.RecommendationsIQ;
import com.gardelix.android.xmpp.TimedPacketListener;

import org.jivesoftware.smack.packet.Packet;

/**
 * Waits on the connection for the reply to a recommendations request and turns every outcome into
 * exactly one RecommendationsCallback call.
 */
final class RecommendationsResponseListener extends TimedPacketListener {
	private final RecommendationsCallback mCallback;

	RecommendationsResponseListener(UserRecommendationsActivity activity, long timeout, RecommendationsCallback callback) {
		super(activity.connection.getAdaptee(), timeout);
		mCallback = callback;
	}

	@Override
	protected void onPacket(Packet packet) {
		// An error reply counts as no answer.
		mCallback.onRecommendations(packet instanceof RecommendationsIQ && packet.getError() == null
				? ((RecommendationsIQ) packet).getItems() : null);
	}

	@Override
	protected void onTimeout() {
		// With no reply in time the callback also gets null, so a timeout and a refusal look the
		// same to it.
		mCallback.onRecommendations(null);
	}
}
