package com.gardelix.android.service;

import android.net.Uri;

import com.gardelix.android.database.Contact;

/**
 * Interface representing a chat session.
 */
public interface IChat {

  /**
   * Returns the chat session type.
   *
   * @return the chat session type
   */
  int getType();

  /**
   * Sends a chat message.
   * @param message
   * @return The packet ID of the sent message.
   */
  String sendMessage(Message message);
  
  /**
   * Sends a file.
   * @param uri URI of the file.
   */
  void sendFile(Uri uri);

  /**
   * Sends a chat state.
   *
   * @param state the chat state
   */
  void sendState(String state);
  
  /**
   * Adds a message listener to the chat session.
   * @param listener the listener implementation
   */
  void addMessageListener(MessageListener listener);

  /**
   * Removes a message listener from the chat session.
   * @param listener the listener implementation
   */
  void removeMessageListener(MessageListener listener);
  
  /**
   * Returns the current user chat state.
   */
  public String getState();

  /**
   * Returns the chat participant.
   * @return the chat participant
   */
  public Contact getParticipant();
  
  /**
   * Sets the chat as opened.
   */
  public void setOpen(boolean open);
  
  /**
   * Returns true if this chat session is open.
   * @return true for open and false for closed
   */
  public boolean isOpen();
  
  /**
   * Sets the conversation ID in the database.
   * @param id
   */
  public void setConversationId(long id);
  
  /**
   * Returns the ID of the conversation in the conversations table.
   * @return the ID of the conversation in the conversations table
   */
  public int getConversationId();
  
}
