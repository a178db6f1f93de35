/*
 * Carries a shared status message in the liveprofile:shared-status namespace, serializing it as an
 * escaped status element and parsing a reply back into a new SharedStatus. Any packet extensions
 * are written inside the query, but parseIQ reads back only the status text.
 */
package com.gardelix.android.xmpp;

import com.gardelix.android.utils.XMLUtils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class SharedStatus extends IQ implements IQProvider {
    protected String mStatus = null;

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns='liveprofile:shared-status'>");
        // A null status omits the status element, leaving a query with only extensions, or an
        // empty one.
        if (mStatus != null) {
            buf.append("<status>").append(StringUtils.escapeForXML(mStatus)).append("</status>");
        }
        // Extensions go inside the query element, not beside it.
        for (PacketExtension extension : getExtensions()) {
            buf.append(extension.toXML());
        }
        buf.append("</query>");
        return buf.toString();
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        SharedStatus ss = new SharedStatus();
        boolean done = false;
        while(!done) {
            int eventType = parser.next();

            if(eventType == XmlPullParser.START_TAG) {
                // nextText consumes the text and moves to the status end tag; if several status
                // elements arrive, the last one is kept.
                if(parser.getName().equals("status")) {
                    ss.setStatus(XMLUtils.unescape(parser.nextText()));
                }
            }
            else if(eventType == XmlPullParser.END_TAG) {
                // The loop ends only at the closing query tag, which is what ends parsing.
                if(parser.getName().equals("query")) {
                    done = true;
                }
            }
        }
        return ss;
    }

    /**
     * Returns the shared status message.
     *
     * @return the shared status message.
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * Sets the shared status message.
     *
     * @param status a shared status message.
     */
    public void setStatus(String status) {
        mStatus = status;
    }
}
