/*
 * Turns incoming subscribe requests into rows of the "invitation" table, a status-bar notification
 * and listener callbacks, and sends the user's accept or decline answer back. The connectivity
 * listener attaches the subscribe listener on authentication, clearing stored invitations first,
 * and detaches it on disconnect. Answers go out through an asynchronous transaction. When it
 * completes, the invitation row is removed, the notification is cancelled under the same ID it was
 * posted with, and listeners learn which answer was sent. Table writes from the callbacks are
 * serialised on one lock.
 */
package com.gardelix.android.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.gardelix.android.R;
import com.gardelix.android.database.LiveProfileDBHelper;
import com.gardelix.android.ui.SubscriptionActivity;
import com.gardelix.android.xmpp.Transaction;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.Nick;

/**
 * Manages the display and response to subscriptions.
 */

public class SubscriptionManager {
    private static final String TAG = SubscriptionManager.class.getSimpleName();
    private final XmppConnectionAdapter              mConnection;
    /**
     * Copy-on-write set, so listeners can be added or removed while a callback loop runs.
     */
    private final Set<SubscriptionManagerListener>   mSubscriptionListeners = new CopyOnWriteArraySet<SubscriptionManagerListener>();
    private final LiveProfileService                     mService;
    private final LiveProfileDBHelper                    mDBHelper;
    private       PacketFilter                           mPacketFilter        = new PacketFilter() {
        /*
         * (non-Javadoc)
         * @see org.jivesoftware.smack.filter.PacketFilter#accept(org.jivesoftware.smack.packet.Packet)
         */
        @Override
        public boolean accept(Packet packet) {
            // Only presence packets of type subscribe reach the subscribe listener.
            if (packet instanceof Presence) {
                Presence pres = (Presence) packet;
                if (pres.getType() == Presence.Type.subscribe) {
                    return true;
                }
            }
            return false;
        }
    };
    private       ConnectivityListener                   mConnectivityListener = new ConnectivityListener() {
        @Override
        public void onDisconnected() {
            // Detaching here pairs with the attach in onAuthenticated, so each session registers
            // the listener again.
            mConnection.getAdaptee().removePacketListener(mSubscribePacketListener);
        }

        @Override
        public void onAuthenticated() {
            mConnection.getAdaptee().addPacketListener(mSubscribePacketListener, mPacketFilter);
            // TAG is a static final string, so this lock is shared by every instance and by the
            // subscribe listener; clearing the table cannot interleave with an insert.
            synchronized (TAG) {
                SQLiteDatabase db = mDBHelper.getWritableDatabase();
                // Invitations left from an earlier session are dropped on each authentication.
                db.delete("invitation", null, null);
            }
        }
    };
    private       PacketListener                         mSubscribePacketListener = new PacketListener() {
        /*
         * (non-Javadoc)
         * @see
         * org.jivesoftware.smack.PacketListener#processPacket(org.jivesoftware.smack.packet.Packet)
         */
        @Override
        public void processPacket(Packet packet) {
            synchronized (TAG) {
                Presence p = (Presence) packet;
                // The resource is dropped, and the pin is the local part of that bare address.
                String from = StringUtils.parseBareAddress(p.getFrom());
                ContentValues cv = new ContentValues();
                cv.put("pin", StringUtils.parseName(from));
                // The upper-cased pin is the fallback nickname when the request carries no nick
                // extension.
                String nickname = StringUtils.parseName(from).toUpperCase();
                Nick nick = (Nick) packet.getExtension("nick", "http://jabber.org/protocol/nick");
                if (nick != null) {
                    nickname = nick.getName();
                }
                cv.put("nickname", nickname);
                SQLiteDatabase db = mDBHelper.getWritableDatabase();
                // insert returns -1 when the row is rejected; in that case no notification is
                // shown and no listener is called.
                if (db.insert("invitation", null, cv) != -1L) {
                    notifyNewSubscriptionRequest(p, nickname);
                    for (SubscriptionManagerListener listener : mSubscriptionListeners) {
                        if (listener != null) {
                            // Listeners get the bare address, not the pin.
                            listener.onSubscriptionRequest(from);
                        }
                    }
                }
            }
        }
    };

