/*
 * No-op base for the callbacks of one chat session: incoming messages, progress reports for a sent
 * message keyed by its packet ID, and the peer's chat state as a string.
 */
package com.gardelix.android.service;

/**
 * Listener for the events of one chat session. The methods do nothing, so a listener overrides
 * only the ones it needs.
 */
public class MessageListener {

  /**
   * Called when a message arrives in the chat.
   */
  public void processMessage(IChat chat, Message msg) { }

  /**
   * Called when the server has accepted the message with this packet ID.
   */
  public void onMessageSent(String packetID) { }

  /**
   * Like onMessageSent, identified by the packet ID string.
   */
  public void onMessageDelivered(String packetID) { }

  public void onMessageDisplayed(String packetID) { }

  /**
   * @param state the name of the peer's {@link org.jivesoftware.smackx.ChatState}
   */
  public void onStateChanged(String state) { }
}
