package com.gardelix.android.xmpp;

import android.util.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Class for querying and communicating the protocol version used by both the android client and XMPP server.
 */
public class Protocol extends IQ {

    private static final String TAG = Protocol.class.getSimpleName();

    //The element element name
    public static final String ELEMENT_NAME = "query";

    //Protocol task namespace
    public static final String NAMESPACE = "liveprofile:iq:protocol";

    //Protocol version
    private int mVersion;

    //Creates a SET request for the given protocol version
    public Protocol(int version) {
        this.mVersion = version;
        this.setType(IQ.Type.SET);
    }

    /**
     * @see org.jivesoftware.smack.packet.IQ#getElementName()
     */
    public String getElementName() {
        return ELEMENT_NAME;
    }

    /**
     * @see org.jivesoftware.smack.packet.IQ#getNamespace()
     */
    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Set the protocol version.
     * @param version the protocol version.
     */
    public void setVersion(int version) {
        this.mVersion = version;
    }

    /**
     * Get the protocol version.
     * @return version the version number.
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * Return the protocol XML response Elements
     * @return xml The protocol XML.
     */
    public String getChildElementXML() {
        StringBuilder xml = new StringBuilder();

        // For version 2 this builds <query
        // xmlns='liveprofile:iq:protocol'><version>2</version></query>.
        xml.append("<").append(ELEMENT_NAME).append(" xmlns='").append(NAMESPACE);
        xml.append("'><").append("version>").append(Integer.toString(mVersion));
        xml.append("</version").append("></").append(ELEMENT_NAME).append(">");

        return xml.toString();
    }

    /**
     * Parsing protocol XML
     */
    public static class Provider implements IQProvider {

        /*
        <iq type="set" id="22232">
            <query xmlns="liveprofile:iq:protocol">
            <version>1</version>
           </query>
        </iq>
        */
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            boolean done = false;
            // This value is kept when the query has no <version> element.
            int version = 1; //Default to version 1

            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("version")) {
                        try {
                            // nextText() leaves the parser on </version>, so the loop's next()
                            // moves on past it. A non-numeric value such as "abc" keeps the
                            // previous value.
                            version = Integer.parseInt(parser.nextText());
                        } catch (NumberFormatException ex) {
                            Log.w(TAG, "Unable to parse version for protocol version.");
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Parsing stops at the closing </query>, so the parser is left on the end of
                    // the element it was handed.
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }

            // The result is always a SET, whatever type the incoming IQ had, because the
            // constructor sets it.
            return new Protocol(version);
        }
    }
}
