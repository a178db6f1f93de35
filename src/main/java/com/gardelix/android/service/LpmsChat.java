/*
 * Holds one chat with a single contact. Incoming stanzas are sorted into stored messages, receipts
 * and chat states. Outgoing messages are stored before being handed to the ChatManager, and
 * opening the chat turns unread incoming rows into displayed ones. The conversation id is cached
 * in mConversationId: storing a message sets it, as do setConversationId and a lookup by PIN.
 * Every change to rows ends in conversationChanged, which refreshes the cached Conversation and
 * the manager's listeners. Listeners live in a copy-on-write set, so they can be added or removed
 * while a delivery loops over them.
 */
package com.gardelix.android.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.database.Contact;
import com.gardelix.android.database.Conversation;
import com.gardelix.android.database.LiveProfileDBHelper;
import com.gardelix.android.utils.LiveProfileUtils;
import com.gardelix.android.xmpp.MessageAttachment;
import com.gardelix.android.xmpp.MessageEventTransactionAsyncTask;
import com.gardelix.android.xmpp.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.MessageEvent;

/**
 * A chat with one LiveProfile user. Messages are stored in the local message table (type 1 out,
 * type 2 in) and receipts travel as jabber:x:event messages.
 */
public class LpmsChat implements IChat {

    public static final int CHAT_TYPE = 1;
    private static final String TAG = LpmsChat.class.getSimpleName();
    private static final String CHATSTATES_NAMESPACE = "http://jabber.org/protocol/chatstates";

    private final ChatManager mChatManager;
    private final LiveProfileDBHelper mDBHelper;
    private final String mJid;
    private final String mPin;
    private final Set<MessageListener> mListeners = new CopyOnWriteArraySet<MessageListener>();
    /**
     * Starts as active; afterwards it holds the element name of the last chat state received, e.g.
     * "composing".
     */
    private String mState = ChatState.active.name();
    private boolean mIsOpen = false;
    /**
     * 0 means the id is not known yet, and getConversationId then looks it up.
     */
    private long mConversationId = 0L;

    public LpmsChat(String jid, ChatManager manager) {
        // Both are lower-cased so that one contact maps to one conversation whatever the case of
        // its address; "Abc@Host/res" gives the jid "abc@host" and the pin "abc".
        mJid = StringUtils.parseBareAddress(jid).toLowerCase();
        mPin = StringUtils.parseName(jid).toLowerCase();
        mChatManager = manager;
        mDBHelper = LiveProfileDBHelper.getInstance(LiveProfile.getApplication());
    }

    /**
     * Sends a delivered and/or displayed event for the message with the given packet ID. The
     * receipt column of that message is raised once the server confirms the transaction.
     */
    public static void sendEventPacket(XmppConnectionAdapter connection, String packetID, String to,
            boolean delivered, boolean displayed) {
        org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(to);
        MessageEvent event = new MessageEvent();
        event.setDelivered(delivered);
        event.setDisplayed(displayed);
        // This is the ID of the message being acknowledged, not of the event stanza itself.
        event.setPacketID(packetID);
        msg.addExtension(event);
        // Sending happens in MessageEventTransactionAsyncTask, so this method returns before the
        // event goes out.
        new MessageEventTransactionAsyncTask(connection).execute(new Transaction(msg));
    }

