/*
 * Message extension that carries a single packet ID in an x element of its own namespace. toXML
 * writes the ID as an id child, and Provider reads it back.
 */
package com.gardelix.android.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class MessageTransaction implements PacketExtension {
	public static final String NAMESPACE = "liveprofile:x:transaction";
	public static final String ELEMENT_NAME = "x";

	private String packetID = null;

	public String getElementName() {
		return ELEMENT_NAME;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String getPacketID() {
		return packetID;
	}

	public void setPacketID( String id ) {
		this.packetID = id;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append( "<" ).append( ELEMENT_NAME ).append( " xmlns=\"" ).append( NAMESPACE );
		// With no ID the element is self-closing. With ID abc the output is <x
		// xmlns="liveprofile:x:transaction"><id>abc</id></x>, and the ID is not escaped.
		if ( packetID == null ) {
			buf.append( "\"/>" );
		} else {
			buf.append( "\">" );
			buf.append( "<id>" ).append( packetID ).append( "</id>" );
			buf.append( "</" ).append( ELEMENT_NAME ).append( ">" );
		}
		return buf.toString();
	}

	public static class Provider implements PacketExtensionProvider {

		public Provider() {
			super();
		}

		/**
		 * Reads until the first closing tag named x. If there are several id children, the last
		 * one wins; if there are none, the ID stays null.
		 */
		public PacketExtension parseExtension( XmlPullParser parser ) throws Exception {
			MessageTransaction messageTransaction = new MessageTransaction();
			boolean done = false;
			while ( !done ) {
				int eventType = parser.next();
				if ( eventType == XmlPullParser.START_TAG ) {
					if ( parser.getName().equals( "id" ) ) {
						messageTransaction.setPacketID( parser.nextText() );
					}
				} else if ( eventType == XmlPullParser.END_TAG ) {
					if ( parser.getName().equals( "x" ) ) {
						done = true;
					}
				}
			}
			return messageTransaction;
		}
	}
}
