/*
 * A header bar with left and right buttons and a center stub that callers fill with a layout of
 * their choice. The child views are looked up in onFinishInflate, so until inflation finishes the
 * getters return null and setCenterLayout throws.
 */
package com.gardelix.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.gardelix.android.R;

public class NavigationHeaderBar extends RelativeLayout {
	
	//--------------------------------------------------------------------------------------------
	public NavigationHeaderBar(Context context) {
		this(context, null);
	}//--------------------------------------------------------------------------------------------
	public NavigationHeaderBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	private Button leftButton;
	private Button rightButton;
	private ViewStub centerStub;
		
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		leftButton = (Button) findViewById(R.id.leftButton);
		rightButton = (Button) findViewById(R.id.rightButton);
		centerStub = (ViewStub) findViewById(R.id.navigation_center_stub);
	}
	
	/**
	 * Returns the stub itself, not the inflated center view. After inflate, the stub is no longer
	 * in the view hierarchy.
	 */
	public View getContent(){
		return centerStub;
	}

	/**
	 * Must be called before inflate() on the returned stub. A ViewStub inflates only once, so the
	 * center layout cannot change afterwards.
	 */
	public ViewStub setCenterLayout(int layoutId){
		centerStub.setLayoutResource(layoutId);
		return centerStub;
	}
	
	public Button getLeftButton(){
		return leftButton;
	}
	
	public Button getRightButton(){
		return rightButton;
	}
	
}