    /**
     * Handles an incoming message: a body or attachment is stored and acknowledged, an event
     * raises the status of one of our messages, a chat state is kept and passed on.
     */
    public void deliver(org.jivesoftware.smack.packet.Message m) {
        MessageAttachment attachment = (MessageAttachment) m.getExtension(MessageAttachment.ELEMENT_NAME,
                MessageAttachment.NAMESPACE);
        if (m.getBody() != null || attachment != null) {
            // The open flag is read once, so the stored status, the unread increment and the
            // displayed receipt all agree even if setOpen runs meanwhile.
            boolean open = mIsOpen;
            // Status 3 is the value a displayed event sets and 2 the value a delivered event sets,
            // so a message arriving in an open chat is stored as already displayed.
            int status = open ? 3 : 2;
            // Creating the conversation here also updates mConversationId, so later receipts find
            // it.
            long conversationId = mDBHelper.createConversationIfNeeded(mPin);
            mConversationId = conversationId;
            ContentValues values = new ContentValues();
            values.put("conversation_id", conversationId);
            values.put("packet_id", m.getPacketID());
            values.put("type", 2);
            values.put("body", m.getBody());
            values.put("status", status);
            values.put("receipt", 0);
            // Incoming rows are stamped with the local receive time, not the sender's time.
            values.put("timestamp", System.currentTimeMillis());
            // A packet ID already stored (a resent message) is not stored again, only acknowledged.
            if (insertMessage(conversationId, values, attachment, !open)) {
                Message msg = new Message(m.getTo(), 1);
                msg.setFrom(m.getFrom());
                msg.setBody(m.getBody());
                msg.setPacketID(m.getPacketID());
                // The listener copy carries the conversation id as its thread.
                msg.setThread(Long.toString(conversationId));
                msg.setStatus(status);
                for (MessageListener listener : mListeners) {
                    listener.processMessage(this, msg);
                }
            }
            // The message is acknowledged even when the insert was skipped, so a resent message
            // gets its receipt again; displayed is set only if the chat is open.
            sendEventPacket(mChatManager.getConnection(), m.getPacketID(), mJid, true, open);
        }

        MessageEvent event = (MessageEvent) m.getExtension("x", "jabber:x:event");
        // An event that carries neither flag, or has no ID for the message it acknowledges, is
        // ignored.
        if (event != null && event.getPacketID() != null && (event.isDelivered() || event.isDisplayed())) {
            String id = event.getPacketID();
            // Status becomes 3 for displayed and 2 for delivered, in the conversation given by
            // getConversationId.
            mDBHelper.setMessageStatus(getConversationId(), id, event.isDisplayed() ? 3 : 2);
            conversationChanged(getConversationId());
            for (MessageListener listener : mListeners) {
                // A stanza that carries both flags is reported only as displayed.
                if (event.isDisplayed()) {
                    listener.onMessageDisplayed(id);
                } else {
                    listener.onMessageDelivered(id);
                }
            }
        }

        // Looked up by namespace alone, because every chat state has its own element name.
        PacketExtension state = m.getExtension(CHATSTATES_NAMESPACE);
        if (state != null) {
            // The element name is the state itself, e.g. "composing" or "paused".
            mState = state.getElementName();
            for (MessageListener listener : mListeners) {
                listener.onStateChanged(mState);
            }
        }
    }

    public void onMessageSent(String packetID) {
        // The row itself is not changed here; only the conversation and the listeners are
        // refreshed.
        conversationChanged(getConversationId());
        for (MessageListener listener : mListeners) {
            listener.onMessageSent(packetID);
        }
    }

