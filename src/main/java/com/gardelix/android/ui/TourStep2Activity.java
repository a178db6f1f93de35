/*
 * Shows the second tour step: an address book view that is handed the bound service and told to
 * scan, over a horizontally tiled striped background. The Done button only closes the screen.
 */
package com.gardelix.android.ui;

import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.gardelix.android.R;
import com.gardelix.android.app.ServiceActivity;

public class TourStep2Activity extends ServiceActivity implements View.OnClickListener {

	private final static String TAG = TourStep2Activity.class.getSimpleName();
	
	AddressBookScanView mAddressBook = null;
	NavigationHeaderBar mHeader;
	Button mDoneButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tour_step2_activity);
		
		mHeader = (NavigationHeaderBar) findViewById(R.id.header);
		
		// set the header for the top
		mHeader.setTitle("Address Book");
		mDoneButton = mHeader.getRightButton();
		mDoneButton.setVisibility(View.VISIBLE);
		mDoneButton.setText("Done");
		mDoneButton.setOnClickListener(this);
		
		mAddressBook = (AddressBookScanView) findViewById(R.id.addressbook);
		
		// Only the X tile mode is set, so the stripe repeats horizontally.
		BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.striped_background));  
		background.setTileModeX(Shader.TileMode.REPEAT);
		findViewById(R.id.tourstep2).setBackgroundDrawable(background);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	/**
	 * Guards the scan so that a repeated onServiceConnected call does not start another scan. It
	 * is not saved across recreation, so a new instance scans again.
	 */
	private boolean didScan = false;
	@Override
	protected void onServiceConnected() {
		if(mService != null) {
			mAddressBook.setService(mService);
			
			if(!didScan) {
				mAddressBook.scan();
				didScan = true;
			}
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
