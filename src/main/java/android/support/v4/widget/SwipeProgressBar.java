/*
 * Drives a progress animation on a host View: start and stop set the timing state, and each draw
 * call reads the clock, paints a background fill and up to five scaled circles, then asks the view
 * for another frame. The only state shared between calls is running, startTime, endTime and
 * radius. Drawing depends on setBounds having given clipBounds a size. setColors may be called at
 * any time, because the colors are read again on every frame.
 */
package android.support.v4.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Draws a looping animation of growing circles in four colors, clipped to the rectangle from
 * setBounds; before setBounds the clip is empty.
 */
final class SwipeProgressBar {
	/**
	 * Used both for scaling the circles and for the width of the fade-out layer.
	 */
	private static final Interpolator INTERPOLATOR = BakedBezierInterpolator.getInstance();
	private static final int COLOR_A = 0xB3000000;
	private static final int COLOR_B = 0x80000000;
	private static final int COLOR_C = 0x4D000000;
	private static final int COLOR_D = 0x1A000000;
	private static final int DURATION_FADE = 1000;
	/**
	 * One full cycle of four quarter segments; pointStart maps it onto 0 to 100.
	 */
	private static final int DURATION_CYCLE = 2000;

	/**
	 * One Paint is reused for every circle, and each draw sets its color first.
	 */
	private final Paint paint = new Paint();
	private final RectF layerBounds = new RectF();

	private float radius;
	private int color1;
	private int color2;
	private int color3;
	private int color4;
	/**
	 * Clock reference for the cycle, taken from AnimationUtils; setRadius sets it to zero.
	 */
	private long startTime;
	/**
	 * Nonzero while the fade after stop() is playing; draw resets it to 0 once 1000 ms have
	 * passed.
	 */
	private long endTime;
	private boolean running;
	private View view;
	/**
	 * Its size comes only from setBounds; left and top are always 0.
	 */
	private Rect clipBounds = new Rect();

	/**
	 * Starts with the four default colors. The view must not be null, because every state change
	 * invalidates it.
	 */
	public SwipeProgressBar(View view) {
		this.view = view;
		color1 = COLOR_A;
		color2 = COLOR_B;
		color3 = COLOR_C;
		color4 = COLOR_D;
	}

	void setColors(int color1, int color2, int color3, int color4) {
		this.color1 = color1;
		this.color2 = color2;
		this.color3 = color3;
		this.color4 = color4;
	}

	/**
	 * Also zeroes startTime, so later draws measure the cycle from zero rather than from start().
	 */
	void setRadius(float maskRadius) {
		// draw paints the center circle from this value only when idle with radius in (0, 1], or
		// while fading with a layer.
		radius = maskRadius;
		startTime = 0;
		view.postInvalidateOnAnimation();
	}

	void start() {
		// Calls made while running are ignored, so the cycle is not restarted. Resetting radius
		// hides any center circle set earlier.
		if (!running) {
			radius = 0;
			startTime = AnimationUtils.currentAnimationTimeMillis();
			running = true;
			view.postInvalidate();
		}
	}

	/**
	 * No-op when not running; endTime starts the one-second fade that draw plays out.
	 */
	void stop() {
		if (running) {
			// With radius 0, the center circle is skipped during the fade unless setRadius sets it
			// again.
			radius = 0;
			endTime = AnimationUtils.currentAnimationTimeMillis();
			running = false;
			view.postInvalidate();
		}
	}

	private boolean isActive() {
		return running || endTime > 0;
	}

