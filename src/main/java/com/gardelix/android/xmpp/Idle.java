package com.gardelix.android.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Idle flag IQ; the val attribute carries 1 for idle and 0 otherwise.
 */
public class Idle extends IQ implements IQProvider {
    private boolean mIsIdle = false;

    public Idle(boolean isIdle) {
        mIsIdle = isIdle;
    }

    public String getElementName() {
        return "idle";
    }

    public String getNamespace() {
        return "liveprofile:idle";
    }

    public void setIsIdle(boolean isIdle) {
        mIsIdle = isIdle;
    }

    public boolean getIsIdle() {
        return mIsIdle;
    }

    @Override
    public String getChildElementXML() {
        return "<idle xmlns='liveprofile:idle' val='" + (mIsIdle ? "1" : "0") + "'/>";
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // Entered on the idle element's start tag: val is read there, then the parser moves to its
        // end tag. Any val other than exactly "1", including a missing one, parses as not idle.
        String value = parser.getAttributeValue(null, "val");
        parser.nextTag();
        if (value != null && value.equals("1")) {
            return new Idle(true);
        }
        return new Idle(false);
    }
}
