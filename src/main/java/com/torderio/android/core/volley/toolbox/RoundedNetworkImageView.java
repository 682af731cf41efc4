/*
 * Shows a network image inside a rounded rectangle, laid out twice as wide as it is high.
 * loadImageIfNeeded, reached from setImageUrl and from every onLayout, waits for a size, keeps a
 * request for the same URL, cancels one for another URL and starts a new ImageLoader request whose
 * listener sets the bitmap. onDetachedFromWindow cancels the request and clears the image. onDraw
 * builds a shader from the current bitmap and fills the shape, resized to the view, with it.
 */
package com.torderio.android.core.volley.toolbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torderio.android.core.volley.VolleyError;

/**
 * Handles fetching an image from a URL as well as the life-cycle of the
 * associated request.
 */
public final class RoundedNetworkImageView extends ImageView {
	/** The URL of the network image to load */
	protected String url;

	/**
	 * Image to be used as a placeholder until the network
	 * image is loaded.
	 */
	protected Bitmap defaultImageBitmap;

	/**
	 * Image to be used if the network response fails.
	 */
	protected Bitmap errorImageBitmap;

	/** Local copy of the ImageLoader. */
	protected ImageLoader imageLoader;

	/** Current ImageContainer. (either in-flight or finished) */
	protected ImageLoader.ImageContainer imageContainer;

	/**
	 * Radius in pixels for every corner. Only the constructor and updateShape read it, so drawing
	 * uses the value from the last shape built.
	 */
	private float cornerRadius = 0;

	/**
	 * Built by the constructor and updateShape, then resized to the view on every draw.
	 */
	private RoundRectShape shape;
	/**
	 * Kept between draws, so a draw with no drawable repeats the last image.
	 */
	private BitmapShader shader;
	/**
	 * Allocated once; onDraw only sets its shader and anti-aliasing.
	 */
	private final Paint paint;
	/**
	 * Last bitmap taken from the drawable; it is kept only as the shader's source.
	 */
	private Bitmap bitmap;

	/**
	 * All eight radii are the same value, an x and a y radius for each of the four corners.
	 */
	private RoundedNetworkImageView(Context context, float cornerRadius) {
		// No attribute set and style 0, so nothing is read from XML.
		super(context, null, 0);
		paint = new Paint();
		// create the shape
		this.cornerRadius = cornerRadius;
		// No inset and no inner radii, so the shape is a solid rounded rectangle.
		shape = new RoundRectShape(new float[] {
				this.cornerRadius,this.cornerRadius,
				this.cornerRadius,this.cornerRadius,
				this.cornerRadius,this.cornerRadius,
				this.cornerRadius,this.cornerRadius
		}, null, null);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected final void onDraw(Canvas canvas) {
		// Only a BitmapDrawable is supported. With no drawable, the shader from an earlier draw is
		// kept and drawn again.
		if (getDrawable() != null) {
			bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
			// A new shader on each draw picks up a changed bitmap. With no local matrix, the
			// bitmap is mapped at its own pixel size from the view's top-left corner, and CLAMP
			// repeats its edge pixels beyond that.
			shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		}

		// assign the BitmapShader to paint shader
		paint.setAntiAlias(true);
		// Before any bitmap has been seen the shader is null, and the shape is filled in the
		// paint's plain colour.
		paint.setShader(shader);

		// set the shape size and resize it
		shape.resize(getWidth(), getHeight());

		// draw the shape with the Bitmap in paint
		shape.draw(canvas, paint);
	}
	
	/**
	 * The width spec is ignored and the width is always twice the measured height. A view 40 px
	 * high becomes 80 px wide.
	 */
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // ImageView measures first, so the height follows the height spec and the image's aspect
	    // ratio.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	    int height = getMeasuredHeight();

	    // width is twice the height
	    setMeasuredDimension(2*height, height);
	}
	
	/**
	 * imageLoader must be non-null before a non-empty url reaches the load step.
	 */
	private void setImageUrl(String url, ImageLoader imageLoader) {
		this.url = url;
		this.imageLoader = imageLoader;
		// The URL has potentially changed. See if we need to load it.
		loadImageIfNeeded(false);
	}

