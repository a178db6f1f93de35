/*
 * Requests an updates feed and, as its own provider, turns each reply's item elements into
 * UpdatesFeedItem objects.
 */
package com.gardelix.android.xmpp;

import android.util.Log;

import com.gardelix.android.service.UpdatesFeedItem;
import com.gardelix.android.utils.XMLUtils;

import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * IQ packet for the updates feed query that also acts as its own provider, parsing each item
 * element into an UpdatesFeedItem.
 */
public class UpdatesFeed extends IQ implements IQProvider {
    private static final String TAG = UpdatesFeed.class.getSimpleName();

    /**
     * Replaced in place by load after a successful reply. Parsing fills the list of a new instance
     * instead.
     */
    protected List<UpdatesFeedItem> mItems = new LinkedList<UpdatesFeedItem>();

    @Override
    public String getChildElementXML() {
        return "<query xmlns='liveprofile:updates-feed'/>";
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // Items go into a new instance, so the provider object's own list is unchanged by parsing.
        UpdatesFeed feed = new UpdatesFeed();
        boolean done = false;
        while(!done) {
            int eventType = parser.next();

            if(eventType == XmlPullParser.START_TAG) {
                if(parser.getName().equals("item")) {
                    String jid = parser.getAttributeValue(null, "jid");
                    // The name is unescaped. Jid and photo are kept raw and may be null when their
                    // attributes are missing.
                    String name = XMLUtils.unescape(parser.getAttributeValue(null, "name"));
                    String photo = parser.getAttributeValue(null, "photo");
                    // A missing or non-numeric date leaves 0.
                    int date = 0;
                    try {
                        date = Integer.parseInt(parser.getAttributeValue(null, "date"));
                    }
                    catch (NumberFormatException nfe) {
                        // Only a warning is logged; the item is still added, with date 0.
                        Log.w(TAG, "Date is not a number.", nfe);
                    }
                    // nextText leaves the parser on the item's end tag.
                    feed.mItems.add(new UpdatesFeedItem(jid, name, date, photo, parser.nextText()));
                }
            }
            else if(eventType == XmlPullParser.END_TAG) {
                // Start tags other than item are passed over without reading their text.
                if(parser.getName().equals("query")) {
                    done = true;
                }
            }
        }
        return feed;
    }

    public List<UpdatesFeedItem> getItems() {
        return mItems;
    }

    /**
     * With a null user the request carries only our own JID as sender, so the server answers with
     * our own feed; otherwise it is addressed to the given user.
     */
    public void load(Connection connection, String user) throws XMPPException {
        // A null or unauthenticated connection is refused before any packet is built.
        if (connection == null || !connection.isAuthenticated()) {
            throw new IllegalArgumentException("Connection is not authenticated");
        }

        if (user == null) {
            setFrom(connection.getUser());
        }
        else {
            setTo(user);
        }
        setType(Type.GET);
        // The collector is registered before sending, so a reply arriving right after sendPacket
        // is still caught by its packet ID.
        PacketCollector collector = connection.createPacketCollector(
                new PacketIDFilter(getPacketID()));
        connection.sendPacket(this);

        UpdatesFeed result;
        try {
            // Waits up to Smack's configured reply timeout. A null result means no reply with this
            // ID came in time.
            result = (UpdatesFeed) collector.nextResult(
                    SmackConfiguration.getPacketReplyTimeout());
            if (result == null) {
                String errorMessage = "Timeout getting updates feed";
                throw new XMPPException(errorMessage, new XMPPError(
                        XMPPError.Condition.request_timeout, errorMessage));
            }
            else if (result.getError() != null) {
                // An error reply is rethrown with the server's own XMPPError.
                throw new XMPPException(result.getError());
            }
        }
        catch (ClassCastException cce) {
            throw new XMPPException("No updates feed items found.", cce);
        }
        finally {
            // The collector is cancelled on every path, so no stale collector stays registered on
            // the connection.
            collector.cancel();
        }

        // Reached only after a valid reply; on any exception the previous items stay as they were.
        mItems.clear();
        mItems.addAll(result.getItems());
    }
}
