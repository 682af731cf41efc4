// Stands in for support-v4 ViewCompat (minified names).
package com.ralbetec.support.v4.view;

import android.view.View;

public final class y {
	public static void b(View view) { view.postInvalidateOnAnimation(); }
}
