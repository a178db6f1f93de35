package com.gardelix.android.main;

import static org.junit.Assert.*;

import android.database.Cursor;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.database.LiveProfileDBHelper;
import org.junit.Test;

public class FriendsTest extends AppTest {
    @Test
    public void rosterFillsTheContactTableWithPhotos() throws Exception {
        String me = email("me"), friend = email("bo");
        String myPin = account(me), pin = account(friend);
        servers.setProfile(pin, "photo", "https://files.example/photos/bo.jpg");
        servers.setProfile(pin, "nick", "Bo");
        servers.makeContacts(myPin, pin);
        signIn(me);
        LiveProfileDBHelper db = LiveProfileDBHelper.getInstance(LiveProfile.getApplication());
        assertTrue(Host.waitFor(() -> {
            try (Cursor c = db.getReadableDatabase().rawQuery("SELECT nickname, photo FROM contact WHERE pin=?", new String[] {pin.toLowerCase()})) {
                return c.moveToFirst() && "Bo".equals(c.getString(0)) && c.getString(1) != null;
            }
        }, 15000));
    }
}
