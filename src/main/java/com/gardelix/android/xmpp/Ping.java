/*
 * Builds the urn:xmpp:ping IQ, and as a provider it answers any parsed ping element with a new,
 * empty Ping.
 */
package com.gardelix.android.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * XMPP ping (urn:xmpp:ping) IQ that also acts as its own provider.
 */
public class Ping extends IQ implements IQProvider {

    @Override
    public String getChildElementXML() {
        return "<ping xmlns='urn:xmpp:ping'/>";
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // The parser is not read or advanced here; the result carries no data from the incoming
        // element.
        return new Ping();
    }
}
