/*
 * Wraps android.util.Log so that every call is dropped while the enabled flag is false. The tag is
 * either the fixed TAG or the runtime simple class name of a passed Context. Only the two debug
 * methods, the two info methods and warn(String) are public; the wtf, verbose and error methods
 * and warn(Context) can be called only inside this class.
 */
package com.torderio.android.core.util;

import android.content.Context;
import android.util.Log;

public final class AppLog {
	
    //------------------------------------------------------------
    //---------------------------- Fields ------------------------
    //------------------------------------------------------------
	private final static String TAG = "TordeRioLog";
	/**
	 * Every method checks this flag before logging, and no method here assigns it, so logging
	 * stays on.
	 */
	private static boolean enabled = true;
    
    //------------------------------------------------------------
    //-------------------------- Methods -------------------------
    //------------------------------------------------------------
	public AppLog() {
		
	}

	private static void wtf(Context context, String message) {
		if (enabled)
			Log.wtf(context.getClass().getSimpleName(), message);
	}
	
	private static void wtf(String message) {
		if (enabled)
			Log.wtf(TAG, message);
	}

	/**
	 * The tag is the concrete class of the Context, so passing a MainActivity logs under
	 * MainActivity instead of TAG.
	 */
	public static void debug(Context context, String message) {
		if (enabled)
			Log.d(context.getClass().getSimpleName(), message);
	}
	
	public static void debug(String message) {
		if (enabled)
			Log.d(TAG, message);
	}
	
	private static void verbose(Context context, String message) {
		if (enabled)
			Log.v(context.getClass().getSimpleName(), message);
	}
	
	private static void verbose(String message) {
		if (enabled)
			Log.v(TAG, message);
	}
	
	public static void info(Context context, String message) {
		if (enabled)
			Log.i(context.getClass().getSimpleName(), message);
	}
	
	public static void info(String message) {
		if (enabled)
			Log.i(TAG, message);
	}
	
	private static void warn(Context context, String message) {
		if (enabled)
			Log.w(context.getClass().getSimpleName(), message);
	}

	public static void warn(String message) {
		if (enabled)
			Log.w(TAG, message);
	}
	
	private static void error(Context context, String message) {
		if (enabled)
			Log.e(context.getClass().getSimpleName(), message);
	}
	
	private static void error(String message) {
		if (enabled)
			Log.e(TAG, message);
	}
}
