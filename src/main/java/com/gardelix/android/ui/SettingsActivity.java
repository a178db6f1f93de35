/*
 * Shows the preferences defined in R.xml.preferences; PreferenceActivity saves each change to the
 * app's default shared preferences.
 */
package com.gardelix.android.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.gardelix.android.R;

/**
 * The settings screen; the preferences are read where they are used.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
