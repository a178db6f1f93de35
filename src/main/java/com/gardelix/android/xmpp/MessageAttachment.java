/*
 * Describes a file attached to a message as an x element in its own namespace. The element carries
 * a reference, a name, a media type, a size and, for audio only, a duration. toXML writes it, and
 * the nested Provider reads one back from the element's attributes. Local file and status live
 * only in memory and are never written to XML.
 */
package com.gardelix.android.xmpp;

import android.text.TextUtils;

import com.gardelix.android.database.LiveProfileDBHelper;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class MessageAttachment implements PacketExtension {
	public static final String NAMESPACE = "liveprofile:x:attachment";
	public static final String ELEMENT_NAME = "x";

	/**
	 * Each code maps to a type attribute: image, video or audio. Any other value, TYPE_UNKNOWN
	 * included, is written as "unknown", and parsing turns any unrecognised string back into
	 * TYPE_UNKNOWN.
	 */
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_AUDIO = 3;

	private String mReferenceID = null;
	private String mName = null;
	private int mType = TYPE_UNKNOWN;
	private int mSize = 0;
	private int mDuration = 0;
	private String mLocalFile = null;
	private int mStatus = 0;

	public String getElementName() {
		return ELEMENT_NAME;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String getReferenceID() {
		return mReferenceID;
	}

	public void setReferenceID( String referenceID ) {
		this.mReferenceID = referenceID;
	}

	public String getName() {
		return mName;
	}

	public void setName( String name ) {
		this.mName = name;
	}

	public int getType() {
		return mType;
	}

	public void setType( int type ) {
		this.mType = type;
	}

	public int getSize() {
		return mSize;
	}

	public void setSize( int size ) {
		this.mSize = size;
	}

	public void setDuration( int duration ) {
		this.mDuration = duration;
	}

	public int getDuration() {
		return mDuration;
	}

	public void setLocalFile( String filename ) {
		mLocalFile = filename;
	}

	public String getLocalFile() {
		return mLocalFile;
	}

	public void setStatus( int status ) {
		mStatus = status;
	}

	public int getStatus() {
		return mStatus;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append( "<" ).append( ELEMENT_NAME ).append( " xmlns=\"" ).append( NAMESPACE ).append( "\"" );

		if ( mReferenceID != null ) {
			// The reference ID is appended as it stands, while the name goes through escapeForXML.
			buf.append( " ref='" ).append( mReferenceID ).append( "'" );
		}
		if ( mName != null ) {
			buf.append( " name='" ).append( StringUtils.escapeForXML( mName ) ).append( "'" );
		}
		// Duration is written only for audio. For example, type 3, size 2048 and duration 15 give
		// type='audio' size='2048' duration='15'; type 1 with the same values omits duration.
		boolean addDuration = false;
		buf.append( " type='" );
		switch ( mType ) {
		case TYPE_IMAGE: {
			buf.append( "image" );
			break;
		}
		case TYPE_VIDEO: {
			buf.append( "video" );
			break;
		}
		case TYPE_AUDIO: {
			addDuration = true;
			buf.append( "audio" );
			break;
		}
		default:
			buf.append( "unknown" );
			break;
		}
		buf.append( "'" );
		// Size is always written, as 0 when never set.
		buf.append( " size='" ).append( mSize ).append( "'" );
		if ( addDuration ) {
			buf.append( " duration='" ).append( mDuration ).append( "'" );
		}
		buf.append( "/>" );
		return buf.toString();
	}

	public static class Provider implements PacketExtensionProvider {

		public Provider() {
			super();
		}

		/**
		 * Reads only the attributes of the element the parser is on and never advances the parser.
		 */
		public PacketExtension parseExtension( XmlPullParser parser ) throws Exception {
			MessageAttachment messageAttachment = new MessageAttachment();
			messageAttachment.setReferenceID( parser.getAttributeValue( null, "ref" ) );
			messageAttachment.setName( parser.getAttributeValue( null, "name" ) );
			String attr = parser.getAttributeValue( null, "type" );
			// An absent, empty or unrecognised type leaves TYPE_UNKNOWN.
			if ( !TextUtils.isEmpty( attr ) ) {
				if ( attr.equals( "image" ) ) {
					messageAttachment.setType( TYPE_IMAGE );
				} else if ( attr.equals( "video" ) ) {
					messageAttachment.setType( TYPE_VIDEO );
				} else if ( attr.equals( "audio" ) ) {
					messageAttachment.setType( TYPE_AUDIO );
				}
			}
			attr = parser.getAttributeValue( null, "size" );
			if ( attr != null ) {
				// A non-numeric value is ignored and leaves 0; size='12kb' gives size 0. Duration
				// is read for every type, although toXML writes it back only for audio.
				try {
					messageAttachment.setSize( Integer.parseInt( attr ) );
				} catch ( NumberFormatException e ) {
					// SQUASH
				}
			}
			attr = parser.getAttributeValue( null, "duration" );
			if ( attr != null ) {
				try {
					messageAttachment.setDuration( Integer.parseInt( attr ) );
				} catch ( NumberFormatException e ) {
					// SQUASH
				}
			}
			// Attachments parsed from a stanza start pending; locally built ones start at 0, none.
			messageAttachment.setStatus( LiveProfileDBHelper.ATTACHMENT_STATUS_PENDING );
			return messageAttachment;
		}
	}
}
