/*
 * Sends the recommendations query and parses the reply's item elements into Contact objects.
 */
package com.gardelix.android.xmpp;

import com.gardelix.android.database.Contact;
import com.gardelix.android.utils.XMLUtils;

import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Asks the server for recommended users (friends of friends who are not yet contacts) and, through
 * parseIQ, is the provider that builds the reply. Its items carry jid, name and photo as in
 * find-contacts.
 */
public class RecommendationsIQ extends IQ implements IQProvider {
	/**
	 * Filled only on the instance that parseIQ returns; the instance used as the request or the
	 * provider keeps an empty list.
	 */
	private final List<Contact> mItems = new LinkedList<Contact>();

	public void setId(int id) {
		// An id of 7 gives the packet ID "recommendations-7", which a caller can use to match the
		// reply.
		setPacketID("recommendations-" + id);
	}

	public String getPacketId() {
		return getPacketID();
	}

	public List<Contact> getItems() {
		return mItems;
	}

	@Override
	public String getChildElementXML() {
		return "<query xmlns='liveprofile:recommendations'/>";
	}

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// A fresh instance receives the parsed items, so repeated parses never add to the
		// provider's own list.
		RecommendationsIQ result = new RecommendationsIQ();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
				// StringUtils.parseName keeps the part of the jid before "@", so "ann@host/res"
				// becomes "ann".
				Contact item = Contact.get(StringUtils.parseName(parser.getAttributeValue(null, "jid")), false);
				// The name is XML-unescaped, while the photo attribute is stored exactly as
				// received.
				item.setNickname(XMLUtils.unescape(parser.getAttributeValue(null, "name")));
				item.setPhoto(parser.getAttributeValue(null, "photo"));
				result.mItems.add(item);
			} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
				done = true;
			}
		}
		return result;
	}
}
