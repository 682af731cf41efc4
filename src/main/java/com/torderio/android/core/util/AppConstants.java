/*
 * Holds the device's API level, read once when the class loads.
 */
package com.torderio.android.core.util;

import android.os.Build;

public final class AppConstants {
	/** API level of the device the SDK runs on. */
	public static final int SDK_VERSION = Build.VERSION.SDK_INT;
}
