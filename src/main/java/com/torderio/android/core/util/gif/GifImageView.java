/*
 * Decodes the stream once into a Movie and redraws it every frame. onDraw picks the frame from the
 * time since the first draw, fits it centred in the view, then invalidates so the next frame
 * follows.
 */
package com.torderio.android.core.util.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.InputStream;

/** Plays an animated GIF in a loop, scaled to the view width. A null or unreadable stream shows nothing. */
public class GifImageView extends View {
	private final Movie movie;
	/**
	 * Uptime of the first draw. Zero means not started yet, so playback begins at frame 0 when the
	 * view is first drawn.
	 */
	private long startTime;

	public GifImageView(Context context, InputStream stream) {
		super(context);
		// Movie draws only in software.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		movie = stream == null ? null : Movie.decodeStream(new BufferedInputStream(stream));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no GIF, the size comes from the specs alone, which is 0 when a dimension is
		// unconstrained.
		if (movie == null || movie.width() <= 0) {
			setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
			return;
		}
		int width = resolveSize(movie.width(), widthMeasureSpec);
		// Height keeps the GIF's aspect ratio at the resolved width: a 200x100 GIF given 300px of
		// width asks for 150px.
		int height = resolveSize(movie.height() * width / movie.width(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null || movie.width() <= 0 || movie.height() <= 0) return;
		long now = SystemClock.uptimeMillis();
		if (startTime == 0) startTime = now;
		// A GIF that reports no duration loops over 1000 ms, which also keeps the modulo below
		// from dividing by zero.
		int duration = movie.duration() > 0 ? movie.duration() : 1000;
		movie.setTime((int) ((now - startTime) % duration));
		// The smaller ratio keeps the whole frame visible; the translate then splits the leftover
		// space evenly on both sides.
		float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
		canvas.save();
		canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();
		// Schedules another draw at once, so the animation keeps running while the view is on
		// screen.
		invalidate();
	}
}
