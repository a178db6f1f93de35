package com.gardelix.android.ui;

import android.view.View;

/**
 * Finishes UserRecommendationsActivity when the view it is set on is clicked.
 */
final class RecommendationsBackListener implements View.OnClickListener {
	private final UserRecommendationsActivity mActivity;

	RecommendationsBackListener(UserRecommendationsActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onClick(View view) {
		mActivity.finish();
	}
}
