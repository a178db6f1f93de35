/*
 * Sends SMS text to one phone number through the platform SmsManager, recording each outgoing
 * message in the system SMS outbox first. sendMessage splits the body into parts, stores the
 * message to get its row URI, attaches that URI to each part's sent broadcast, and picks a service
 * center from the thread's latest message. The rest of the chat interface is kept minimal:
 * listeners, chat state and files are ignored, and the open flag and conversation ID are plain
 * fields.
 */
package com.gardelix.android.service;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import com.gardelix.android.database.Contact;
import com.gardelix.android.receiver.SmsReceivedReceiver;
import com.gardelix.android.utils.SmsUtils;

import java.util.ArrayList;

import org.jivesoftware.smackx.ChatState;

/**
 * A Chat implementation to handle the sending of SMS/MMS messages.
 */

public class SmsMmsChat implements IChat {

    public static final int CHAT_TYPE = 2;
    public static final String MESSAGING_PACKAGE_NAME = "com.android.mms";
    public static final String MESSAGING_RECEIVER_CLASS_NAME = "com.android.mms.transaction.SmsReceiver";
    public static final String MESSAGING_STATUS_CLASS_NAME = "com.android.mms.transaction.MessageStatusReceiver";
    public static final String MESSAGING_SENT_ACTION = "com.android.mms.transaction.MESSAGE_SENT";
    public static final String MESSAGING_STATUS_RECEIVED_ACTION = MESSAGING_STATUS_CLASS_NAME + ".MESSAGE_STATUS_RECEIVED";
    private static final String TAG          = SmsMmsChat.class.getSimpleName();
    public static final String REPLY_PATH_PRESENT = "reply_path_present";
    public static final String SERVICE_CENTER = "service_center";
    
    private static final int COLUMN_REPLY_PATH_PRESENT = 0;
    private static final int COLUMN_SERVICE_CENTER = 1;
    private static final String[] SERVICE_CENTER_PROJECTION = {REPLY_PATH_PRESENT, SERVICE_CENTER};
    
    private final ChatManager mChatManager;
    private final Context     mContext;
    private String            mPhone;
    private boolean           mIsOpen         = false;
    private long              mConversationId = 0L;

    public SmsMmsChat(String phone, ChatManager manager) {
        mPhone = phone;
        mChatManager = manager;
        mContext = mChatManager.getConnection().getContext();
    }

    @Override
    public String sendMessage(Message message) {
        SmsManager sms = SmsManager.getDefault();
        // divideMessage splits the body into parts that each fit one SMS; the number of parts sets
        // how many sent intents are built.
        ArrayList<String> texts = sms.divideMessage(message.getBody());

        int textSize = texts.size();
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(textSize);
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(textSize);
        // Store it in the system db.
        Uri uri = storeMessage(message);
        for (int i = 0; i < textSize; i++) {
            deliveryIntents.add(PendingIntent.getBroadcast(mContext, 0, new Intent("LPMS_DELIVERED"), 0));
            // Each sent intent targets SmsReceivedReceiver with the stored row URI as its data, so
            // the receiver can find the outbox message that part belongs to.
            sentIntents.add(PendingIntent.getBroadcast(mContext, 0, new Intent(MESSAGING_SENT_ACTION, uri, mContext, SmsReceivedReceiver.class), 0));
        }
        // The thread is parsed as a long here and in storeMessage; a non-numeric thread throws
        // NumberFormatException in storeMessage before any row is written or any part is sent. The
        // return value is always null.
        sms.sendMultipartTextMessage(mPhone, getOutgoingServiceCenter(Long.parseLong(message.getThread())), texts, sentIntents, null);
        return null;
    }

    @Override
    public Contact getParticipant() {
        return null;
    }

    @Override
    public void addMessageListener(MessageListener listener) {
    }

    @Override
    public void removeMessageListener(MessageListener listener) {
    }

    @Override
    public void setOpen(boolean open) {
        mIsOpen = open;
    }

    @Override
    public boolean isOpen() {
        return mIsOpen;
    }

    @Override
    public int getConversationId() {
        // The long ID is narrowed to int to fit the interface.
        return (int) mConversationId;
    }

    @Override
    public void setConversationId(long id) {
        mConversationId = id;
    }

    @Override
    public String getState() {
        // Always reports active; sendState ignores updates.
        return ChatState.active.toString();
    }

    @Override
    public void sendState(String state) {
    }

    @Override
    public int getType() {
        return CHAT_TYPE;
    }
    
    @Override
    public void sendFile(Uri uri) {        
    }

    private Uri storeMessage(Message msg) {
        //Save it ahead of time.
        ContentValues values = new ContentValues(7);
        // The row is marked read, stamped with the message time and tied to the message's thread.
        values.put("address", mPhone);
        values.put("date", msg.getTimestamp().getTime());
        values.put("read", 1);
        values.put("body", msg.getBody());
        values.put("thread_id", Long.parseLong(msg.getThread()));

        ContentResolver cr = mContext.getContentResolver();
        // The returned URI names the new outbox row; ContentResolver.insert can return null when
        // the provider rejects the row.
        return cr.insert(Uri.parse("content://sms/outbox"), values);
    }
    
    /**
     * Get the service center to use to send the SMS: the one of the thread's latest
     * message when its reply path is present, otherwise null.
     */
    private String getOutgoingServiceCenter(long threadId) {
    	Cursor cursor = null;
    	try {
    		// Rows of the thread come newest first, so the first row is the thread's latest
    		// message.
    		cursor = mContext.getContentResolver().query(SmsUtils.SMS_CONTENT_URI, SERVICE_CENTER_PROJECTION, "thread_id = " + threadId, null, "date DESC");
    		if (null == cursor) {
    			return null;
    		}

    		if (!cursor.moveToFirst()) {
    			return null;
    		}

    		// Only a reply_path_present of exactly 1 selects that message's service center. Any
    		// other value, no row, or no cursor gives null, and SmsManager then uses its default
    		// service center.
    		boolean replyPathPresent = (1 == cursor.getInt(COLUMN_REPLY_PATH_PRESENT));
    		return replyPathPresent ? cursor.getString(COLUMN_SERVICE_CENTER) : null;
    	} finally {
    		if (null != cursor) {
    			cursor.close();
    		}
    	}
    }
}