    public SubscriptionManager(XmppConnectionAdapter connection) {
        mConnection = connection;
        mConnection.addConnectivityListener(mConnectivityListener);
        mService = mConnection.getContext();
        mDBHelper = LiveProfileDBHelper.getInstance(mService.getApplication());
    }

    public void addSubscriptionListener(SubscriptionManagerListener listener) {
        mSubscriptionListeners.add(listener);
    }

    public void removeSubscriptionListener(SubscriptionManagerListener listener) {
        mSubscriptionListeners.remove(listener);
    }

    public void acceptSubscription(String pin) {
        // Without an authenticated connection the call is ignored and the invitation row stays.
        if (!mConnection.isAuthenticated()) {
            return;
        }
        Presence packet = new Presence(Presence.Type.subscribed);
        // The argument is reduced to a bare address before use, so a full JID with a resource is
        // also accepted.
        packet.setTo(StringUtils.parseBareAddress(pin));
        TransactionAsyncTask transaction = new SubscriptionTransactionAsyncTask(mConnection);
        transaction.execute(new Transaction(packet));
    }

    public void declineSubscription(String pin) {
        if (!mConnection.isAuthenticated()) {
            return;
        }
        Presence packet = new Presence(Presence.Type.unsubscribed);
        packet.setTo(StringUtils.parseBareAddress(pin));
        TransactionAsyncTask transaction = new SubscriptionTransactionAsyncTask(mConnection);
        transaction.execute(new Transaction(packet));
    }

    /**
     * The notification ID is the hash of "subscription-" plus the pin; onPostExecute computes the
     * same value from the answer's target in order to cancel it.
     */
    private void notifyNewSubscriptionRequest(Presence p, String nickname) {
        String from = p.getFrom();
        String pin = StringUtils.parseName(from);
        Notification notification = new Notification(android.R.drawable.stat_notify_more, mService.getString(R.string.AcceptContactRequest, nickname), System.currentTimeMillis());
        // Auto-cancel removes the notification when it is tapped, and the one-shot pending intent
        // can be used only once.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        Intent notificationIntent = new Intent(mService, SubscriptionActivity.class);
        // The activity receives the sender's full address, resource included.
        notificationIntent.putExtra("from", from);
        PendingIntent pendingIntent = PendingIntent.getActivity(mService, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        notification.setLatestEventInfo(mService, nickname, mService.getString(R.string.AcceptContactRequestFrom, nickname), pendingIntent);
        mService.sendNotification(("subscription-" + pin).hashCode(), notification, true);
    }

    private class SubscriptionTransactionAsyncTask extends TransactionAsyncTask {
        public SubscriptionTransactionAsyncTask(XmppConnectionAdapter connection) {
            super(connection);
        }

        @Override
        protected void onPostExecute(boolean result) {
            Transaction transaction = getTransaction();
            Presence packet = (Presence) transaction.getPacket();
            // When result is false nothing changes, so the invitation row and the notification
            // both remain.
            if (result) {
                Presence.Type type = packet.getType();
                String to = packet.getTo();
                String pin = StringUtils.parseName(to);
                SQLiteDatabase db = mDBHelper.getWritableDatabase();
                int deleted = db.delete("invitation", "pin=?", new String[] {
                    pin
                });
                // When no invitation row matched, for example on a second answer to the same
                // request, the notification and the listeners are left alone.
                if(deleted ==0) return;
                mService.deleteNotification(("subscription-" + pin).hashCode());
                for (SubscriptionManagerListener listener : mSubscriptionListeners) {
                    if (listener != null) {
                        // The callback follows the type of the presence that was sent: subscribed
                        // means accepted and unsubscribed means declined.
                        if (type == Presence.Type.subscribed) {
                            listener.onSubscriptionRequestAccepted(to);
                        } else if (type == Presence.Type.unsubscribed) {
                            listener.onSubscriptionRequestDeclined(to);
                        }
                    }
                }
            }
        }
    }
}
