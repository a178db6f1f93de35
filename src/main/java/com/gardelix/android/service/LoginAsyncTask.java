/*
 * Runs connect and then login on the service's connection, and skips login when connect fails.
 * Each step is reported through a progress value, and the task returns whether both steps
 * succeeded.
 */
package com.gardelix.android.service;

import android.os.AsyncTask;

import com.gardelix.android.LiveProfile;

/**
 * Connects and logs in off the UI thread. Progress values index R.array.loganim_state: 0
 * connecting, 1 authenticating, 2 success, 3 failure.
 */
public class LoginAsyncTask extends AsyncTask<LiveProfileService, Integer, Boolean> {

	@Override
	protected Boolean doInBackground(LiveProfileService... params) {
		// The caller may pass null when its service binding has not completed yet.
		LiveProfileService service = params[0] != null ? params[0] : LiveProfile.getApplication().getService();
		// With no service at all the task returns false without publishing any progress, so no
		// failure state is shown.
		if (service == null) {
			return false;
		}
		XmppConnectionAdapter connection = service.getConnection();
		publishProgress(0);
		boolean result = connection.connect();
		if (result) {
			publishProgress(1);
			result = connection.login();
		}
		publishProgress(result ? 2 : 3);
		return result;
	}
}
