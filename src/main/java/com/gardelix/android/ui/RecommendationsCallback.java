/*
 * Links the recommendation request to its result: RecommendationsResponseListener calls it and
 * RecommendationsAdapter implements it.
 */
package com.gardelix.android.ui;

import com.gardelix.android.database.Contact;

import java.util.List;

/**
 * Answers UserRecommendationsActivity.requestRecommendations once, off the UI thread or on it;
 * null when no answer came in time or the server refused.
 */
interface RecommendationsCallback {
	void onRecommendations(List<Contact> contacts);
}
