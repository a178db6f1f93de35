/*
 * Helpers shared by the main-screen tests: a sample JPEG, finding list rows by the text they show,
 * waiting for a contact row, tapping rows, context menu items and dialog buttons, and reading a
 * contact's presence level. A ListView only creates row views during layout, so row lookups
 * measure and lay the list out first. Actions that post UI work end with Host.idle before
 * returning.
 */
package com.gardelix.android.main;

import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import com.gardelix.android.Host;
import com.gardelix.android.R;
import java.io.ByteArrayOutputStream;
import java.util.function.Predicate;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a user sees on the main screen's lists, read from their rows. */
final class Ui {
    private Ui() {}

    /** A small real JPEG, as a camera or gallery would hold. */
    static byte[] jpeg() {
        // Filled with one colour and compressed at quality 90, so the bytes form a genuine JPEG
        // with a normal header.
        Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Lays the list out as the screen would and returns the row showing {@code name} (in the given id), or null. */
    static View row(AbsListView list, int id, String name) {
        // An exact 480 by 800 size: only rows that fit in that height get views, so a row further
        // down comes back as null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Matching is by exact text equality, so "Bob" does not find "Bob Smith".
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), id))) return list.getChildAt(i);
        }
        return null;
    }

    /** Waits until the contact list shows a row for {@code name} that passes {@code test}. */
    static boolean waitRow(AbsListView list, String name, Predicate<View> test) throws InterruptedException {
        // Looks the row up by nick and lays the list out again on each try, so rows added or
        // changed since the last try are seen.
        return Host.waitFor(() -> {
            View row = row(list, R.id.contactlistpseudo, name);
            return row != null && test.test(row);
        }, 30000);
    }

    /** Long-presses a row of the list and picks the context menu item {@code itemId}. */
    static void contextItem(AbsListView list, View row, int itemId) {
        list.showContextMenuForChild(row);
        Host.idle();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by menu id, not by title; if no item has the id, an AssertionError
            // ends the test.
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    /** Taps the button of the dialog shown last. */
    static void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        Host.idle();
    }

    /** The text of the TextView {@code id} in {@code v} (id 0: {@code v} itself, e.g. a list header). */
    static String text(View v, int id) {
        // A missing view and a view that is not a TextView both give null, so callers compare with
        // "x".equals(...).
        View t = id == 0 ? v : v.findViewById(id);
        return t instanceof TextView ? ((TextView) t).getText().toString() : null;
    }

    /** Taps a row of the list, as a finger would. */
    static void tap(AbsListView list, View row) {
        // The position comes from the row's place in the list; the id argument is always 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Host.idle();
    }

    /** The presence level of a contact row's status icon. */
    static int level(View row) {
        // The level is read from the left compound drawable of the nick text.
        return ((TextView) row.findViewById(R.id.contactlistpseudo)).getCompoundDrawables()[0].getLevel();
    }
}
