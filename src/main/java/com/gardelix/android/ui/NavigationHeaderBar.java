package com.gardelix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardelix.android.R;

/**
 * Header with left button, title and right button taken from the inflated children. The getters
 * return null before onFinishInflate.
 */
public class NavigationHeaderBar extends RelativeLayout {
	private Button mLeftButton;
	private Button mRightButton;
	private TextView mTitleTextView;
	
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
}
