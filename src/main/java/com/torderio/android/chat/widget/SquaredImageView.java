package com.torderio.android.chat.widget;

import android.content.Context;
import android.widget.ImageView;

/** ImageView whose height always equals its measured width. */
public class SquaredImageView extends ImageView {
	public SquaredImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
