// Stands in for support-v4 BakedBezierInterpolator, the curve SwipeProgressBar animates with; the curve is a guess.
package android.support.v4.widget;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

final class BakedBezierInterpolator {
	static Interpolator getInstance() { return new PathInterpolator(0.4f, 0f, 0.2f, 1f); }
}
