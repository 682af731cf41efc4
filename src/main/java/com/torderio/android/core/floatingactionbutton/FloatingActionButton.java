/*
 * A FrameLayout that wraps one content view and takes every touch for itself, so the whole frame
 * reacts as one button.
 */
package com.torderio.android.core.floatingactionbutton;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/** The floating button: a clickable frame around the given content. The caller adds it to a window. */
public class FloatingActionButton extends FrameLayout {

	FloatingActionButton(Activity activity, View contentView) {
		super(activity);
		// Clickable so the frame itself gets the click, because the content never sees a touch.
		setClickable(true);
		addView(contentView);
	}

	/** Touches go to the button (its drag and click handling), never to the content inside it. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning true from ACTION_DOWN on sends the whole gesture to this frame's onTouchEvent.
		return true;
	}

	public static class Builder {
		private final Activity activity;
		private View contentView;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder setContentView(View contentView) {
			this.contentView = contentView;
			return this;
		}

		/**
		 * setContentView must have been called, because the constructor adds the content view as a
		 * child.
		 */
		public FloatingActionButton build() {
			return new FloatingActionButton(activity, contentView);
		}
	}
}
