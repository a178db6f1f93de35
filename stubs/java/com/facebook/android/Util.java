// Stands in for the Facebook Android SDK's com.facebook.android.Util: the JSON reply parser.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	/**
	 * Throws FacebookError when the reply is an error object.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		}
		return json;
	}
}
