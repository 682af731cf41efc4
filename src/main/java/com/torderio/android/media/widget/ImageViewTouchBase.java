/*
 * Shows a drawable through one composed matrix: a base matrix that scales and centres the image by
 * the display type, followed by a user matrix that subclasses change for zoom and pan. A new
 * drawable, a new display type or a changed layout resets both matrices to start over. Every apply
 * first shifts the user matrix so the mapped image is centred on any axis where it is narrower
 * than the view, and has no gap at the view's edges on any axis where it is wider. The image view
 * then receives base times user.
 */
package com.torderio.android.media.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * ImageView drawn through a matrix: a base matrix that fits the image into the view (by the
 * display type) times a user matrix for zoom and pan, kept centred and inside the view.
 */
public class ImageViewTouchBase extends ImageView {

	public enum DisplayType {
		/** Scale the image so it fits the view, enlarging small images. */
		FIT_TO_SCREEN,
		/** Shrink images larger than the view; show smaller ones at their size. */
		FIT_IF_BIGGER
	}

	/**
	 * Fit-to-view scale and centring offset, rebuilt from the drawable's intrinsic size and the
	 * view size on every reset.
	 */
	private final Matrix baseMatrix = new Matrix();
	/**
	 * Zoom and pan, applied after the base matrix, so a scale of 1 here means the fitted size;
	 * applyMatrix may add a translation to it.
	 */
	protected final Matrix userMatrix = new Matrix();
	/**
	 * Holds base concatenated with user, rebuilt on each apply rather than allocated; it is also
	 * the matrix handed to setImageMatrix.
	 */
	private final Matrix displayMatrix = new Matrix();
	/**
	 * Scratch rectangle that receives the drawable's bounds after mapping, reused by every apply.
	 */
	private final RectF rect = new RectF();
	private DisplayType displayType = DisplayType.FIT_IF_BIGGER;

	public ImageViewTouchBase(Context context) {
		super(context);
		// setImageMatrix only takes effect under the MATRIX scale type, so it is set at
		// construction before any drawable arrives.
		setScaleType(ScaleType.MATRIX);
	}

	public void setDisplayType(DisplayType type) {
		displayType = type;
		resetMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only a change of bounds resets the matrices. Before the first layout the size is 0, so
		// an earlier reset leaves the base matrix as identity.
		if (changed) resetMatrix();
	}

	/** Zoom of the user matrix: 1 is the fitted size. */
	protected float getScale() {
		float[] values = new float[9];
		userMatrix.getValues(values);
		// Reads only the X scale entry; after a reset it is 1.
		return values[Matrix.MSCALE_X];
	}

	private void resetMatrix() {
		userMatrix.reset();
		baseMatrix.reset();
		Drawable drawable = getDrawable();
		int width = getWidth(), height = getHeight();
		// An unlaid-out view or a drawable without an intrinsic size (reported as -1 or 0) leaves
		// the base matrix as identity, which also keeps the divisions below away from zero.
		if (drawable != null && width > 0 && height > 0 && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			float dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
			// The smaller ratio keeps the whole image visible. For example, a 2160x1080 image in a
			// 1080x1920 view gives min(0.5, 1.78) = 0.5, so it is drawn at 1080x540 and then
			// offset by (0, 690) to centre it vertically.
			float scale = Math.min(width / dw, height / dh);
			// Under FIT_IF_BIGGER a 400x300 image in a 1080x1920 view would scale by 2.7. The
			// scale is capped to 1 instead, so the image keeps its size and is centred at (340,
			// 810).
			if (displayType == DisplayType.FIT_IF_BIGGER) scale = Math.min(scale, 1f);
			baseMatrix.setScale(scale, scale);
			baseMatrix.postTranslate((width - dw * scale) / 2, (height - dh * scale) / 2);
		}
		applyMatrix();
	}

	/** Keeps the image centred when smaller than the view and its edges on the view's edges otherwise. */
	protected void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			displayMatrix.set(baseMatrix);
			displayMatrix.postConcat(userMatrix);
			rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			displayMatrix.mapRect(rect);
			// The correction goes into the user matrix rather than the display matrix, so later
			// zooms and pans start from the corrected position.
			userMatrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
		}
		// Rebuilt after the correction because the user matrix has changed. With no drawable, this
		// path alone sets the image matrix.
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(userMatrix);
		setImageMatrix(displayMatrix);
	}

	private static float correction(float start, float end, int size) {
		// Mapped extent fits the view: return the shift that centres it. For size 1000, start -100
		// and end 700 (800 wide), the shift is (1000-800)/2 + 100 = 200.
		if (end - start <= size) return (size - (end - start)) / 2 - start;
		// Wider than the view with a gap on the start side. For start 50 and end 1550, the shift
		// is -50, which pulls the start edge to 0.
		if (start > 0) return -start;
		// Wider than the view with a gap on the end side. For start -600 and end 900, the shift is
		// 1000 - 900 = 100, which puts the end on the view's edge.
		if (end < size) return size - end;
		return 0;
	}
}
