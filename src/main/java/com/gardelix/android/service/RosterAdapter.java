/*
 * Mirrors the server roster and contact presence into the local "contact" table, and tells
 * registered listeners after each change. Once the connection authenticates, the connectivity
 * listener attaches the roster and presence packet listeners and then requests the full roster.
 * Roster results and pushes are merged into the table row by row, and presence packets update the
 * mode and status of rows that already exist. addContact and deleteContact send roster set
 * requests and wait for the matching reply, blockContact edits a privacy list, and
 * setStaleAsOffline rewrites rows whose last update is too old. Cached Contact objects are
 * invalidated or reloaded after each write so readers see the new rows.
 */
package com.gardelix.android.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gardelix.android.LiveProfile;
import com.gardelix.android.database.Contact;
import com.gardelix.android.database.LiveProfileDBHelper;
import com.gardelix.android.utils.PinUtils;
import com.gardelix.android.utils.Status;
import com.gardelix.android.utils.XMLUtils;
import com.gardelix.android.xmpp.RosterPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smack.util.StringUtils;

public class RosterAdapter {
    private static final String TAG = RosterAdapter.class.getSimpleName();
    private final XmppConnectionAdapter                     mConnection;
    /**
     * Copy-on-write set, so callbacks can add or remove listeners while a notification loop is
     * iterating; a listener added twice is held only once.
     */
    private final Set<LPRosterListener>                     mRosterListeners = new CopyOnWriteArraySet<LPRosterListener>();
    private       PacketFilter                              mPresenceFilter  = new PacketTypeFilter(Presence.class);
    private       PacketFilter                              mRosterFilter    = new PacketTypeFilter(RosterPacket.class);
    private final LiveProfileDBHelper                       mDBHelper;
    private ConnectivityListener mConnectivityListener = new ConnectivityListener() {
        @Override
        public void onAuthenticated() {
            // Both listeners are attached before the roster request goes out, so its result cannot
            // arrive before anything is listening for it.
            mConnection.getAdaptee().addPacketListener(mRosterPacketListener, mRosterFilter);
            mConnection.getAdaptee().addPacketListener(mPresencePacketListener, mPresenceFilter);
            // A new RosterPacket is a Smack IQ of type get, so the server answers with a RESULT
            // carrying the whole roster, which the roster listener treats as complete.
            mConnection.sendPacket(new RosterPacket());
        }
    };
    private PacketListener mRosterPacketListener = new PacketListener() {
        /*
         * (non-Javadoc)
         * @see org.jivesoftware.smack.PacketListener#processPacket(org.jivesoftware.smack.packet.Packet)
         */
        @Override
        public void processPacket(Packet packet) {
            Log.e(TAG, "Roster packet...");
            RosterPacket rPacket = (RosterPacket) packet;
            // The first pass builds one ContentValues per item, keyed by the lower-cased local
            // part of the JID; a later item for the same pin replaces an earlier one.
            Map<CharSequence, ContentValues> changes = new HashMap<CharSequence, ContentValues>(rPacket.getRosterItemCount());
            for (RosterPacket.Item item : rPacket.getRosterItems()) {
                ContentValues cv = new ContentValues();
                String pin = StringUtils.parseName(item.getUser()).toLowerCase();

                // Removed items carry only a "remove" marker, so they can delete a row but are
                // never inserted.
                if (item.getItemType() == RosterPacket.ItemType.remove) {
                    cv.put("remove", true);
                } else {
                    cv.put("pin", pin);
                    cv.put("nickname", XMLUtils.unescape(item.getName()));
                    cv.put("photo", item.getPhoto());
                    // Mode is reset to 100 and status is cleared; the presence listener overwrites
                    // both when presence for this pin arrives.
                    cv.put("mode", 100);
                    cv.put("status", "");
                    cv.put("updated_at", System.currentTimeMillis());
                }
                changes.put(pin, cv);
            }
            // A RESULT answers the full-roster request; any other type, such as a SET push from
            // the server, describes only the items it lists.
            boolean reply = rPacket.getType() == IQ.Type.RESULT;
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            // Process existing ones.
            Cursor c = db.query("contact", new String[] {
                "pin"
            }, null, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        boolean delete = false;
                        String pin = c.getString(0);
                        // The stored pin is looked up exactly as stored, so a row saved in a
                        // different case from the lower-cased key counts as not listed.
                        ContentValues cv = changes.get(pin);
                        if (cv != null) {
                            if (cv.containsKey("remove")) {
                                delete = true;
                            } else {
                                // Updated pins are taken out of the map so that the insert pass
                                // below sees only pins that have no row yet.
                                changes.remove(pin);
                                db.update("contact", cv, "pin=?", new String[] {
                                    pin
                                });
                            }
                        } else {
                            // Example: with rows {a, b}, a RESULT listing b and c deletes a,
                            // updates b and later inserts c; a push that removes c deletes only c
                            // and leaves a and b.
                            if (reply) {
                                // A full roster result drops the contacts it no longer lists.
                                delete = true;
                            }
                        }
                        if (delete) {
                            db.delete("contact", "pin=?", new String[] {
                                pin
                            });

                            // Deleting a contact also clears the history of any chat with it and
                            // destroys that chat, when a chat manager exists.
                            ChatManager chatManager = mConnection.getChatManager();
                            if (chatManager != null) {
                                IChat chat = chatManager.getUserChat(PinUtils.createJidFromPin(pin));
                                if (chat != null) {
                                    chatManager.clearChatHistory(chat);
                                    chatManager.destroyChat(chat);
                                }
                            }
                        }
                        // Every stored row is invalidated, including rows this packet left
                        // unchanged.
                        Contact.get(pin, false).invalidate();

                    } while (c.moveToNext());
                }
                c.close();
            }
            if (changes.size() > 0) {
                for (Map.Entry<CharSequence, ContentValues> entry : changes.entrySet()) {
                    ContentValues cv = entry.getValue();
                    if (!cv.containsKey("remove")) {
                        // insertOrThrow raises SQLException for a rejected row, which ends this
                        // packet's processing before the listeners are told.
                        db.insertOrThrow("contact", "", cv);
                        Contact contact = Contact.get(entry.getKey().toString(), false);
                        if (contact != null) {
                            contact.reload();
                        }
                    }

                }
            }

