/*
 * Holds an icon, title and accessory view for one option list row and copies the icon and title
 * onto a given row view when it is bound.
 */
package com.gardelix.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardelix.android.R;

public class OptionListItemView {
	
	private Drawable mIcon = null;
	private CharSequence mTitle = null;
	private View mAccessory = null;

	public OptionListItemView(Context context) {
		this(context, null);
	}
	
	/**
	 * The context and attributes are accepted but not stored, so every field starts as null until
	 * its setter is called.
	 */
	public OptionListItemView(Context context, AttributeSet attrs) {
	}
	
	/**
	 * Looks up the icon and title by id inside the passed view, skipping any that view lacks; a
	 * null icon or title is still applied as-is.
	 */
	protected void onBindView(View view) {
		ImageView iconView = (ImageView)view.findViewById(R.id.icon);
		if(iconView != null) {
			iconView.setImageDrawable(getIcon());
		}
		final TextView titleView = (TextView)view.findViewById(R.id.title);
		if(titleView != null) {
			titleView.setText(getTitle());
		}
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}
	
	public Drawable getIcon() {
		return mIcon;
	}
	
	public void setTitle(CharSequence title) {
		mTitle = title;
	}
	
	public CharSequence getTitle() {
		return mTitle;
	}
	
	public void setAccessory(View accessory) {
		mAccessory = accessory;
	}
	
	public View getAccessory() {
		return mAccessory;
	}
	
}
