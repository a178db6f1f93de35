/*
 * Snapshots the sender, recipient and type of a Smack presence at construction, so later changes
 * to the packet are not seen; the type is kept as its enum ordinal.
 */
package com.gardelix.android.service;

import org.jivesoftware.smack.packet.Presence;

/**
 * The parts of a presence packet that listeners read.
 */
public class PresenceAdapter {

  private final String mFrom;
  private final String mTo;
  private final int mType;

  public PresenceAdapter(Presence presence) {
    mFrom = presence.getFrom();
    mTo = presence.getTo();
    mType = presence.getType().ordinal();
  }

  public String getFrom() { return mFrom; }

  public String getTo() { return mTo; }

  /**
   * @return the type as the code utils.PresenceType.getPresenceTypeFrom(int) maps back
   */
  public int getType() { return mType; }
}