	void draw(Canvas c) {
		// Before setBounds both are 0, so the circles center on the origin.
		int width = clipBounds.width();
		int height = clipBounds.height();

		// These are integer halves: a width of 101 gives a center x of 50, which is also the full
		// radius of every circle.
		int cCircleX = width / 2;
		int cCircleY = height / 2;

		// saveCount marks the state before the clip, and the final restoreToCount returns the
		// canvas to it.
		int saveCount = c.save();
		c.clipRect(clipBounds);

		if (running || endTime > 0) {

			long now = AnimationUtils.currentAnimationTimeMillis();

			// timePast stays in [0, 2000), so pointStart runs 0 to just under 100; at 1500 ms it
			// is 75.
			long timePast = (now - startTime) % DURATION_CYCLE;
			// each round has 4 animation steps have a length of 500ms
			long seg = (now - startTime) / DURATION_CYCLE;
			// Example: 3300 ms after startTime gives timePast 1300, seg 1 and pointStart 65.
			float pointStart = timePast / 20f;

			boolean layered = false;

			// After stop(), draw through a transparent layer that widens from the center
			if (!running) {
				// Is the animation already finished?
				if (now - endTime >= DURATION_FADE) {
					// Clearing endTime ends the fade, so later draws take the idle branch.
					endTime = 0;
					return;
				}
				// calculate percentage from the end animation
				float percentLimited = ((now - endTime) % DURATION_FADE) / 10f / 100;
				// Example: 250 ms after stop gives percentLimited 0.25, and scaleAmount is the
				// interpolated 0.25 times the half width.
				float scaleAmount = INTERPOLATOR.getInterpolation(percentLimited) * cCircleX;

				// layerBounds is reused on each frame rather than allocated in draw.
				layerBounds.set(cCircleX - scaleAmount, 0, cCircleX + scaleAmount, height);
				// saveCount predates this layer, so the restoreToCount calls below also pop it.
				c.saveLayerAlpha(layerBounds, 0, 0);
				layered = true;
			}

			// The first cycle always fills with color1; later cycles change fill every quarter.
			if (seg == 0) {
				// With seg 1 and pointStart 65 (3300 ms), the fill below is color2.
				c.drawColor(color1);
			} else if (pointStart >= 0f && pointStart < 25f) {
				c.drawColor(color4);
			} else if (pointStart >= 25f && pointStart < 50f) {
				c.drawColor(color1);
			} else if (pointStart >= 50f && pointStart < 75f) {
				c.drawColor(color2);
			} else {
				c.drawColor(color3);
			}

			// Circles are drawn in this order, so a later one covers earlier ones where they
			// overlap. At pointStart 30 only color2 and color3 are drawn, with color3 on top.
			if (pointStart >= 0f && pointStart <= 25f) {
				// Each circle grows over 50 points of pointStart. This one finishes the color1
				// circle begun at 75 last cycle: pointStart 10 gives 0.7.
				drawCircle(c, cCircleX, cCircleY, color1, ((pointStart + 25f) * 2) / 100f);
			}

			if (pointStart >= 0f && pointStart <= 50f) {
				// pointStart 20 gives 0.4.
				drawCircle(c, cCircleX, cCircleY, color2, (pointStart * 2) / 100f);
			}

			if (pointStart >= 25f && pointStart <= 75f) {
				// pointStart 60 gives 0.7.
				drawCircle(c, cCircleX, cCircleY, color3, ((pointStart - 25f) * 2) / 100f);
			}

			if (pointStart >= 50f && pointStart <= 100f) {
				// pointStart 90 gives 0.8.
				drawCircle(c, cCircleX, cCircleY, color4, ((pointStart - 50f) * 2) / 100f);
			}

			if (pointStart >= 75f && pointStart <= 100f) {
				// At pointStart 100 this is 0.5, the same value the first circle starts from at 0,
				// so the color1 circle carries into the next cycle.
				drawCircle(c, cCircleX, cCircleY, color1, ((pointStart - 75f) * 2) / 100f);
			}

			// Pops the layer and clip so the center circle is drawn outside the layer.
			if (radius > 0 && layered) {
				// Restoring, then saving and clipping again, leaves one open save, so the
				// restoreToCount at the end stays balanced.
				c.restoreToCount(saveCount);
				saveCount = c.save();
				c.clipRect(clipBounds);
				drawCenterCircle(c, cCircleX, cCircleY);
			}

			// Keep going!
			view.postInvalidateOnAnimation();
		} else {
			// When idle, only a radius in (0, 1] is drawn; 1 gives half the clip width.
			if (radius > 0 && radius <= 1) {
				drawCenterCircle(c, cCircleX, cCircleY);
			}
		}
		c.restoreToCount(saveCount);
	}

	private void drawCenterCircle(Canvas canvas, int centerX, int centerY) {
		paint.setColor(color1);
		// radius 0.5 with a width of 200 gives a circle of radius 50.
		canvas.drawCircle(centerX, centerY, centerX * radius, paint);
	}

	private void drawCircle(Canvas c, float originX, float originY, int color, float percent) {
		paint.setColor(color);
		// save and restore keep the translate and scale from reaching later drawing.
		c.save();
		c.translate(originX, originY);

		// percent stays in [0, 1] for every caller in draw.
		float interpolatedRatio = INTERPOLATOR.getInterpolation(percent);

		c.scale(interpolatedRatio, interpolatedRatio);
		// The circle is drawn at the origin with radius originX, so after scaling its radius is
		// originX times the interpolated ratio.
		c.drawCircle(0, 0, originX, paint);
		c.restore();
	}

	/**
	 * Only the size is stored and nothing is invalidated, so the new bounds show on the next draw.
	 */
	void setBounds(int w, int h) {
		clipBounds.left = 0;
		clipBounds.top = 0;
		clipBounds.right = w;
		clipBounds.bottom = h;
	}
}
