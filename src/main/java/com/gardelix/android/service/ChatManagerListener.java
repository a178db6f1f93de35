package com.gardelix.android.service;

/**
 * Base class with empty callbacks that subclasses override as needed. ChatManager skips null
 * entries.
 */
public class ChatManagerListener {
    public void chatCreated() {
    }

    public void chatDestroyed() {
    }

    /**
     * Notifies view of incoming or outgoing chat message received
     */
    public void onChatMessage(IChat chat, Message message) {
    }

    /**
     * Notifies registered listeners that a message was sent
     */
    public void onSendMessage() {
    }

    /**
     * Notifies registered listeners that a conversation has been updated
     */
    public void onConversationUpdated() {
    }
}
