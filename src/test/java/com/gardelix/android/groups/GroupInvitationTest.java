/*
 * Opens the invitation screen with the extras an invite carries: group name, reason, the inviter's
 * full jid and the room jid. Both answers are then checked. Accept must finish the screen, show
 * GroupJoinMsg and put this account among the room's occupants. Decline must finish the screen,
 * show GroupDeclineMsg and leave a decline stanza naming the room in the inviter's offline list on
 * servers.
 */
package com.gardelix.android.groups;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.GroupInvitationActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import stubserver.Xmpp;

public class GroupInvitationTest extends GroupTest {
    private GroupInvitationActivity open(Xmpp.Room r, String inviterPin) {
        return Host.launch(GroupInvitationActivity.class, new Intent().putExtra("group", r.name).putExtra("reason", "Come along.")
                .putExtra("from", jid(inviterPin) + "/lp1").putExtra("group_jid", r.jid));
    }

    @Test
    public void acceptJoinsTheRoomAndDeclineTellsTheInviter() throws Exception {
        String me = email("gv"), inviter = email("gu");
        String pin = account(me), inviterPin = account(inviter);
        servers.setProfile(inviterPin, "nick", "Ute");
        servers.makeContacts(pin, inviterPin);
        Xmpp.Room yes = room(inviterPin, "Choir"), no = room(inviterPin, "Band");
        yes.membersOnly = true;
        // Choir is members-only, so this account is added as a member before it accepts.
        yes.affiliations.put(jid(pin), "member");
        signIn(me);
        // The invitation text names the inviter by nickname, so the roster must hold "Ute" before
        // the screen is opened.
        awaitContact(inviterPin, "Ute");

        GroupInvitationActivity a = open(yes, inviterPin);
        assertEquals("Ute invited you to join the group Choir. Come along.",
                ((TextView) a.findViewById(R.id.SubscriptionText)).getText().toString());
        a.findViewById(R.id.SubscriptionAccept).performClick();
        // Accept finishes the screen, and the join is already among the occupants when the click
        // returns, so no wait is needed here.
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.GroupJoinMsg), ShadowToast.getTextOfLatestToast());
        synchronized (servers) {
            assertTrue(yes.occupants.values().stream().anyMatch(j -> j.startsWith(jid(pin) + "/")));
        }

        GroupInvitationActivity b = open(no, inviterPin);
        b.findViewById(R.id.SubscriptionRefuse).performClick();
        assertTrue(b.isFinishing());
        assertEquals(b.getString(R.string.GroupDeclineMsg), ShadowToast.getTextOfLatestToast());
        // The decline reaches servers later, so the inviter's offline list is polled under the
        // servers lock for up to 15 s.
        assertTrue(Host.waitFor(() -> {
            synchronized (servers) {
                return servers.account(inviterPin).offline.stream()
                        .anyMatch(m -> m.contains("<decline from='" + jid(pin)) && m.contains(no.jid));
            }
        }, 15000));
    }
}
