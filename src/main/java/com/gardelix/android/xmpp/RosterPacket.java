/*
 * Holds roster items for a jabber:iq:roster IQ, serializes them into the query element, and
 * through the nested Provider parses incoming roster queries, photo attribute included.
 */
package com.gardelix.android.xmpp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Roster IQ (jabber:iq:roster) whose items also carry the contact's photo URL.
 */
public class RosterPacket extends IQ {

    /**
     * Every access locks this list itself, so items may be added on one thread while another
     * serializes or reads them.
     */
    private final List<Item> mItems = new ArrayList<Item>();

    public void addRosterItem(Item item) {
        synchronized (mItems) {
            mItems.add(item);
        }
    }

    public int getRosterItemCount() {
        synchronized (mItems) {
            return mItems.size();
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate without holding it while
     * addRosterItem runs.
     */
    public Collection<Item> getRosterItems() {
        synchronized (mItems) {
            return new ArrayList<Item>(mItems);
        }
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"jabber:iq:roster\">");
        // Iterates the copy, so an item added during serialization is either fully included or
        // left out.
        for (Item item : getRosterItems()) {
            buf.append(item.toXML());
        }
        buf.append("</query>");
        return buf.toString();
    }

    /**
     * The constant names are used verbatim both by valueOf when parsing and by toXML when writing
     * the subscription attribute, so they must match the protocol's lowercase values.
     */
    public static enum ItemType { none, to, from, both, remove }

    public static class Item {
        private final String mUser;
        private final String mName;
        /**
         * Has no setter; only the enclosing class, here the Provider, assigns it, and toXML never
         * writes it back out.
         */
        private String mPhoto;
        private ItemType mItemType;

        public Item(String user, String name) {
            mUser = user;
            mName = name;
        }

        public String getUser() { return mUser; }
        public String getName() { return mName; }
        public String getPhoto() { return mPhoto; }
        public ItemType getItemType() { return mItemType; }
        public void setItemType(ItemType itemType) { mItemType = itemType; }

        /**
         * The jid is always written, name and subscription only when set. Item("a@b", "Ann") with
         * type both gives <item jid="a@b" name="Ann" subscription="both"/>.
         */
        public String toXML() {
            StringBuilder buf = new StringBuilder();
            buf.append("<item jid=\"").append(StringUtils.escapeForXML(mUser)).append("\"");
            if (mName != null) {
                buf.append(" name=\"").append(StringUtils.escapeForXML(mName)).append("\"");
            }
            if (mItemType != null) {
                buf.append(" subscription=\"").append(mItemType).append("\"");
            }
            buf.append("/>");
            return buf.toString();
        }
    }

    /**
     * Parses the items of a roster query, photo included, until the closing query tag.
     */
    public static class Provider implements IQProvider {

        public Provider() {
        }

        public IQ parseIQ(XmlPullParser parser) throws Exception {
            RosterPacket roster = new RosterPacket();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    // Missing jid or name attributes leave those fields null.
                    Item item = new Item(parser.getAttributeValue(null, "jid"), parser.getAttributeValue(null, "name"));
                    item.mPhoto = parser.getAttributeValue(null, "photo");
                    String subscription = parser.getAttributeValue(null, "subscription");
                    if (subscription != null) {
                        // A subscription value that is not one of the five constant names makes
                        // valueOf throw IllegalArgumentException, which ends the parse.
                        item.setItemType(ItemType.valueOf(subscription));
                    }
                    roster.addRosterItem(item);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
                    done = true;
                }
            }
            return roster;
        }
    }
}
