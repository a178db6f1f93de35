/*
 * Carries a chat message between chats, stores and listeners. The addressee and type are fixed at
 * construction, and the other fields are set as the message moves through the code. toSmackMessage
 * turns it into an XMPP chat stanza that holds only the address, packet ID and body. The timestamp
 * is taken when the object is created.
 */
package com.gardelix.android.service;

import java.util.Date;

import org.jivesoftware.smack.packet.Packet;

/**
 * A chat message as chats and their listeners pass it around. The thread holds the local
 * conversation id (LPMS) or the SMS thread id; it never goes on the wire.
 */
public class Message {

    private final String mTo;
    private final int mType;
    private String mFrom;
    private String mBody;
    private String mThread;
    private String mPacketID;
    /**
     * Stays 0 until a chat sets it; LpmsChat stores it as the row's status.
     */
    private int mStatus = 0;
    private Date mTimestamp = new Date();

    public Message(String to, int type) {
        mTo = to;
        mType = type;
    }

    public String getTo() { return mTo; }
    public int getType() { return mType; }
    public void setFrom(String from) { mFrom = from; }
    public String getFrom() { return mFrom; }
    public void setBody(String body) { mBody = body; }
    public String getBody() { return mBody; }
    public void setThread(String thread) { mThread = thread; }
    public String getThread() { return mThread; }
    public void setPacketID(String packetID) { mPacketID = packetID; }
    public String getPacketID() { return mPacketID; }
    public void setStatus(int status) { mStatus = status; }
    public int getStatus() { return mStatus; }
    public Date getTimestamp() { return mTimestamp; }

    /**
     * The Smack message carries the same packet ID, so the stored row can be marked once the
     * server confirms it; a message without one gets one here and keeps it.
     */
    public org.jivesoftware.smack.packet.Message toSmackMessage() {
        org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(mTo,
                org.jivesoftware.smack.packet.Message.Type.chat);
        if (mPacketID == null) {
            // LpmsChat.sendMessage sets an ID first, so for its messages the existing ID is kept.
            mPacketID = Packet.nextID();
        }
        msg.setPacketID(mPacketID);
        // Only the body goes into the stanza; from, thread, status and timestamp stay local.
        msg.setBody(mBody);
        return msg;
    }
}
