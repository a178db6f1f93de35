/*
 * Sends another Smack packet wrapped in a transaction IQ child element, and as an IQ provider
 * skips incoming transaction elements, yielding a Transaction with no wrapped packet.
 */
package com.gardelix.android.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class Transaction extends IQ implements IQProvider {
	private Packet mPacket;
	
	public Transaction() {		
	}
	
	public Transaction(Packet p) {
		this.mPacket = p;
	}
	
	public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<transaction xmlns='liveprofile:transaction'>");
        // Needs a wrapped packet, so instances from the no-argument constructor or from parseIQ
        // cannot be serialized this way.
        buf.append(mPacket.toXML());
        for (PacketExtension ext : getExtensions()) {
            buf.append(ext.toXML());
        }
        buf.append("</transaction>");
        return buf.toString();
    }
	
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// The wrapped packet is not parsed; the parser is advanced to the transaction's end tag.
		int depth = parser.getDepth();
		// End tags of nested elements come at a greater depth, so only the transaction's own
		// closing tag stops the loop.
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
		}
		return new Transaction(null);
	}
	
	public Packet getPacket() {
		return mPacket;
	}

}
