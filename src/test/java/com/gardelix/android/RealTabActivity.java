package com.gardelix.android;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Lets the framework's own TabActivity find its TabHost, in place of Robolectric's. */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivity {
}
