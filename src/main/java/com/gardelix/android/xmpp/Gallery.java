/*
 * Builds and parses a gallery query in the liveprofile:gallery namespace, acting both as the
 * outgoing IQ request and as the provider that turns the reply into GalleryItem objects. The load
 * methods check the connection, send this instance as a GET, wait for the reply with the same
 * packet ID and copy that reply's items into this instance's list. parseIQ fills a separate
 * Gallery, so each reply is a new object whose items are then copied over.
 */
package com.gardelix.android.xmpp;

import android.util.Log;

import com.gardelix.android.service.GalleryItem;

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

public class Gallery extends IQ implements IQProvider {
    private static final String TAG = Gallery.class.getSimpleName();

    /**
     * Filled by addItem while parsing a reply; on a requesting instance, load replaces its
     * contents.
     */
    protected List<GalleryItem> mItems = new LinkedList<GalleryItem>();

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        // The request body is always an empty query, so any items held here are never sent.
        buf.append("<query xmlns='liveprofile:gallery' />");
        return buf.toString();
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        Gallery g = new Gallery();
        boolean done = false;
        while(!done) {
            int eventType = parser.next();

            if(eventType == XmlPullParser.START_TAG) {
                // Only item start tags are read; any other element inside the query is skipped.
                if(parser.getName().equals("item")) {
                    String title = parser.getAttributeValue(null, "title");
                    String thumbnail = parser.getAttributeValue(null, "thumbnail");
                    String photo = parser.getAttributeValue(null, "photo");
                    // Integer.parseInt throws NumberFormatException for a null string too, so a
                    // missing date and a value such as "abc" both leave the date at 0.
                    int date = 0;
                    try {
                        date = Integer.parseInt(parser.getAttributeValue(null, "date"));
                    }
                    catch (NumberFormatException nfe) {
                        Log.w(TAG, "Date is not not a number.", nfe);
                    }
                    GalleryItem item = new GalleryItem(
                            title, thumbnail, photo, date);
                    g.addItem(item);
                }
            }
            else if(eventType == XmlPullParser.END_TAG) {
                // Inner item end tags don't stop the loop; only the closing query tag does.
                if(parser.getName().equals("query")) {
                    done = true;
                }
            }
        }
        return g;
    }

    /**
     * Add an item to the {@link Gallery}.
     *
     * @param item GalleryItem
     */
    public void addItem(GalleryItem item) {
        mItems.add(item);
    }

    /**
     * Return the number of items in the {@link Gallery}.
     */
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Return a list of items in the {@link Gallery}.
     */
    public List<GalleryItem> getItems() {
        // Returns the backing list itself, so changes made by the caller change this gallery.
        return mItems;
    }

    public void load(Connection connection) throws XMPPException {
        load(connection, null);
    }

    public void load(Connection connection, String user) throws XMPPException {
        // Passing false lets anonymous connections through; the failures here are unchecked
        // IllegalArgumentExceptions, not XMPPExceptions.
        checkAuthenticated(connection, false);

        // A null user fetches the caller's own gallery by setting the sender to the connection's
        // user; otherwise the request is addressed to that user.
        if (user == null) {
            setFrom(connection.getUser());
        }
        else {
            setTo(user);
        }
        setType(Type.GET);
        // The collector is made before sending so a quick reply can't arrive before anything is
        // listening for it.
        PacketCollector collector = connection.createPacketCollector(
                new PacketIDFilter(getPacketID()));
        connection.sendPacket(this);

        // Wait up to a certain number of seconds for a reply.
        Gallery result;
        try {
            // A reply with this packet ID that was not parsed into a Gallery causes the
            // ClassCastException caught below.
            result = (Gallery) collector.nextResult(
                    SmackConfiguration.getPacketReplyTimeout());
            if (result == null) {
                String errorMessage = "Timeout getting gallery information";
                throw new XMPPException(errorMessage, new XMPPError(
                        XMPPError.Condition.request_timeout, errorMessage));
            }
            else if (result.getError() != null) {
                throw new XMPPException(result.getError());
            }
        }
        catch (ClassCastException cce) {
            throw new XMPPException("No gallery items found.", cce);
        }
        finally {
            // Runs on success, timeout and error alike, so the collector is always removed from
            // the connection.
            collector.cancel();
        }

        // Reached only after a valid reply; on any exception the old items stay unchanged.
        mItems.clear();
        mItems.addAll(result.getItems());
    }

    private void checkAuthenticated(Connection connection, boolean checkForAnonymous) {
        if (connection == null) {
            throw new IllegalArgumentException("No connection was provided");
        }
        if (!connection.isAuthenticated()) {
            throw new IllegalArgumentException("Connection is not authenticated");
        }
        if (checkForAnonymous && connection.isAnonymous()) {
            throw new IllegalArgumentException("Connection cannot be anonymous");
        }
    }
}
