/*
 * Base class for tests that run the app on a phone with an SMS content store. store registers the
 * provider for the SMS authority. sms and box write and read messages through the content
 * resolver, and mode reads the app's own contact table. Subclasses set main after signing in. The
 * Chats helpers then switch main to the Chats tab, lay its list out at 480 by 800, and read or tap
 * rows by the name they show. pause and resume drive the activity lifecycle through Robolectric's
 * controller, so the app runs its lifecycle code as it would when another screen covers it.
 */
package com.gardelix.android.phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import com.gardelix.android.R;
import com.gardelix.android.database.LiveProfileDBHelper;
import com.gardelix.android.ui.ChatActivity;
import com.gardelix.android.ui.MainActivity;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import stubserver.SmsProvider;

/** A phone with its own SMS store (the stand-in provider) and a user of the app on it. */
public abstract class PhoneTest extends AppTest {
    /**
     * The signed-in main screen. smsSupportOn, chats, chat and open need it set first.
     */
    protected MainActivity main;

    protected static void store() {
        Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITIES);
    }

    /** Puts an SMS in a box of the phone's store (inbox, sent), as the radio or the messaging app would. */
    protected static void sms(String box, String address, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        LiveProfile.getApplication().getContentResolver().insert(Uri.parse("content://sms/" + box), v);
    }

    /** The box (type) the phone's store keeps the SMS with this body in, or null. */
    protected static String box(String body) {
        try (Cursor c = LiveProfile.getApplication().getContentResolver().query(Uri.parse("content://sms"), new String[] { "type" },
                "body=?", new String[] { body }, null)) {
            // Only the first row with this body is read, so bodies must be unique within a test.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The presence mode the app keeps for a contact. */
    protected static int mode(String pin) {
        try (Cursor c = LiveProfileDBHelper.getInstance(LiveProfile.getApplication()).getReadableDatabase()
                .rawQuery("SELECT mode FROM contact WHERE pin=?", new String[] { pin.toLowerCase() })) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** Menu, Settings, ticks "Text messages", back. */
    protected void smsSupportOn() throws Exception {
        shadowOf((Activity) main).clickMenuItem(R.id.menu_settings);
        // main is paused before Settings comes up and resumed after Settings finishes, so the
        // app's resume code runs with the new setting.
        pause(main);
        PreferenceActivity settings = (PreferenceActivity) Host.launchNext(main);
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The preference is found by identity among the adapter's items. Clicking its row
            // toggles it, so this turns support on only when it starts off.
            if (settings.findPreference("settings_key_smsmms_support") == list.getAdapter().getItem(i)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        settings.finish();
        resume(main);
    }

    /** The screen goes to the background (another one opens) and comes back, as the system runs it. */
    protected static void pause(Activity a) {
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(a), "controller")).pause();
        // The controller is read from the shadow by reflection, so an activity that is already
        // running can be paused. Idling then runs what pausing posted.
        Host.idle();
    }

    protected static void resume(Activity a) {
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(a), "controller")).resume();
        Host.idle();
    }

    /** The names the Chats tab shows, top to bottom. */
    protected List<String> chats() {
        List<String> names = new ArrayList<>();
        // The names come from rows(), so calling chats also switches main to the Chats tab.
        for (View row : rows()) names.add(text(row, R.id.contactlistpseudo));
        return names;
    }

    /** The Chats row showing {@code name}: its snippet and unread count. */
    protected String chat(String name) {
        // indexOf gives -1 for a name that is not shown, and get then throws.
        View row = rows().get(chats().indexOf(name));
        boolean unread = row.findViewById(R.id.new_messages).getVisibility() == View.VISIBLE;
        // Example: a row with snippet "See you" and a visible unread count of 1 gives "See you
        // (1)". A hidden count adds nothing.
        return text(row, R.id.contactlistmsgperso) + (unread ? " (" + text(row, R.id.new_messages) + ")" : "");
    }

    private List<View> rows() {
        // Selecting the tab and laying the list out makes its rows exist as children. Children
        // without a name view are skipped.
        main.getTabHost().setCurrentTab(MainActivity.TAB_CHATS);
        ExpandableListView list = main.findViewById(R.id.contactlist);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.contactlistpseudo) != null) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the Chats row showing {@code name}; returns the chat it opens. */
    protected ChatActivity open(String name) throws Exception {
        int row = chats().indexOf(name);
        assertTrue(name, row >= 0);
        ExpandableListView list = main.findViewById(R.id.contactlist);
        // The name's index is taken as the child index in group 0 and converted to a flat
        // position. Subtracting the first visible position gives the child view to click.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, row));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
        // main is paused as the chat opens. Callers resume it when they come back.
        pause(main);
        return (ChatActivity) Host.launchNext(main);
    }

    /** The bodies the chat shows, top to bottom. */
    protected static List<String> bodies(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.chat_messages);
        List<String> b = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built from the adapter directly, so rows outside the visible area are
            // included too.
            TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.chatmessagetext);
            b.add(t.getText().toString());
        }
        return b;
    }
}
