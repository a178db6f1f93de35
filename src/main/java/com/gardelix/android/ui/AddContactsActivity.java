/*
 * Displays the add_contacts_view layout as a screen, with no further setup or behavior.
 */
package com.gardelix.android.ui;

import android.app.Activity;
import android.os.Bundle;

import com.gardelix.android.R;

public class AddContactsActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Runs after super.onCreate so the activity is initialized before its content view is set.
		setContentView(R.layout.add_contacts_view);
	}

}
