// Stands in for the Facebook Android SDK's com.facebook.android.Facebook: sign-in and Graph API requests over HTTPS.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {
	private static final String GRAPH_URL = "https://graph.facebook.com/";

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String mAppId;
	private String mAccessToken;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void authorize(Activity activity, DialogListener listener) {
		authorize(activity, new String[0], listener);
	}

	/**
	 * Asks for a token on a background thread; the listener is called on the main thread.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		// The activity is unused and nothing is shown, unlike the SDK, which signs the user in
		// through the Facebook app or a dialog; here the app id is posted straight to
		// oauth/access_token.
		final Bundle params = new Bundle();
		params.putString("client_id", mAppId);
		params.putString("scope", TextUtils.join(",", permissions));
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			try {
				setAccessToken(Util.parseJson(send("oauth/access_token", params, "POST")).getString("access_token"));
				Bundle values = new Bundle();
				values.putString("access_token", mAccessToken);
				handler.post(() -> listener.onComplete(values));
			} catch (FacebookError e) {
				handler.post(() -> listener.onFacebookError(e));
			} catch (JSONException e) {
				handler.post(() -> listener.onFacebookError(new FacebookError(e.getMessage())));
			} catch (IOException e) {
				handler.post(() -> listener.onError(new DialogError(e.getMessage())));
			}
		}).start();
	}

	/**
	 * Empty, unlike the SDK, where this completes a sign-in made in the Facebook app.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String path) throws IOException {
		return request(path, new Bundle(), "GET");
	}

	public String request(String path, Bundle params, String method) throws IOException {
		Bundle p = new Bundle(params);
		p.putString("access_token", mAccessToken);
		return send(path, p, method);
	}

	/**
	 * Sends the params form-encoded (in the query for GET) and returns the reply body, whatever the status.
	 */
	private static String send(String path, Bundle params, String method) throws IOException {
		StringBuilder form = new StringBuilder();
		for (String key : params.keySet()) {
			form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
		}
		boolean get = "GET".equals(method);
		HttpURLConnection c = (HttpURLConnection) new URL(GRAPH_URL + path + (get ? "?" + form : "")).openConnection();
		c.setRequestMethod(method);
		if (!get) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
		}
		InputStream in = (c.getResponseCode() < 400) ? c.getInputStream() : c.getErrorStream();
		try {
			return (in == null) ? "" : new String(in.readAllBytes(), "UTF-8");
		} finally {
			c.disconnect();
		}
	}
}
