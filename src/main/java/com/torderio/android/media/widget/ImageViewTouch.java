/*
 * A zoomable image view that sends every touch first to a pinch detector and then, when no pinch
 * is under way, to a gesture detector for double taps and drags. Every change is applied to
 * userMatrix and pushed to the view with applyMatrix, and getScale reads back the current zoom.
 * Zoom is always kept between 1 and MAX_SCALE.
 */
package com.torderio.android.media.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/** Zoomable image: pinch to zoom (1x to 4x), drag to pan, double tap to zoom in or back out. */
public class ImageViewTouch extends ImageViewTouchBase {
	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public ImageViewTouch(Context context) {
		super(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The 1.01 threshold absorbs float drift near 1. At scale 1.005 the target is 2,
				// so the view zooms in; at scale 3 the target is 1, so the factor is 1/3.
				float target = getScale() > 1.01f ? 1f : DOUBLE_TAP_SCALE;
				zoomBy(target / getScale(), e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Dragging is ignored at fit scale, so an unzoomed image cannot be moved.
				if (getScale() <= 1f) return false;
				userMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}
		});
	}

	private void zoomBy(float factor, float x, float y) {
		float scale = getScale();
		// Clamped example: at scale 3 with factor 2, 6 becomes 4, and postScale applies 4/3 about
		// the focus point.
		float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
		userMatrix.postScale(target / scale, target / scale, x, y);
		applyMatrix();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// The gesture detector is skipped while a pinch is in progress, so two fingers don't also
		// pan or register a double tap.
		if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
		// Returning true keeps the whole touch stream coming to this view.
		return true;
	}
}
