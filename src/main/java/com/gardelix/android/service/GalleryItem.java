package com.gardelix.android.service;

import org.jivesoftware.smack.util.StringUtils;

public class GalleryItem {
  private String mTitle;
  private String mThumbnail;
  private String mPhoto;
  private int mDate;
  
  public GalleryItem(String title, String thumbnail, String photo, int date) {
    mTitle = title;
    mThumbnail = thumbnail;
    mPhoto = photo;
    mDate = date;
  }
  
  public String getTitle() {
    return mTitle;
  }

  public String getThumbnail() {
    return mThumbnail;
  }
  
  public String getPhoto() {
    return mPhoto;
  }
  
  public int getDate() {
    return mDate;
  }
  
  
  /**
   * Writes a self-closing item element. Null strings and a zero date omit their attributes, so a
   * date of 0 is never written. Example: title "A&B" with date 5 gives <item title="A&amp;B"
   * date="5"/>.
   */
  public String toXML() {
    StringBuilder buf = new StringBuilder();
    buf.append("<item");
    if (mTitle != null)
      buf.append(" title=\"").append(StringUtils.escapeForXML(mTitle)).append("\"");
    if (mThumbnail != null)
      buf.append(" thumbnail=\"").append(StringUtils.escapeForXML(mThumbnail)).append("\"");
    if (mPhoto != null)
      buf.append(" photo=\"").append(StringUtils.escapeForXML(mPhoto)).append("\"");
    if (mDate != 0)
      buf.append(" date=\"").append(mDate).append("\"");
    buf.append("/>");
    
    return buf.toString();
  }
}
