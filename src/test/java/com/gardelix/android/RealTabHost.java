/*
 * Shadow that lets the framework's real TabHost code run in place of Robolectric's default shadow.
 */
package com.gardelix.android;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the framework's own TabHost run in place of Robolectric's, which adds no tab indicators. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /**
     * Declares TabSpec as implemented too, with no shadow methods of its own.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
