package com.gardelix.android.service;

/**
 * Listener that fires events if the Roster is modified.
 * A Roster provides a set of convenience methods to listen for changes to
 * roster or presence information.
 */
public class LPRosterListener {
  
  /**
   * Called when a roster entry has changed. In most cases the name or
   * type of the contact changed.
   */
  public void onRosterUpdated() { }
  
  /**
   * Called when the presence info of a roster entry has changed.
   * @param adapter the presence that changed
   */
  public void onPresenceChanged(PresenceAdapter adapter) { }
}
