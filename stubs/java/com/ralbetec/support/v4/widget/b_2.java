// Stands in for support-v4 BakedBezierInterpolator (minified); the curve is a guess.
package com.ralbetec.support.v4.widget;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

final class b_2 {
	static Interpolator a() { return new PathInterpolator(0.4f, 0f, 0.2f, 1f); }
}
