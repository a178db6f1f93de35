/*
 * Shared set-up for the group tests. Rooms are created on servers under an owner's pin with an
 * 8-character random code, contacts are awaited in the local database, and jid turns a pin into
 * the bare jid the server uses.
 */
package com.gardelix.android.groups;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.database.LiveProfileDBHelper;
import java.util.UUID;
import stubserver.Xmpp;

/** The group tests' set-up: rooms on the stand-in, owned by an account. */
public abstract class GroupTest extends AppTest {
    /** A room with a new code, owned by the account and named {@code name}. */
    protected Xmpp.Room room(String ownerPin, String name) {
        // The first 8 characters of a random UUID form the room's code, so each test gets its own
        // room; JoinGroupTest searches by the first 8 characters of the jid.
        Xmpp.Room r = servers.createRoom(ownerPin, UUID.randomUUID().toString().substring(0, 8));
        r.name = name;
        return r;
    }

    /** Waits until the roster has stored the contact under its nickname. */
    protected static void awaitContact(String pin, String nick) throws InterruptedException {
        LiveProfileDBHelper db = LiveProfileDBHelper.getInstance(LiveProfile.getApplication());
        assertTrue(Host.waitFor(() -> {
            // Pins are kept lower-cased in the contact table, so the lookup lower-cases too; it is
            // polled because the roster is stored in the background.
            try (Cursor c = db.getReadableDatabase().rawQuery("SELECT nickname FROM contact WHERE pin=?", new String[] {pin.toLowerCase()})) {
                return c.moveToFirst() && nick.equals(c.getString(0));
            }
        }, 15000));
    }

    protected static String jid(String pin) {
        return pin.toLowerCase() + "@messenger.example";
    }
}
