/*
 * Changes only measurement, leaving drawing and scaling to ImageView.
 */
package com.torderio.android.media.widget;

import android.content.Context;
import android.widget.ImageView;

/** Square grid thumbnail: the height follows the column width. */
public class ThumbImageView extends ImageView {
	public ThumbImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed as the height spec too, so an exact width of 240 gives 240x240.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
