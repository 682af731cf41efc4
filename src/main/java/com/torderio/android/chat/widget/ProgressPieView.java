package com.torderio.android.chat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Round play button: a pie filled clockwise from the top by progress / max, with an icon centred on it. */
public class ProgressPieView extends View {
	private int max = 100;
	private int progress;
	private Drawable image;
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public ProgressPieView(Context context) {
		super(context);
		backgroundPaint.setColor(Color.parseColor("#e8eaf1"));
		progressPaint.setColor(Color.parseColor("#1d67f1"));
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setImageDrawable(Drawable drawable) {
		image = drawable;
		invalidate();
	}

	/** 0 clears the icon. */
	public void setImageResource(int resId) {
		setImageDrawable(resId == 0 ? null : getResources().getDrawable(resId, getContext().getTheme()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0) return;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		bounds.set(left, top, left + size, top + size);
		canvas.drawOval(bounds, backgroundPaint);
		if (max > 0 && progress > 0) {
			canvas.drawArc(bounds, -90, 360f * Math.min(progress, max) / max, true, progressPaint);
		}
		if (image != null) {
			int inset = (int) (size / 4);
			image.setBounds((int) left + inset, (int) top + inset, (int) (left + size) - inset, (int) (top + size) - inset);
			image.draw(canvas);
		}
	}
}
