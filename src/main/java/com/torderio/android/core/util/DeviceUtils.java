/*
 * Converts density-independent pixels to pixels and reads the screen size, all from the display
 * metrics of the given context's resources.
 */
package com.torderio.android.core.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Display measures of the device, in pixels.
 */
public final class DeviceUtils {

	/** At density 3.0, 8dp gives 24px; the fraction is dropped. */
	public static int dpToPx(Context context, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
