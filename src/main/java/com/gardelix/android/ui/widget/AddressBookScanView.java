/*
 * An expandable list that runs an address-book scan as a background task and shows the two result
 * lists the task returns. The constructor wires one adapter as both data source and child-click
 * handler. startScan launches the task, which reports back through onScanResult.
 * showProgressDialog and dismissProgressDialog keep at most one progress dialog, held in
 * progressDialog. The hosting context must be an Activity, because the constructor casts it to
 * one.
 */
package com.gardelix.android.ui.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.gardelix.android.R;
import com.gardelix.android.service.LiveProfileService;

import java.util.ArrayList;
import java.util.List;

public class AddressBookScanView extends ExpandableListView {
	final static String TAG = AddressBookScanView.class.getSimpleName();
	
	protected LiveProfileService service;
	protected Activity activity;
	protected ProgressDialog progressDialog;
	protected AddressBookAdapter adapter;
	//--------------------------------------------------------------------------------------------
	public AddressBookScanView(Context context) {
		this(context, null);
	}//--------------------------------------------------------------------------------------------
	public AddressBookScanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating this view with a context that is not an Activity makes this cast throw
		// ClassCastException.
		activity = (Activity) context;
		// Removing the group indicator, scrollbar and dividers leaves all row appearance to the
		// adapter's views.
		setGroupIndicator(null);
		setVerticalScrollBarEnabled(false);
		setDivider(null);
		setDividerHeight(0);
		adapter = new AddressBookAdapter(this);
		setAdapter(adapter);
		setOnChildClickListener(adapter);
	}//--------------------------------------------------------------------------------------------
	public void setService(LiveProfileService service) {
		this.service = service;
		
	}//--------------------------------------------------------------------------------------------
	public void startScan() {
		// start the address book scan
		new AddressBookScanTask(this).execute();
	}//--------------------------------------------------------------------------------------------
	protected void showProgressDialog(String title, String message) {
		// An existing dialog is reused, so repeated calls never stack dialogs; the title and
		// message take effect only when the dialog is first created.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(activity, title, message);
			progressDialog.setCancelable(true);
		}
		progressDialog.show();
	}//--------------------------------------------------------------------------------------------
	protected void dismissProgressDialog() {
		if (progressDialog != null) {
			// Errors from dismiss are swallowed, and the field is cleared either way, so the next
			// show builds a new dialog.
			try { progressDialog.dismiss();
			} catch (Exception ex) {}
			progressDialog = null;
		}
	}//--------------------------------------------------------------------------------------------
	protected void onScanResult(ArrayList results, Exception ex) {
		// update the list with scan results
		if (results == null) {
			dismissProgressDialog();
			return;
			
		} else {
			// results must hold the match list at index 0 and the invite list at index 1; ex is
			// not read here.
			List matches = (List) results.get(0);
			List invites = (List) results.get(1);
		
			// When both lists are empty, a toast is shown and the adapter keeps whatever it showed
			// before.
			if (matches.size() == 0 && invites.size() == 0) {
				Toast.makeText(activity, activity.getText(R.string.NO_RESULTS_FOUND), Toast.LENGTH_SHORT).show();
				dismissProgressDialog();
			} else {
				adapter.setResults(matches, invites);
				dismissProgressDialog();
			}
		}
	}//--------------------------------------------------------------------------------------------
	
}
