/*
 * Serves as both the find-contacts request and the parser for its reply. A caller fills in search
 * fields and calls load, which sends this IQ as a GET and waits for the reply with the same packet
 * ID. The reply arrives as a separate FindContacts that parseIQ built from item elements, and its
 * contacts are copied into this instance's list. getChildElementXML sends only the search fields
 * that are non-empty.
 */
package com.gardelix.android.xmpp;

import android.text.TextUtils;
import android.util.Log;

import com.gardelix.android.database.Contact;
import com.gardelix.android.utils.XMLUtils;

import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class FindContacts extends IQ implements IQProvider {
	/**
	 * Filled through addItem on reply instances and cleared and refilled by load; getItems hands
	 * out this same list, not a copy.
	 */
	protected List<Contact> mItems = new LinkedList<Contact>();
	private String mPin;
	private String mPhone;
	private String mEmail;
	private String mFacebook;
	private String mTwitter;

	public FindContacts() {
	}

	public FindContacts( String pin, String phone, String email, String facebook, String twitter ) {
		this.mPin = pin;
		this.mPhone = phone;
		this.mEmail = email;
		this.mFacebook = facebook;
		this.mTwitter = twitter;
	}

	public void setPin( String pin ) {
		this.mPin = pin;
	}

	public void setPhone( String phone ) {
		this.mPhone = phone;
	}

	public void setEmail( String email ) {
		this.mEmail = email;
	}

	public void setFacebook( String facebook ) {
		this.mFacebook = facebook;
	}

	public void setTwitter( String twitter ) {
		this.mTwitter = twitter;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append( "<query xmlns='liveprofile:find-contacts'>" );
		if ( !TextUtils.isEmpty( mPin ) ) {
			buf.append( "<pin>" ).append( StringUtils.escapeForXML( mPin ) ).append( "</pin>" );
		}
		if ( !TextUtils.isEmpty( mPhone ) ) {
			buf.append( "<phone>" ).append( StringUtils.escapeForXML( mPhone ) ).append( "</phone>" );
		}
		if ( !TextUtils.isEmpty( mEmail ) ) {
			buf.append( "<email>" ).append( StringUtils.escapeForXML( mEmail ) ).append( "</email>" );
		}
		if ( !TextUtils.isEmpty( mFacebook ) ) {
			buf.append( "<facebook>" ).append( StringUtils.escapeForXML( mFacebook ) ).append( "</facebook>" );
		}
		if ( !TextUtils.isEmpty( mTwitter ) ) {
			buf.append( "<twitter>" ).append( StringUtils.escapeForXML( mTwitter ) ).append( "</twitter>" );
		}
		buf.append( "</query>" );
		return buf.toString();
	}

	/**
	 * Parses a find-contacts result query into a new instance holding the
	 * contacts found.
	 * 
	 * @param parser
	 *            The XML parser, positioned inside the query element.
	 * @return The parsed result.
	 * @throws Exception
	 */
	public IQ parseIQ( XmlPullParser parser ) throws Exception {
		// The returned result is a new instance, not this one. Only item start tags are used, and
		// other tags are skipped until the closing query tag ends the loop.
		FindContacts fc = new FindContacts();
		boolean done = false;
		while ( !done ) {
			int eventType = parser.next();
			if ( eventType == XmlPullParser.START_TAG ) {
				if ( parser.getName().equals( "item" ) ) {
					String jid = parser.getAttributeValue( null, "jid" );
					// The name is unescaped with XMLUtils, while jid and photo are used as they
					// stand; the jid is cut to its node part by parseName before it is passed to
					// Contact.get.
					String name = XMLUtils.unescape( parser.getAttributeValue( null, "name" ) );
					String photo = parser.getAttributeValue( null, "photo" );
					Contact item = Contact.get( StringUtils.parseName( jid ), false );
					item.setNickname( name );
					item.setPhoto( photo );
					fc.addItem( item );
				}
			} else if ( eventType == XmlPullParser.END_TAG ) {
				if ( parser.getName().equals( "query" ) ) {
					done = true;
				}
			}
		}
		return fc;
	}

	public void addItem( Contact item ) {
		mItems.add( item );
	}

	public int getItemCount() {
		return mItems.size();
	}

	public List<Contact> getItems() {
		return mItems;
	}

	public void load( Connection connection ) throws XMPPException {

		// Passing false lets anonymous connections through; only a null or unauthenticated
		// connection is refused.
		checkAuthenticated( connection, false );

		Log.e( "FindContacts", "Compression: " + (connection.isUsingCompression() ? "yes" : "no") );

		// Look for results.
		setType( Type.GET );
		// The reply is matched by this packet's ID, so the filter must come from the same instance
		// that is sent.
		PacketFilter filter = new PacketIDFilter( this.getPacketID() );
		// Register our new collector.
		PacketCollector collector = connection.createPacketCollector( filter );
		// Now wait for results.

		Log.e( "FindContacts", "Sending packet..." );
		connection.sendPacket( this );
		Log.e( "FindContacts", "Packet sent..." );

		FindContacts result;
		try {
			// A null result means the reply timeout passed and is reported as request_timeout. A
			// reply parsed into another type throws ClassCastException, reported as "No contacts
			// found.". The collector is cancelled in finally on every path.
			result = (FindContacts) collector.nextResult( SmackConfiguration.getPacketReplyTimeout() );
			if ( result == null ) {
				String errorMessage = "Timeout getting find contacts information";
				throw new XMPPException( errorMessage, new XMPPError( XMPPError.Condition.request_timeout, errorMessage ) );
			}
			if ( result.getError() != null ) {
				throw new XMPPException( result.getError() );
			}
		} catch ( ClassCastException e ) {
			throw new XMPPException( "No contacts found.", e );
		} finally {
			collector.cancel();
		}
		// Reached only with a non-null FindContacts that has no error, so the old items are
		// dropped only once a good reply exists.
		mItems.clear();
		mItems.addAll( result.getItems() );
	}

	/**
	 * Failures here surface as IllegalArgumentException rather than XMPPException, so callers
	 * catching only XMPPException won't see them.
	 */
	private void checkAuthenticated( Connection connection, boolean checkForAnonymous ) {
		if ( connection == null ) {
			throw new IllegalArgumentException( "No connection was provided" );
		}
		if ( !connection.isAuthenticated() ) {
			throw new IllegalArgumentException( "Connection is not authenticated" );
		}
		if ( checkForAnonymous && connection.isAnonymous() ) {
			throw new IllegalArgumentException( "Connection cannot be anonymous" );
		}
	}
}
