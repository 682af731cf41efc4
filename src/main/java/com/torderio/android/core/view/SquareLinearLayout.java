/*
 * Measures with the width spec passed for both dimensions, so an exact width of 120px also gives a
 * height of 120px, and children are laid out in that square.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.widget.LinearLayout;

/** LinearLayout grid cell whose height equals its width. */
public class SquareLinearLayout extends LinearLayout {
	public SquareLinearLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
