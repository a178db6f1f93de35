/*
 * Types room codes into the join screen's search field and checks three outcomes in turn. An
 * unknown code shows item_not_found and keeps the result row hidden. A members-only room is found,
 * but joining it shows SubscriptError and keeps the screen open. An open room shows its name and
 * description and is joined on tap. The search runs as the text changes, so each step polls for
 * its result.
 */
package com.gardelix.android.groups;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.JoinGroupActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import stubserver.Xmpp;

public class JoinGroupTest extends GroupTest {
    @Test
    public void theCodeFindsTheRoomAndJoinJoinsIt() throws Exception {
        String me = email("gj"), owner = email("go");
        String pin = account(me), ownerPin = account(owner);
        Xmpp.Room r = room(ownerPin, "Chess club"), closed = room(ownerPin, "Closed");
        r.desc = "Moves by mail";
        signIn(me);
        JoinGroupActivity a = Host.launch(JoinGroupActivity.class, new Intent());
        View row = a.findViewById(R.id.searchresultcontainer);
        TextView name = (TextView) a.findViewById(R.id.contactlistpseudo);
        EditText code = (EditText) a.findViewById(R.id.searchtext);

        // "zzzz0000" matches no room made in this test, so the search reports that nothing was
        // found.
        code.setText("zzzz0000");
        assertTrue(Host.waitFor(() -> a.getString(R.string.item_not_found).equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals(View.GONE, row.getVisibility());

        // membersOnly is set only on the server's room, so the room is still found but the join is
        // refused.
        closed.membersOnly = true;
        code.setText(closed.jid.substring(0, 8));
        assertTrue(Host.waitFor(() -> row.getVisibility() == View.VISIBLE, 15000));
        a.findViewById(R.id.contactlistbutton).performClick();
        assertTrue(Host.waitFor(() -> a.getString(R.string.SubscriptError).equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertFalse(a.isFinishing());

        // The code is upper-cased to show that the search finds the room whatever the case.
        code.setText(r.jid.substring(0, 8).toUpperCase());
        assertTrue(Host.waitFor(() -> "Chess club".equals(name.getText().toString()), 15000));
        assertEquals("Moves by mail", ((TextView) a.findViewById(R.id.contactlistmsgperso)).getText().toString());
        a.findViewById(R.id.contactlistbutton).performClick();
        assertTrue(Host.waitFor(a::isFinishing, 15000));
        assertEquals(a.getString(R.string.GroupJoinMsg), ShadowToast.getTextOfLatestToast());
        synchronized (servers) {
            // The occupant map is the failure message, so a failed check shows who did join.
            assertTrue(r.occupants.toString(), r.occupants.values().stream().anyMatch(j -> j.startsWith(jid(pin) + "/")));
        }
    }
}
