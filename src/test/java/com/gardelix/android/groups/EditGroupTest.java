/*
 * Tests the group form in create mode and in edit mode against rooms kept by servers. Create mode
 * is launched without the extra_group_jid extra; edit mode is launched with it and must fill the
 * fields from the room. Saving is done with rightButton. Once the activity is finishing, the
 * room's fields on servers are compared with what was entered.
 */
package com.gardelix.android.groups;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.EditGroupActivity;
import java.io.InputStream;
import java.net.URL;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import stubserver.Xmpp;

public class EditGroupTest extends GroupTest {
    private static void set(EditGroupActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static RadioButton radio(EditGroupActivity a, int id) {
        return (RadioButton) a.findViewById(id);
    }

    @Test
    public void createChecksTheFormThenMakesTheRoom() throws Exception {
        String me = email("gc");
        String pin = account(me);
        signIn(me);
        EditGroupActivity a = Host.launch(EditGroupActivity.class, new Intent());
        ((RadioGroup) radio(a, R.id.group_type_public).getParent()).clearCheck();
        ((RadioGroup) radio(a, R.id.group_invite_all).getParent()).clearCheck();
        // Both radio groups were cleared above, so this save finds no name, no type and no invite
        // choice, and one dialog lists all three errors joined by newlines in that order.
        a.findViewById(R.id.rightButton).performClick();
        AlertDialog errors = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.edit_group_empty_name) + "\n" + a.getString(R.string.edit_group_no_type) + "\n"
                + a.getString(R.string.edit_group_no_invite), shadowOf(errors).getMessage().toString());
        // The error dialog is dismissed so that the form can then be filled in.
        errors.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        set(a, R.id.group_name, "Hikers");
        set(a, R.id.group_description, "Sunday walks");
        radio(a, R.id.group_type_private).setChecked(true);
        radio(a, R.id.group_invite_admin).setChecked(true);
        // Tapping the photo area starts an activity for a result, and the answer carries a 350×350
        // bitmap in the "data" extra.
        a.findViewById(R.id.photo_container).performClick();
        shadowOf((Activity) a).receiveResult(nextStarted(a), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(350, 350, Bitmap.Config.ARGB_8888)));
        a.findViewById(R.id.rightButton).performClick();
        // The screen finishing marks the save as done; the new room is then found on servers as
        // the one where this account has an affiliation.
        assertTrue(Host.waitFor(a::isFinishing, 20000));
        Xmpp.Room r = null;
        // servers is read under its own lock, as is done everywhere its rooms or accounts are
        // inspected in these tests.
        synchronized (servers) {
            for (Xmpp.Room o : servers.rooms().values()) if (o.affiliations.containsKey(jid(pin))) r = o;
        }
        assertEquals("Hikers", r.name);
        assertEquals("Sunday walks", r.desc);
        assertFalse(r.publicRoom);
        // The private type and the admin-only invite choice show up as a room that is not public,
        // is members-only and does not allow member invites.
        assertTrue(r.membersOnly);
        assertFalse(r.allowInvites);
        assertEquals("owner", r.affiliations.get(jid(pin)));
        // The picked photo is stored with the group and shown when the group is opened again.
        try (InputStream in = new URL(r.photo).openStream()) {
            byte[] jpeg = in.readAllBytes();
            // The stored photo must begin with the two bytes a JPEG starts with.
            assertTrue(jpeg[0] == (byte) 0xff && jpeg[1] == (byte) 0xd8);
        }
        String url = r.photo;
        EditGroupActivity again = Host.launch(EditGroupActivity.class, new Intent().putExtra("extra_group_jid", r.jid));
        // Opening the group again by its jid must load the stored photo; the photo view's tag is
        // expected to start with that URL.
        assertTrue(Host.waitFor(() -> String.valueOf(again.findViewById(R.id.photo).getTag()).startsWith(url), 15000));
    }

    @Test
    public void editFillsTheFormFromTheRoomAndSavesIt() throws Exception {
        String me = email("ge");
        String pin = account(me);
        Xmpp.Room r = room(pin, "Old name");
        r.desc = "Old text";
        r.publicRoom = false;
        r.membersOnly = true;
        r.allowInvites = false;
        signIn(me);
        // In edit mode the form is already filled from the room when launch returns, so the fields
        // are checked without waiting.
        EditGroupActivity a = Host.launch(EditGroupActivity.class, new Intent().putExtra("extra_group_jid", r.jid));
        assertEquals("Old name", ((EditText) a.findViewById(R.id.group_name)).getText().toString());
        assertEquals("Old text", ((EditText) a.findViewById(R.id.group_description)).getText().toString());
        assertTrue(radio(a, R.id.group_type_private).isChecked());
        assertTrue(radio(a, R.id.group_invite_admin).isChecked());

        set(a, R.id.group_name, "New name");
        set(a, R.id.group_description, "New text");
        radio(a, R.id.group_type_public).setChecked(true);
        radio(a, R.id.group_invite_all).setChecked(true);
        a.findViewById(R.id.rightButton).performClick();
        assertTrue(Host.waitFor(a::isFinishing, 20000));
        assertEquals("New name", r.name);
        assertEquals("New text", r.desc);
        assertTrue(r.publicRoom);
        assertFalse(r.membersOnly);
        assertTrue(r.allowInvites);
        // No photo was picked in this edit, so saving must leave the room without one.
        assertNull("no photo picked, none sent", r.photo);
    }
}
