/*
 * Lays an onboarding list out at a fixed 480 by 800 size so that its rows exist as child views,
 * then finds a row by the name it shows and returns that row's button.
 */
package com.gardelix.android.onboard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.gardelix.android.R;

/** Finds what a user sees in a list of the onboarding screens. */
final class Lists {
    private Lists() {}

    /** Lays the list out as the screen shows it. */
    static ViewGroup layout(ViewGroup list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The row button (ADD or INVITE) on the row showing {@code name}, or null. */
    static Button button(ViewGroup list, String name) {
        // Laying out first lets the list build its row views. The search covers only the children
        // the list holds after that, and it returns the button of the first match.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView n = row.findViewById(R.id.contactlistpseudo);
            if (n != null && name.contentEquals(n.getText())) return row.findViewById(R.id.contactlistbutton);
        }
        return null;
    }
}
