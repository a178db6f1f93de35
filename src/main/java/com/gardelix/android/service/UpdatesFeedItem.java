package com.gardelix.android.service;

import com.gardelix.android.utils.XMLUtils;

/**
 * Item of the updates feed, holding the data retrieved 
 * through the UpdatesFeed class.
 */
public class UpdatesFeedItem {

	protected String mJID;
	protected String mName;
	protected int mDate;
	protected String mPhoto;
	protected String mMessage;
	
	public UpdatesFeedItem(String jid, String name, int date, String photo, String message) {
		mJID = jid;
		mName = name;
		mDate = date;
		mPhoto = photo;
		mMessage = message;
	}
	
	/**
	 * Generate the XML representation of this object.
	 * @return the item element as XML
	 */
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		// Every value goes through XMLUtils.escape, and the message becomes the element's inner
		// content.
		buf.append("<item jid=\"").append(XMLUtils.escape(mJID)).append("\"");
		if(mName != null) {
			buf.append(" name=\"").append(XMLUtils.escape(mName)).append("\"");
		}
		// A date of 0 counts as absent and the attribute is left out.
		if(mDate != 0) {
			buf.append(" date=\"").append(mDate).append("\"");
		}
		if(mPhoto != null) {
			buf.append(" photo=\"").append(XMLUtils.escape(mPhoto)).append("\"");
		}
		buf.append(">");
		if(mMessage != null) {
			buf.append(XMLUtils.escape(mMessage));
		}
		buf.append("</item>");
		return buf.toString();
	}
	
	public String getJID() {
		return mJID;
	}
	
	public String getName() {
		return mName;
	}
	
	public int getDate() {
		return mDate;
	}
	
	public String getPhoto() {
		return mPhoto;
	}
	
	public String getMessage() {
		return mMessage;
	}
}
