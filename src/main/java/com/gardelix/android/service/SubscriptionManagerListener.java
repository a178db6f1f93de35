/*
 * Callbacks for when a subscription request arrives, is accepted or is declined, each given the
 * jid.
 */
package com.gardelix.android.service;

public interface SubscriptionManagerListener
{
	public void onSubscriptionRequest(String jid);
	
	public void onSubscriptionRequestAccepted(String jid);
	
	public void onSubscriptionRequestDeclined(String jid);
}
