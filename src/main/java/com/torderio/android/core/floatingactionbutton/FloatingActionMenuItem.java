/*
 * A plain FrameLayout around one content view. Unlike the button, it intercepts nothing, so the
 * content keeps its own touch and click handling.
 */
package com.torderio.android.core.floatingactionbutton;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

/** One item of the floating menu: a frame around the given content, shown in its own window by FabController. */
public class FloatingActionMenuItem extends FrameLayout {

	/**
	 * A view can have only one parent, so one content view cannot go into two items.
	 */
	FloatingActionMenuItem(Activity activity, View contentView) {
		super(activity);
		addView(contentView);
	}

	/** Reusable: every build() makes a new item from the content view set last. */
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

		public FloatingActionMenuItem build() {
			return new FloatingActionMenuItem(activity, contentView);
		}
	}
}
