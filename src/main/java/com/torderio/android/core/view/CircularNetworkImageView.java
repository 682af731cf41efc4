/*
 * Shows a bitmap in a circle, either fetched from a URL or set from local data. setImageUrl stores
 * the URL and loader and calls loadImageIfNeeded. That method waits until the view has a size,
 * keeps a request already made for the same URL, cancels one for another URL, and starts a new one
 * whose listener sets the bitmap. onLayout retries the load, onDetachedFromWindow cancels it, and
 * onDraw paints the current BitmapDrawable through a shader.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torderio.android.core.volley.VolleyError;
import com.torderio.android.core.volley.toolbox.ImageLoader;

/**
 * Loads an image from a URL through the ImageLoader (with default and error bitmaps, like
 * RoundedNetworkImageView) and draws it centre-cropped into a circle inside the padding.
 */
public class CircularNetworkImageView extends ImageView {
	private String url;
	private Bitmap defaultImageBitmap;
	private Bitmap errorImageBitmap;
	private ImageLoader imageLoader;
	/**
	 * Request bound to this view, in flight or finished; null when none. Its URL is what
	 * loadImageIfNeeded compares against to skip repeat loads.
	 */
	private ImageLoader.ImageContainer imageContainer;
	/**
	 * Anti-aliased so the circle's edge is smooth; onDraw replaces its shader on every draw.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused on every draw to scale and place the bitmap for the shader.
	 */
	private final Matrix matrix = new Matrix();

	public CircularNetworkImageView(Context context) {
		super(context);
	}

	/**
	 * If the view has no size yet nothing loads here; onLayout retries once the view is laid out.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader) {
		this.url = url;
		this.imageLoader = imageLoader;
		loadImageIfNeeded(false);
	}

	public void loadImage(String url, ImageLoader imageLoader) {
		setImageUrl(url, imageLoader);
	}

	/**
	 * The default is shown at once only when the view has no image yet, so a bitmap already shown
	 * is not replaced.
	 */
	public void setDefaultImage(Bitmap image) {
		defaultImageBitmap = image;
		if (getDrawable() == null) showDefaultImage();
	}

	public void setDefaultImageBitmap(Bitmap image) {
		setDefaultImage(image);
	}

	/**
	 * Only stored here; it is used when a later request fails.
	 */
	public void setErrorImage(Bitmap image) {
		errorImageBitmap = image;
	}

	public void setErrorImageBitmap(Bitmap image) {
		setErrorImage(image);
	}

	/** Shows a bitmap from local data and drops any network request. */
	public void setLocalImageBitmap(Bitmap bitmap) {
		// With url null, a later layout pass finds no URL. Because a drawable is set (for a
		// non-null bitmap), that pass leaves this bitmap in place.
		url = null;
		if (imageContainer != null) {
			imageContainer.cancelRequest();
			imageContainer = null;
		}
		setImageBitmap(bitmap);
	}

	private void loadImageIfNeeded(final boolean isInLayoutPass) {
		boolean wrapContent = getLayoutParams() != null
				&& getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT
				&& getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
		// No size yet and not wrap_content in both directions: skip for now, since onLayout calls
		// again once the size is known.
		if (getWidth() == 0 && getHeight() == 0 && !wrapContent) return;

		if (TextUtils.isEmpty(url) || imageLoader == null) {
			if (imageContainer != null) {
				imageContainer.cancelRequest();
				imageContainer = null;
			}
			// The default is shown when a URL was given but is empty or has no loader, or when
			// nothing is shown yet. A null url with an image already set, such as one from
			// setLocalImageBitmap, keeps that image.
			if (url != null || getDrawable() == null) showDefaultImage();
			return;
		}
		// A request for the same URL is kept and nothing is requested again. One for a different
		// URL is cancelled, and the placeholder shows while the new URL loads.
		if (imageContainer != null && imageContainer.getRequestUrl() != null) {
			if (imageContainer.getRequestUrl().equals(url)) return;
			imageContainer.cancelRequest();
			showDefaultImage();
		}
		// ImageLoader calls onResponse once during get(), with the cached bitmap or null, and
		// again when a network load completes.
		imageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Without an error bitmap, a failure leaves the current image as it is.
				if (errorImageBitmap != null) setImageBitmap(errorImageBitmap);
			}

			@Override
			public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
				// An immediate answer during onLayout is posted to run after the layout pass,
				// because setting a bitmap inside layout would request another layout. The rerun
				// passes false, so the bitmap is applied then.
				if (isImmediate && isInLayoutPass) {
					post(new Runnable() {
						@Override
						public void run() {
							onResponse(response, false);
						}
					});
					return;
				}
				// A null bitmap, such as the first answer for an uncached URL, shows the default
				// if there is one; otherwise the current image stays.
				if (response.getBitmap() != null) {
					setImageBitmap(response.getBitmap());
				} else if (defaultImageBitmap != null) {
					showDefaultImage();
				}
			}
		});
	}

	/**
	 * With no default, this sets a null bitmap and clears the view.
	 */
	private void showDefaultImage() {
		setImageBitmap(defaultImageBitmap);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Retries a load that was held back while the view had no size; immediate answers in this
		// pass are deferred by the listener.
		loadImageIfNeeded(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (imageContainer != null) {
			imageContainer.cancelRequest();
			// Dropping the container lets a later loadImageIfNeeded start a fresh request instead
			// of treating the cancelled one as current.
			setImageBitmap(null);
			imageContainer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// Only bitmap drawables are drawn. Since super.onDraw is not called, anything else leaves
		// the view blank.
		if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) return;
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		float d = Math.min(w, h);
		// When the padding leaves no room, nothing is drawn.
		if (d <= 0) return;
		// Centre-crop the bitmap onto a d x d square, then fill the circle inscribed in it.
		float scale = d / Math.min(bitmap.getWidth(), bitmap.getHeight());
		// The d x d square is centred in the padded area. Example: 100x60 inside the padding gives
		// d = 60 and left = paddingLeft + 20.
		float left = getPaddingLeft() + (w - d) / 2, top = getPaddingTop() + (h - d) / 2;
		matrix.setScale(scale, scale);
		// Example: a 200x100 bitmap with d = 60 gives scale 0.6, so the image is 120x60, shifted
		// left by 30 so that its middle lines up with the square.
		matrix.postTranslate(left + (d - bitmap.getWidth() * scale) / 2, top + (d - bitmap.getHeight() * scale) / 2);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		// The scaled bitmap covers the whole square (its short side equals d), so the circle only
		// samples real pixels and CLAMP never shows.
		canvas.drawCircle(left + d / 2, top + d / 2, d / 2, paint);
	}
}
