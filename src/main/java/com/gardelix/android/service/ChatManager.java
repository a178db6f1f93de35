package com.gardelix.android.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.database.Contact;
import com.gardelix.android.database.Conversation;
import com.gardelix.android.database.LiveProfileDBHelper;
import com.gardelix.android.utils.PinUtils;
import com.gardelix.android.xmpp.Transaction;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

/**
 * Manages {@link IChat} sessions.
 */
public class ChatManager {
  
  private static final String TAG = ChatManager.class.getSimpleName();
  
  private final LiveProfileService mService;
  private final LiveProfile mApp;
  private final LiveProfileDBHelper mDBHelper;

  /**
   * Keyed by bare address. Every access synchronizes on this map.
   */
  private final Map<String, IChat>                  mChats          = new HashMap<String, IChat>();

  /**
   * Copy-on-write lets listeners be added or removed while a notification loop is iterating.
   * Adding the same listener twice has no effect.
   */
  private final Set<ChatManagerListener>    mChatListeners = new CopyOnWriteArraySet<ChatManagerListener>();
  
  
  private final XmppConnectionAdapter      mConnection;

  /**
   * Creates a new chat manager.
   * @param connection the XMPP connection
   */
  public ChatManager(XmppConnectionAdapter connection) {
    this.mConnection = connection;
    // Attaches the packet listener on every authentication and removes it on disconnect, so a
    // reconnect never registers it twice.
    connection.addConnectivityListener(mConnectivityListener);
    mService = connection.getContext();
    mApp = (LiveProfile) mService.getApplication();
    mDBHelper = LiveProfileDBHelper.getInstance(mApp);
  }

  /**
   * XMPP connection listener.
   */
  private ConnectivityListener mConnectivityListener = new ConnectivityListener() {

    public void onDisconnected() {
      mConnection.getAdaptee().removePacketListener(mMessagePacketListener);
    }

    public void onAuthenticated() {
      mConnection.getAdaptee().addPacketListener(mMessagePacketListener, mMessageFilter);

      /*
       * Resend all pending messages and received delivery receipts that are
       * pending.
       */
      SQLiteDatabase db = mDBHelper.getWritableDatabase();
      // Columns are read by index below: 0 recipient, 1 packet ID, 2 type, 3 body, 4 status.
      String query = "SELECT conversation.recipient_address, message.packet_id, "
                   + "message.type, message.body, message.status, message.timestamp "
                   + "FROM message "
                   + "INNER JOIN conversation "
                   + "ON conversation._id=message.conversation_id "
                   + "WHERE (message.status=0 AND message.type=1) "
                   + "|| (message.receipt < message.status AND message.type=2)";
      
      Cursor c = db.rawQuery(query, null);
      if (c != null) {
        if (c.moveToFirst()) {
          do {
            // Type 1 rows are resent with their stored packet ID, so the status update after a
            // successful send matches the stored row. Other rows resend an event packet whose last
            // argument is true when status is 3.
            if (c.getInt(2) == 1) {
              org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
              message.setTo(PinUtils.createJidFromPin(c.getString(0)));
              message.setPacketID(c.getString(1));
              message.setBody(c.getString(3));
              message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
              TransactionAsyncTask transaction = new MessageTransactionAsyncTask(mConnection);
              transaction.execute(new Transaction(message));
            } else {
              LpmsChat.sendEventPacket(mConnection, c.getString(1),
                  PinUtils.createJidFromPin(c.getString(0)), true, c.getInt(4) == 3);
            }
          } while (c.moveToNext());
        }
        c.close();
      }
      
    }
  };

  /**
   * Message packet listener.
   */
  private PacketListener mMessagePacketListener = new PacketListener() {
    
    public void processPacket(Packet packet) {
      // The cast holds because mMessageFilter admits only Message packets.
      org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
      // Only a sender whose local part is a PIN has an LpmsChat; messages from any other address
      // (a group room, the server) are not chats of this listener.
      if (message.getType() != org.jivesoftware.smack.packet.Message.Type.error
          && PinUtils.isPin(StringUtils.parseName(message.getFrom()))) {
        // Creates a chat for the sender if none is cached.
        LpmsChat chat = (LpmsChat)getUserChat(message.getFrom());
        chat.deliver(message);
      }
    }
  };

  private PacketFilter mMessageFilter = new PacketFilter() {
    public boolean accept(Packet packet) {
      if (!(packet instanceof org.jivesoftware.smack.packet.Message)) {
        return false;
      }
      org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
      org.jivesoftware.smack.packet.Message.Type type = message.getType();
      // Groupchat and headline messages are excluded. Error messages pass the filter and are
      // dropped by the listener.
      return type != org.jivesoftware.smack.packet.Message.Type.groupchat
          && type != org.jivesoftware.smack.packet.Message.Type.headline;
    }
  };

  /*
   * MessageListener for incoming messages.
   */
  private MessageListener mMessageListener = new MessageListener() {

    public void processMessage(IChat chat, Message message) {
      
      // Nothing is notified for a chat the user has open or for a message without a body.
      if (chat.isOpen() || message.getBody() == null)
        return;
      
      if (chat instanceof LpmsChat) {
        synchronized (mChats) {
          String address = chat.getParticipant().getJid();
          // Puts the chat back in the map if it is missing, for example after destroyChat removed
          // it.
          if (!mChats.containsKey(address)) {
            mChats.put(address, chat);
            chat.addMessageListener(this);
          }
        }
      }

      mService.updateMessageNotifications(chat, message, true);

      for (ChatManagerListener listener : mChatListeners) {
        if (listener != null)
          listener.onChatMessage(chat, message);
      }
    }
  };

