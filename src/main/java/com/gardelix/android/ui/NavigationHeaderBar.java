/*
 * A header bar for navigation screens that finds its left and right buttons, title text and a
 * center view stub once inflation finishes, then lets callers set the title, reach the buttons to
 * wire them up, and choose a layout for the center slot.
 */
package com.gardelix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardelix.android.R;

public class NavigationHeaderBar extends RelativeLayout {
	private Button mLeftButton;
	private Button mRightButton;
	private TextView mTitleTextView;
	private ViewStub mCenterStub;
	
	public NavigationHeaderBar(Context context) {
		this(context, null);
	}
	
	public NavigationHeaderBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mLeftButton = (Button)findViewById(R.id.leftButton);
		mTitleTextView = (TextView)findViewById(R.id.title);
		mRightButton = (Button)findViewById(R.id.rightButton);
		mCenterStub = (ViewStub)findViewById(R.id.navigation_center_stub);
	}
	
	public void setTitle(String title) {
		mTitleTextView.setText(title);
	}

	public Button getLeftButton() {
		return mLeftButton;
	}

	public Button getRightButton() {
		return mRightButton;
	}

	/**
	 * Only sets the stub's layout resource; the caller inflates the returned stub to put that
	 * layout into the center slot.
	 */
	public ViewStub setCenterLayout(int layoutId) {
		mCenterStub.setLayoutResource(layoutId);
		return mCenterStub;
	}
}
