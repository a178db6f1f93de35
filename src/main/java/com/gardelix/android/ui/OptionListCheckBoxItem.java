/*
 * A check-box option list item with no behaviour of its own: both constructors pass straight to
 * OptionListItemView, so binding works identically.
 */
package com.gardelix.android.ui;

import android.content.Context;
import android.util.AttributeSet;

public class OptionListCheckBoxItem extends OptionListItemView {

	public OptionListCheckBoxItem(Context context) {
		this(context, null);
	}
	
	public OptionListCheckBoxItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
}
