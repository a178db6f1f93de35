/*
 * Profile IQ in the liveprofile:profile namespace, used both to save and to load a profile. Field
 * values are kept by integer key in one map, and per-field visibility flags in another. save sends
 * this object as a SET from the user's JID and throws on timeout or an error reply. load sends a
 * GET for the user's own profile or a given JID, then replaces both maps with copies taken from
 * the Profile that Provider parses from the reply. getChildElementXML builds the body from
 * whichever fields are present.
 */
package com.gardelix.android.xmpp;

import com.gardelix.android.service.XmppConnectionAdapter;
import com.gardelix.android.utils.XMLUtils;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class Profile extends IQ {
	private static final String TAG = Profile.class.getSimpleName();

	/**
	 * These are keys for both maps. Email, photo and the token are read from replies but never
	 * sent, and FULLNAME is neither parsed nor sent here.
	 */
	public static final int EMAIL = 0;
	public static final int FULLNAME = 1;
	public static final int FIRSTNAME = 2;
	public static final int LASTNAME = 3;
	public static final int NICKNAME = 4;
	public static final int BIRTHDAY = 5;
	public static final int LOCATION = 6;
	public static final int PHOTO = 7;
	public static final int FRIENDS = 8;
	public static final int MOBILE = 9;
	public static final int TWITTER = 10;
	public static final int FACEBOOK = 11;
	public static final int INTERNALBETAAPI_TOKEN = 12;

	private Map<Integer, String> mFields = new HashMap<Integer, String>();
	private Map<Integer, Boolean> mPublic = new HashMap<Integer, Boolean>();

	/**
	 * An unset field, or one set to null, reads as "", so this cannot tell unset from empty.
	 */
	public String get( int field ) {
		String value = mFields.get( field );
		return value == null ? "" : value;
	}

	public void set( int field, String value ) {
		mFields.put( field, value );
	}

	public void setPublic( int field, boolean value ) {
		mPublic.put( field, value );

	}

	/**
	 * A field with no flag counts as public.
	 */
	public boolean isPublic( int field ) {
		Boolean result = mPublic.get( field );
		return result == null ? true : result.booleanValue();
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append( "<profile xmlns='liveprofile:profile'>" );
		// A field is sent whenever the map holds a non-null value, even ""; for example,
		// set(FIRSTNAME, "") sends <firstname val=''/>.
		String value = mFields.get( FIRSTNAME );
		if ( value != null ) {
			buf.append( "<firstname val='" ).append( XMLUtils.escape( value ) ).append( "'/>" );
		}
		value = mFields.get( LASTNAME );
		if ( value != null ) {
			buf.append( "<lastname val='" ).append( XMLUtils.escape( value ) ).append( "'/>" );
		}
		value = mFields.get( NICKNAME );
		if ( value != null ) {
			buf.append( "<nick val='" ).append( XMLUtils.escape( value ) ).append( "'/>" );
		}
		value = mFields.get( BIRTHDAY );
		if ( value != null ) {
			buf.append( "<bday val='" ).append( XMLUtils.escape( value ) ).append( "'/>" );
		}
		value = mFields.get( LOCATION );
		if ( value != null ) {
			buf.append( "<location val='" ).append( XMLUtils.escape( value ) ).append( "'/>" );
		}

		value = mFields.get( TWITTER );
		if ( value != null ) {
			buf.append( "<twitter val='" ).append( XMLUtils.escape( value ) ).append( "'/>" );
		}
		value = mFields.get( FACEBOOK );
		if ( value != null ) {
			buf.append( "<facebook val='" ).append( XMLUtils.escape( value ) ).append( "'/>" );
		}

		// Friends is sent only after a flag was set, and only as the flag, never with a value.
		if ( mPublic.containsKey( FRIENDS ) ) {
			if ( isPublic( FRIENDS ) ) {
				buf.append( "<friends p='1'/>" );
			} else {
				buf.append( "<friends p='0'/>" );
			}
		}
		value = mFields.get( MOBILE );
		// Mobile is sent when it has a value or a flag. With a value but no flag it goes out as
		// public through isPublic's default: set(MOBILE, "123") alone gives <mobile val='123'
		// p='1'/>.
		if ( value != null || mPublic.containsKey( MOBILE ) ) {
			buf.append( "<mobile" );
			if ( value != null ) {
				buf.append( " val='" ).append( XMLUtils.escape( value ) ).append( "'" );
			}
			if ( !isPublic( MOBILE ) ) {
				buf.append( " p='0'" );
			} else {
				buf.append( " p='1'" );
			}
			buf.append( "/>" );
		}
		// Extensions added to this IQ are written inside the profile element.
		for ( PacketExtension ext : this.getExtensions() ) {
			buf.append( ext.toXML() );
		}
		buf.append( "</profile>" );
		return buf.toString();
	}

	/**
	 * Requires a non-null, authenticated adapter. Any reply with this packet ID and no error
	 * counts as success, whatever its type.
	 */
	public void save( XmppConnectionAdapter connectionAdapter ) throws XMPPException {
		if ( connectionAdapter == null ) {
			throw new IllegalArgumentException( "No connection was provided" );
		}
		if ( !connectionAdapter.isAuthenticated() ) {
			throw new IllegalArgumentException( "Connection is not authenticated" );
		}
		setType( Type.SET );
		setFrom( connectionAdapter.getUser() );
		PacketFilter filter = new PacketIDFilter( getPacketID() );
		// Register our new collector.
		PacketCollector collector = connectionAdapter.createPacketCollector( filter );
		connectionAdapter.sendPacket( this );

		// Now wait for results.
		Packet response = collector.nextResult( SmackConfiguration.getPacketReplyTimeout() );
		// Stop queuing results
		collector.cancel();
		if ( response == null ) {
			throw new XMPPException( "No response from server on status set." );
		}
		if ( response.getError() != null ) {
			throw new XMPPException( response.getError() );
		}
	}

	public void load( XmppConnectionAdapter connection ) throws XMPPException {
		load( connection, null );
	}

	/**
	 * With a null jid the request carries this user as from and no to; otherwise the jid becomes
	 * to. A timeout or error reply throws and leaves both maps unchanged. A reply parsed into
	 * another type is caught as ClassCastException and clears both maps instead of throwing.
	 */
	public void load( XmppConnectionAdapter connection, String jid ) throws XMPPException {
		if ( connection == null ) {
			throw new IllegalArgumentException( "No connection was provided" );
		}
		if ( !connection.isAuthenticated() ) {
			throw new IllegalArgumentException( "Connection is not authenticated" );
		}
		if ( jid == null ) {
			setFrom( connection.getUser() );
		} else {
			setTo( jid );
		}

		setType( Type.GET );
		PacketFilter filter = new PacketIDFilter( getPacketID() );
		// Register our new collector.
		PacketCollector collector = connection.createPacketCollector( filter );
		connection.sendPacket( this );

		Profile profile = null;
		try {
			profile = (Profile) collector.nextResult( SmackConfiguration.getPacketReplyTimeout() );
			if ( profile == null ) {
				String errorMessage = "Timeout getting profile information";
				throw new XMPPException( errorMessage, new XMPPError( XMPPError.Condition.request_timeout, errorMessage ) );
			}
			if ( profile.getError() != null ) {
				throw new XMPPException( profile.getError() );
			}
		} catch ( ClassCastException e ) {
			// profile == null
		} finally {
			collector.cancel();
		}
		if ( profile != null ) {
			// The maps are copied, so this object and the reply never share a map.
			this.mFields = new HashMap<Integer, String>( profile.mFields );
			this.mPublic = new HashMap<Integer, Boolean>( profile.mPublic );
		} else {
			this.mFields = new HashMap<Integer, String>();
			this.mPublic = new HashMap<Integer, Boolean>();
		}
	}

	public static class Provider implements IQProvider {

		/**
		 * Reads until the closing profile tag and skips unknown tags. Most tags store their val
		 * attribute unescaped. Photo and friends store it raw, so a missing val there stores null,
		 * and the beta-API token comes from a token attribute.
		 */
		public IQ parseIQ( XmlPullParser parser ) throws Exception {
			Profile profile = new Profile();
			boolean done = false;
			while ( !done ) {
				int eventType = parser.next();
				if ( eventType == XmlPullParser.START_TAG ) {
					String tag = parser.getName();
					String p;
					if ( tag.equals( "email" ) ) {
						profile.set( EMAIL, XMLUtils.unescape( parser.getAttributeValue( null, "val" ) ) );
					} else if ( tag.equals( "firstname" ) ) {
						profile.set( FIRSTNAME, XMLUtils.unescape( parser.getAttributeValue( null, "val" ) ) );
					} else if ( tag.equals( "lastname" ) ) {
						profile.set( LASTNAME, XMLUtils.unescape( parser.getAttributeValue( null, "val" ) ) );
					} else if ( tag.equals( "nick" ) ) {
						profile.set( NICKNAME, XMLUtils.unescape( parser.getAttributeValue( null, "val" ) ) );
					} else if ( tag.equals( "bday" ) ) {
						profile.set( BIRTHDAY, XMLUtils.unescape( parser.getAttributeValue( null, "val" ) ) );
					} else if ( tag.equals( "location" ) ) {
						profile.set( LOCATION, XMLUtils.unescape( parser.getAttributeValue( null, "val" ) ) );
					} else if ( tag.equals( "photo" ) ) {
						profile.set( PHOTO, parser.getAttributeValue( null, "val" ) );
					} else if ( tag.equals( "mobile" ) ) {
						// Only p='1' marks a field public. A missing p, or any other value such as
						// p='yes', marks it private, unlike isPublic's default for fields that
						// were never flagged.
						p = parser.getAttributeValue( null, "p" );
						if ( p != null && p.equals( "1" ) ) {
							profile.setPublic( MOBILE, true );
						} else {
							profile.setPublic( MOBILE, false );
						}
						profile.set( MOBILE, XMLUtils.unescape( parser.getAttributeValue( null, "val" ) ) );
					} else if ( tag.equals( "friends" ) ) {
						p = parser.getAttributeValue( null, "p" );
						if ( p != null && p.equals( "1" ) ) {
							profile.setPublic( FRIENDS, true );
						} else {
							profile.setPublic( FRIENDS, false );
						}
						profile.set( FRIENDS, parser.getAttributeValue( null, "val" ) );
					} else if ( tag.equals( "twitter" ) ) {
						profile.set( TWITTER, XMLUtils.unescape( parser.getAttributeValue( null, "val" ) ) );
					} else if ( tag.equals( "facebook" ) ) {
						profile.set( FACEBOOK, XMLUtils.unescape( parser.getAttributeValue( null, "val" ) ) );
					} else if ( tag.equals( "internalbetaapi" ) ) {
						profile.set( INTERNALBETAAPI_TOKEN, XMLUtils.unescape( parser.getAttributeValue( null, "token" ) ) );
					}
				} else if ( eventType == XmlPullParser.END_TAG ) {
					if ( parser.getName().equals( "profile" ) ) {
						done = true;
					}
				}
			}
			return profile;
		}
	}
}
