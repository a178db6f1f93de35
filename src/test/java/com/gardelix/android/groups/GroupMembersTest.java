/*
 * Covers the members list, the handover of ownership and the add-members screen, each opened with
 * the room jid in extra_group_jid. members waits until the list adapter holds the expected count,
 * and row builds a row view to read its nickname. Rooms are set up directly on servers before
 * sign-in. Their affiliations and allowInvites decide who is listed and whether rightButton, the
 * invite button, is shown.
 */
package com.gardelix.android.groups;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import com.gardelix.android.ui.GroupAddMembers;
import com.gardelix.android.ui.GroupMembersActivity;
import java.util.Set;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.Xmpp;

public class GroupMembersTest extends GroupTest {
    private static ListView members(GroupMembersActivity a, int count) throws Exception {
        ListView list = (ListView) a.findViewById(R.id.listview);
        // Members load after the screen opens, so the count is polled for up to 15 s.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == count, 15000));
        return list;
    }

    private static String row(ListView list, int i) {
        // getView with no view to reuse builds a fresh row, so the text reflects the adapter's
        // current data.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.contactlistpseudo)).getText().toString();
    }

    @Test
    public void membersAreListedAndOnlyWhoMayInviteSeesInvite() throws Exception {
        String me = email("gm"), other = email("gn");
        String pin = account(me), otherPin = account(other);
        servers.setProfile(otherPin, "nick", "Nia");
        servers.makeContacts(pin, otherPin);
        Xmpp.Room mine = room(pin, "Mine"), theirs = room(otherPin, "Theirs");
        mine.affiliations.put(jid(otherPin), "member");
        theirs.affiliations.put(jid(pin), "member");
        theirs.allowInvites = false;
        signIn(me);
        GroupMembersActivity a = Host.launch(GroupMembersActivity.class, new Intent().putExtra("extra_group_jid", mine.jid));
        ListView list = members(a, 2);
        // Item 0 is this account itself, given as its bare jid.
        assertEquals(jid(pin), list.getAdapter().getItem(0));
        // The nickname can arrive after the entry is listed, so row 1 is polled until it reads
        // "Nia".
        assertTrue(Host.waitFor(() -> "Nia".equals(row(list, 1)), 15000));
        View invite = a.findViewById(R.id.rightButton);
        // In the room this account owns, the invite button is shown, and it opens GroupAddMembers
        // for the same room.
        assertEquals(View.VISIBLE, invite.getVisibility());
        invite.performClick();
        Intent next = nextStarted(a);
        assertEquals(GroupAddMembers.class.getName(), next.getComponent().getClassName());
        assertEquals(mine.jid, next.getStringExtra("extra_group_jid"));

        GroupMembersActivity b = Host.launch(GroupMembersActivity.class, new Intent().putExtra("extra_group_jid", theirs.jid));
        members(b, 2);
        // In the other room, where this account is only a member and allowInvites is false, the
        // invite button is gone.
        assertEquals(View.GONE, b.findViewById(R.id.rightButton).getVisibility());
    }

    @Test
    public void theOwnerHandsOwnershipOver() throws Exception {
        String me = email("gw"), other = email("gx");
        String pin = account(me), otherPin = account(other);
        Xmpp.Room r = room(pin, "Handover");
        r.affiliations.put(jid(otherPin), "member");
        signIn(me);
        GroupMembersActivity a = Host.launch(GroupMembersActivity.class,
                new Intent().putExtra("extra_group_jid", r.jid).putExtra("extra_change_owner", true));
        ListView list = members(a, 2);
        // Position 1 is the other member; confirming the dialog hands ownership over and finishes
        // the screen.
        list.performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(a::isFinishing, 15000));
        synchronized (servers) {
            assertEquals("owner", r.affiliations.get(jid(otherPin)));
            // After the handover the former owner remains in the room as a member.
            assertEquals("member", r.affiliations.get(jid(pin)));
        }
    }

    @Test
    public void pickedContactsGetTheInvitation() throws Exception {
        String me = email("gi"), friend = email("gf");
        String pin = account(me), friendPin = account(friend);
        servers.setProfile(friendPin, "nick", "Fay");
        servers.makeContacts(pin, friendPin);
        Xmpp.Room r = room(pin, "Party");
        signIn(me);
        awaitContact(friendPin, "Fay");
        GroupAddMembers a = Host.launch(GroupAddMembers.class, new Intent().putExtra("extra_group_jid", r.jid));
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.contactlistview);
        list.performItemClick(null, 2, 0); // group 0 "Invite", group 1 "Contacts", then Fay
        // After the pick, group 0 holds exactly one child, the contact to be invited.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        a.findViewById(R.id.rightButton).performClick();
        assertTrue(Host.waitFor(a::isFinishing, 15000));
        // The toast names the invitee by nickname, not by pin.
        assertEquals(a.getString(R.string.YOUR_INVITATION_HAS_BEEN_SENT_TO, "Fay"), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.waitFor(() -> {
            synchronized (servers) {
                // Both must hold: an invite from this account for the room waits in the friend's
                // offline list, and the friend is already a member of the room.
                return servers.account(friendPin).offline.stream().anyMatch(m -> m.contains("<invite")
                        && m.contains(r.jid) && m.contains("from='" + jid(pin))) && "member".equals(r.affiliations.get(jid(friendPin)));
            }
        }, 10000));
    }

    @Test
    public void leavingTheInviteScreenEndsTheThreadOfItsList() throws Exception {
        String me = email("gl");
        Xmpp.Room r = room(account(me), "Leave");
        signIn(me);
        // The threads alive before the screen is built form the baseline that listThreadsEnd is
        // given.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // setup, pause, stop and destroy run the whole lifecycle at once, so the screen has been
        // left before the threads are checked.
        Robolectric.buildActivity(GroupAddMembers.class, new Intent().putExtra("extra_group_jid", r.jid)).setup().pause().stop().destroy();
        assertTrue(listThreadsEnd(before));
    }
}