            for (LPRosterListener listener : mRosterListeners) {
                if (listener != null) {
                    listener.onRosterUpdated();
                }
            }
        }
    };
    private PacketListener mPresencePacketListener = new PacketListener() {
        /*
         * (non-Javadoc)
         * @see org.jivesoftware.smack.PacketListener#processPacket(org.jivesoftware.smack.packet.Packet)
         */
        @Override
        public void processPacket(Packet packet) {
            Presence presence = (Presence) packet;
            // Unlike roster items, this pin is not lower-cased, so it matches only rows stored in
            // the same case.
            String pin = StringUtils.parseName(packet.getFrom());
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            ContentValues cv = new ContentValues(2);
            cv.put("mode", Status.getStatusFromPresence(presence));
            cv.put("updated_at", System.currentTimeMillis());
            String message = presence.getStatus();
            // Status is written only when the presence carries one, so a presence without text
            // keeps the previous status.
            if (message != null) {
                cv.put("status", presence.getStatus());
            }
            // This only updates: presence from a pin with no contact row changes nothing, yet the
            // listeners are still told.
            db.update("contact", cv, "pin=?", new String[] {
                pin
            });
            Contact.get(pin, false).invalidate();
            for (LPRosterListener listener : mRosterListeners) {
                if (listener != null) {
                    listener.onPresenceChanged(new PresenceAdapter(presence));
                }
            }
        }
    };

    public RosterAdapter(XmppConnectionAdapter connection) {
        mConnection = connection;
        mConnection.addConnectivityListener(mConnectivityListener);
        mDBHelper = LiveProfileDBHelper.getInstance(LiveProfile.getApplication());
    }

    public void addRosterListener(LPRosterListener listener) {
        mRosterListeners.add(listener);
    }

    public void removeRosterListener(LPRosterListener listener) {
        mRosterListeners.remove(listener);
    }

    public boolean addContact(String pin) {
        boolean success = true;
        // Returns false at once when the connection is down or not yet authenticated; nothing is
        // sent.
        if (!mConnection.testConnection() || !mConnection.isAuthenticated()) {
            return !success;
        }
        try {
            RosterPacket rPacket = new RosterPacket();
            rPacket.setType(IQ.Type.SET);
            RosterPacket.Item item = new RosterPacket.Item(PinUtils.createJidFromPin(pin), null);
            rPacket.addRosterItem(item);
            // The collector is created before sending and keyed on the packet ID, so it takes only
            // the reply to this request, even if that reply arrives immediately.
            PacketCollector collector = mConnection.createPacketCollector(new PacketIDFilter(rPacket.getPacketID()));
            IQ reply;
            try {
                mConnection.sendPacket(rPacket);
                // nextResult waits up to the configured reply timeout and gives null when it runs
                // out, which is treated below as failure.
                reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            } finally {
                // Cancelling in finally unregisters the collector even when sending throws.
                collector.cancel();
            }
            if ((reply == null) || (reply.getType() == IQ.Type.ERROR)) {
                return false;
            }
            // Automatically set in a subscribe mode.
            Presence packet = new Presence(Presence.Type.subscribe);
            // The subscribe request is sent only after the server has accepted the roster item;
            // its outcome is not awaited.
            packet.setTo(PinUtils.createJidFromPin(pin));
            mConnection.sendPacket(packet);
        } catch (Exception exc) {
            success = false;
            Log.w(TAG, "Unable to add contact.", exc);
        }
        return success;
    }

    /**
     * Removes the roster item on the server and reports success only for a non-error reply within
     * the timeout. The contact table is not written here; only the roster listener changes it.
     */
    public boolean deleteContact(String pin) throws XMPPException {
        boolean success = true;
        if (!mConnection.testConnection() || !mConnection.isAuthenticated()) {
            return !success;
        }
        try {
            RosterPacket rPacket = new RosterPacket();
            rPacket.setType(IQ.Type.SET);
            RosterPacket.Item item = new RosterPacket.Item(PinUtils.createJidFromPin(pin), null);
            item.setItemType(RosterPacket.ItemType.remove);
            rPacket.addRosterItem(item);
            PacketCollector collector = mConnection.createPacketCollector(new PacketIDFilter(rPacket.getPacketID()));
            IQ reply;
            try {
                mConnection.sendPacket(rPacket);
                reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            } finally {
                collector.cancel();
            }
            if ((reply == null) || (reply.getType() == IQ.Type.ERROR)) {
                success = false;
            }
        } catch (Exception exc) {
            success = false;
            Log.w(TAG, "Unable to remove contact.", exc);
        }
        return success;
    }

    // Denies the contact everything through the "blocked" privacy list, made the default list.
    public void blockContact(String pin) throws XMPPException {
        PrivacyListManager manager = PrivacyListManager.getInstanceFor(mConnection.getAdaptee());
        List<PrivacyItem> items = new ArrayList<PrivacyItem>();
        // A missing list makes getPrivacyList throw XMPPException, which leaves the list empty so
        // the new item starts it.
        try {
            items.addAll(manager.getPrivacyList("blocked").getItems());
        } catch (XMPPException e) {
            // No list yet.
        }
        // The new deny item gets order size + 1, after the existing items: with two items already
        // listed it takes order 3. Blocking the same pin twice adds a second item.
        PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid.name(), false, items.size() + 1);
        item.setValue(PinUtils.createJidFromPin(pin));
        items.add(item);
        // Failures to store the list or to make it the default reach the caller as XMPPException.
        manager.updatePrivacyList("blocked", items);
        manager.setDefaultListName("blocked");
    }

    /**
     * Selects rows whose updated_at is older than staleTime milliseconds before now. Example: at
     * time 1,000,000 with staleTime 60,000 the cutoff is 940,000, so a row stamped 939,999 is
     * selected.
     */
    public void setStaleAsOffline(long staleTime) {
        ContentValues cv = new ContentValues();
        cv.put("mode", 100);
        cv.put("updated_at", "");
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Cursor c = db.query("contact", new String[] {
            "pin"
        }, "updated_at < ?", new String[] {
            Long.toString(System.currentTimeMillis() - staleTime)
        }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // The mode != 100 clause leaves rows already at 100 untouched, so their
                    // timestamp is not refreshed. Changed rows get the current time, so they are
                    // not selected again until they go stale once more.
                    db.execSQL("UPDATE contact SET mode=100, updated_at=? WHERE pin=? AND mode != 100", new String[] {
                        Long.toString(System.currentTimeMillis()),
                        c.getString(0)
                    });
                    Contact.get(c.getString(0), false).invalidate();
                } while (c.moveToNext());
            }
            c.close();
        }
        // Listeners are notified even when no row was selected.
        for (LPRosterListener listener : mRosterListeners) {
            if (listener != null) {
                listener.onRosterUpdated();
            }
        }
    }
}