  /**
   * Adds a chat manager listener.
   * @param listener a chat manager listener
   */
  public void addChatListener(ChatManagerListener listener) {
    mChatListeners.add(listener);
  }

  /**
   * Removes a chat manager listener.
   * @param listener a chat manager listener
   */
  public void removeChatListener(ChatManagerListener listener) {
    mChatListeners.remove(listener);
  }
  
  /**
   * Deletes the chat session and removes all messages from the database.
   * @param chat the chat
   */
  public void destroyChat(IChat chat) {
    // A null chat is ignored.
    if (chat == null) return;

    Conversation conv;
    // LPMS chats are looked up by conversation ID, all others by thread ID.
    if (chat.getType() == LpmsChat.CHAT_TYPE) {
      conv = Conversation.getFromConversationId(chat.getConversationId());
    } else {
      conv = Conversation.getFromThreadId(chat.getConversationId());
    }
    
    if (conv == null) {
      Log.w(TAG, "Conversation with ID "+ chat.getConversationId() + " was null.");
      return;
    }
    
    conv.destroy();
    
    synchronized (mChats) {
      /*
       * If the chat has a single recipient we want to remove it from the chats map.
       */
      Contact[] recipients = conv.getRecipients();
      // Only single-recipient conversations with a known contact are evicted. LPMS uses the
      // bare JID as the key, other types use the phone number.
      if (recipients != null) {
        if (recipients.length == 1 && recipients[0] != null) {
          String key;
          if (conv.getType() == Conversation.TYPE_LPMS) {
            key = StringUtils.parseBareAddress(recipients[0].getJid());
          } else {
            key = recipients[0].getPhone();
          }
          mChats.remove(key);
        }
      }
      
      updateNotifications();
    }

    /*
     * Notify all chat listeners.
     */
    for (ChatManagerListener listener : mChatListeners) {
      if (listener != null)
        listener.chatDestroyed();
    }
  }
  
  /**
   * Clears chat history with the given chat. All messages for the chat
   * are removed from the database.
   * @param chat the chat
   */
  public void clearChatHistory(IChat chat) {
    if (chat != null) {
      synchronized (mChats) {
        updateNotifications();
        
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // Deletes only the messages. The conversation row and the cached chat remain.
        db.execSQL("DELETE FROM message WHERE conversation_id=?", new Object[] { Long.valueOf(chat.getConversationId()) });
      }
    }
  }
  
  /**
   * Updates the message notifications in the status bar.
   */
  public void updateNotifications() {
    mService.updateMessageNotifications(null, null, false);
  }
  
  /**
   * Returns the chat session for the given contact. If a chat session
   * does not already exist a new chat is created and returned.
   * @param contact user PIN or phone number
   * @return the chat session (LpmsChat or SmsMmsChat)
   */
  public IChat getUserChat(String contact) {
    // Lookup, creation and insertion happen under one lock, so concurrent calls for the same
    // address share one instance.
    synchronized (mChats) {
      IChat chat;
      String key = StringUtils.parseBareAddress(contact);
      if (mChats.containsKey(key)) {
        chat = mChats.get(key);
      } else {
        // A PIN in the local part of the address gives an LpmsChat; anything else gives an
        // SmsMmsChat.
        if (PinUtils.isPin(StringUtils.parseName(contact))) {
          chat = new LpmsChat(contact, this);
        } else {
          chat = new SmsMmsChat(contact, this);
        }
        chat.addMessageListener(mMessageListener);
        mChats.put(key, chat);
      }
      return chat;
    }
  }

  /**
   * Returns the XMPP connection.
   * @return the XMPP connection
   */
  public XmppConnectionAdapter getConnection() {
    return mConnection;
  }
  
  /**
   * Sends a message.
   * @param message
   */
  public void sendMessage(Message message) {
    org.jivesoftware.smack.packet.Message msg = message.toSmackMessage();
    
    // When not authenticated nothing is sent, but listeners are still notified.
    if (mConnection.isAuthenticated()) {
      
      if (mApp.allowSendingChatState()) {
        msg.addExtension(new ChatStateExtension(ChatState.active));
      }
      
      TransactionAsyncTask transaction = new MessageTransactionAsyncTask(mConnection);
      transaction.execute(new Transaction(msg));
    }

    /*
     * Notify all chat listeners.
     */
    for (ChatManagerListener listener : mChatListeners) {
      if (listener != null)
        listener.onSendMessage();
    }
  }
  
  /**
   * Notifies chat listeners that a conversation has been updated.
   */
  public void onConversationUpdated() {
    /*
     * Notify all chat listeners.
     */
    for (ChatManagerListener listener : mChatListeners) {
      if (listener != null)
        listener.onConversationUpdated();
    }
  }
  
  /**
   * Asynchronous task intended to handle messages.
   */
  private class MessageTransactionAsyncTask extends TransactionAsyncTask {
    
    public MessageTransactionAsyncTask(XmppConnectionAdapter connection) {
      super(connection);
    }
    
    @Override
    protected void onPostExecute(boolean result) {
      Transaction transaction = getTransaction();
      org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message)transaction.getPacket();
      
      if (result) {
        // Setting status 1 keeps the message out of the status=0 resend query run on the next
        // authentication.
        mDBHelper.setMessageStatus(0L, message.getPacketID(), 1);
        
        LpmsChat chat = (LpmsChat)getUserChat(message.getTo());
        chat.onMessageSent(message.getPacketID());
      }
    }
  }
}