	private void showBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}

	/**
	 * Sets the default image to be used for this view until the
	 * attempt to load it completes.
	 */
	private void setDefaultImageBitmap(Bitmap image) {
		// Only stored. It appears on the next empty URL, URL change or null-bitmap answer, not at
		// once.
		this.defaultImageBitmap = image;
	}

	/**
	 * Sets the error image to be used for this view in the event
	 * that the image requested fails to load.
	 */
	private void setErrorImageBitmap(Bitmap image) {
		// Only stored; it is read when a request fails.
		this.errorImageBitmap = image;
	}
	
	/**
     * Loads the image for the view if it isn't already loaded.
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
	private void loadImageIfNeeded(final boolean isInLayoutPass) {
		int width = getWidth();
		int height = getHeight();

		boolean isFullyWrapContent = getLayoutParams() != null
				&& getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
				&& getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;

		// if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
		// view, hold off on loading the image.
		if (width == 0 && height == 0 && !isFullyWrapContent) {
			// Loading is tried again from onLayout once the size is known.
			return;
		}

		// if the URL to be loaded in this view is empty, cancel any old requests and clear the currently loaded image.
		if (TextUtils.isEmpty(url)) {
			// Cancelling and dropping the container means a later non-empty URL always starts a
			// fresh request.
			if (imageContainer != null) {
				imageContainer.cancelRequest();
				imageContainer = null;
			}
			// With no default bitmap this clears the view, whatever image it showed before.
			showDefaultImage();
			return;
		}

		// if there was an old request in this view, check if it needs to be canceled.
		if (imageContainer != null && imageContainer.getRequestUrl() != null) {
			// Same URL as the current request: keep it and do not request again.
			if (imageContainer.getRequestUrl().equals(url)) {
				// if the request is from the same URL, return.
				return;
			} else {
				// if there is a pre-existing request, cancel it if it's fetching a different URL.
				imageContainer.cancelRequest();
				// Shows the placeholder while the new URL loads.
				showDefaultImage();
			}
		}

		// The pre-existing content of this view didn't match the current URL. Load the new image from the network.
		ImageLoader.ImageContainer newContainer = imageLoader.get(url,
				new ImageLoader.ImageListener() {
					// After a failure imageContainer still holds that request's URL, so later
					// layout passes with the same URL do not retry it.
					@Override
					public void onErrorResponse(VolleyError error) {
						if (errorImageBitmap != null) {
							setImageBitmap(errorImageBitmap);
						}
					}

					// Called once during get() itself, with the cached bitmap or null, and again
					// when a network load completes; the first call can come before imageContainer
					// is updated below.
					@Override
					public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
						// If this was an immediate response that was delivered inside of a layout
						// pass do not set the image immediately as it will trigger a requestLayout
						// inside of a layout. Instead, defer setting the image by posting back to
						// the main thread.
						if (isImmediate && isInLayoutPass) {
							post(new Runnable() {
								@Override
								public void run() {
									// The repeat passes isImmediate as false, so it is applied
									// this time instead of posted again.
									onResponse(response, false);
								}
							});
							return;
						}

						// With no bitmap and no default image, the current image is left
						// unchanged.
						if (response.getBitmap() != null) {
							setImageBitmap(response.getBitmap());
						} else if (defaultImageBitmap != null) {
							showDefaultImage();
						}
					}
				});

		// update the ImageContainer to be the new bitmap container.
		imageContainer = newContainer;
	}

	/**
	 * Every path that shows the placeholder goes through here: empty URL, URL change and
	 * null-bitmap answers.
	 */
	protected final void showDefaultImage() {
		if (defaultImageBitmap != null) {
			setImageBitmap(defaultImageBitmap);
		} else {
			setImageBitmap(null);
		}
	}

	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Passing true makes immediate responses from a layout pass get posted instead of set
		// inline.
		loadImageIfNeeded(true);
	}

	@Override
	protected final void onDetachedFromWindow() {
		if (imageContainer != null) {
			// If the view was bound to an image request, cancel it and clear the
			// image from the view.
			imageContainer.cancelRequest();
			setImageBitmap(null);
			// also clear out the container so we can reload the image if necessary.
			imageContainer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected final void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraws so onDraw rebuilds the shader from the current drawable.
		invalidate();
	}

	/**
	 * setCornerRadius does not rebuild the shape, so call this after it for the new radius to be
	 * drawn.
	 */
	private void updateShape() {
		// Only this method and the constructor build the shape, each from the radius stored at
		// that moment.
		shape = new RoundRectShape(new float[]
		    {
		    		cornerRadius,cornerRadius,
		    		cornerRadius,cornerRadius,
		    		cornerRadius,cornerRadius,
		    		cornerRadius,cornerRadius
		    }, null, null);
	}
	
	private float getCornerRadius() {
		return this.cornerRadius;
	}
	
	/**
	 * Stores the radius only; the drawn corners keep the old radius until the shape is rebuilt.
	 */
	private void setCornerRadius(float cornerRadius) {
		this.cornerRadius = cornerRadius;
	}
}