    /**
     * Stores an outgoing message, with its attachment if there is one, at the message's status.
     */
    public void storeMessage(Message message, MessageAttachment attachment) {
        // Like deliver, this creates the conversation if needed and caches its id.
        long conversationId = mDBHelper.createConversationIfNeeded(mPin);
        mConversationId = conversationId;
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversationId);
        values.put("packet_id", message.getPacketID());
        values.put("type", 1);
        values.put("body", message.getBody());
        values.put("status", message.getStatus());
        values.put("receipt", 0);
        // Outgoing rows keep the timestamp the Message took when it was created.
        values.put("timestamp", message.getTimestamp().getTime());
        // unread is false, so sending never raises the unread count; the return value is ignored,
        // so a duplicate packet ID is dropped without notice.
        insertMessage(conversationId, values, attachment, false);
    }

    public void updateAttachmentStatus(String packetID, int status) {
        mDBHelper.setAttachmentStatus(packetID, status);
        // Listeners learn of the change through onMessageSent, the same callback a finished send
        // uses.
        for (MessageListener listener : mListeners) {
            listener.onMessageSent(packetID);
        }
    }

    @Override
    public String sendMessage(Message message) {
        // The ID is fixed before storing, so the stored row and the sent stanza share it.
        if (message.getPacketID() == null) {
            message.setPacketID(LiveProfileUtils.randomBase64UUID());
        }
        // Stored before sending, so the row already exists when a receipt for it arrives.
        storeMessage(message, null);
        mChatManager.sendMessage(message);
        return message.getPacketID();
    }

    @Override
    public void sendFile(Uri uri) {
    }

    @Override
    public void sendState(String state) {
        XmppConnectionAdapter connection = mChatManager.getConnection();
        // Nothing is sent while the connection is not authenticated or when the application does
        // not allow chat states.
        if (connection.isAuthenticated() && LiveProfile.getApplication().allowSendingChatState()) {
            org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(mJid,
                    org.jivesoftware.smack.packet.Message.Type.chat);
            // state must be the exact name of a ChatState constant, e.g. "composing"; valueOf
            // throws for anything else, and it is called before the try.
            msg.addExtension(new ChatStateExtension(ChatState.valueOf(state)));
            try {
                connection.sendPacket(msg);
            } catch (Exception e) {
                Log.w(TAG, "Unable to send chat state.", e);
            }
        }
    }

    @Override
    public void addMessageListener(MessageListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeMessageListener(MessageListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public String getState() {
        return mState;
    }

    @Override
    public Contact getParticipant() {
        // The participant is looked up by PIN on every call.
        return Contact.get(mPin, true);
    }

    /**
     * Opening the chat marks its received messages as displayed, tells their senders and clears
     * the conversation's unread count.
     */
    @Override
    public void setOpen(boolean open) {
        // The flag is set first, so a message delivered during the updates below is already stored
        // as displayed.
        mIsOpen = open;
        if (open) {
            String[] args = new String[] { Long.toString(getConversationId()) };
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            List<String> ids = new ArrayList<String>();
            // The IDs are read before the update, because afterwards the same condition would
            // match no rows.
            Cursor c = db.query("message", new String[] { "packet_id" }, "conversation_id=? AND type=2 AND status<3", args,
                    null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    ids.add(c.getString(0));
                }
                c.close();
            }
            ContentValues values = new ContentValues(1);
            values.put("status", 3);
            // Uses the same condition as the query above, so the rows whose IDs were read are the
            // ones marked displayed.
            db.update("message", values, "conversation_id=? AND type=2 AND status<3", args);
            values = new ContentValues(1);
            values.put("unread_count", 0);
            db.update("conversation", values, "_id=?", args);
            // One displayed event per message, sent after the rows have been updated.
            for (String id : ids) {
                sendEventPacket(mChatManager.getConnection(), id, mJid, true, true);
            }
            conversationChanged(getConversationId());
        }
    }

    @Override
    public boolean isOpen() {
        return mIsOpen;
    }

    @Override
    public void setConversationId(long id) {
        mConversationId = id;
    }

    /**
     * Without a set id, the conversation is looked up by the participant's PIN; 0 if there is none.
     */
    @Override
    public int getConversationId() {
        // Looked up only while the id is still 0; if no row matches, it stays 0 and the next call
        // queries again.
        if (mConversationId == 0L) {
            Cursor c = mDBHelper.getWritableDatabase().query("conversation", new String[] { "_id" }, "recipient_address=?",
                    new String[] { mPin }, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    mConversationId = c.getLong(0);
                }
                c.close();
            }
        }
        // Narrowed to int for the interface's return type; an id above Integer.MAX_VALUE would
        // wrap.
        return (int) mConversationId;
    }

    @Override
    public int getType() {
        return CHAT_TYPE;
    }

    /**
     * Inserts the message row and makes it the conversation's last message. Returns false if the
     * row was not written, e.g. for a packet ID already stored.
     */
    private boolean insertMessage(long conversationId, ContentValues values, MessageAttachment attachment, boolean unread) {
        // Attachment columns are added to the same values, so a row without an attachment leaves
        // those columns at their defaults.
        if (attachment != null) {
            values.put("attachment_ref", attachment.getReferenceID());
            values.put("attachment_name", attachment.getName());
            values.put("attachment_type", attachment.getType());
            values.put("attachment_status", attachment.getStatus());
            values.put("attachment_local_file", attachment.getLocalFile());
            values.put("attachment_filesize", attachment.getSize());
            values.put("attachment_duration", attachment.getDuration());
        }
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        long rowId = db.insert("message", null, values);
        // SQLiteDatabase.insert reports a rejected row, such as one with a duplicate packet ID, by
        // returning -1 instead of throwing.
        if (rowId == -1) {
            return false;
        }
        // IFNULL treats a missing count as 0, so with unread set a NULL count becomes 1 and a
        // count of 4 becomes 5.
        db.execSQL("UPDATE conversation SET last_message_id=?, timestamp=?, unread_count=IFNULL(unread_count, 0)+? WHERE _id=?",
                new Object[] { rowId, values.getAsLong("timestamp"), unread ? 1 : 0, conversationId });
        conversationChanged(conversationId);
        return true;
    }

    /**
     * Refreshes the cached conversation and tells the chat manager's listeners.
     */
    private void conversationChanged(long conversationId) {
        // getFromConversationId can return null; then only the manager's listeners are told.
        Conversation conversation = Conversation.getFromConversationId(conversationId);
        if (conversation != null) {
            conversation.reload();
        }
        mChatManager.onConversationUpdated();
    }
}
