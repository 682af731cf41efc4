/*
 * Opens and closes a menu of items around a floating button that sits in its own WindowManager
 * window. The builder collects the activity, button, items and listener, and the controller keeps
 * the builder's item list object itself. The constructor gives the button a click listener that
 * toggles between open() and close(true). open() adds or moves one attached-dialog window per item
 * on an arc around the button's centre and fades it in; close() fades the windows out and removes
 * them. The open flag is shared by the toggle, both methods and the fade-out end actions.
 */
package com.torderio.android.core.floatingactionbutton;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torderio.android.core.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu of items around the floating button. A click on the button opens it, a second click or
 * close() closes it. The button lives in its own WindowManager window, so each item gets a window
 * too; the items fan out on a quarter circle that faces the middle of the screen.
 */
public class FabController {

	/**
	 * Both callbacks run after open has been updated, so isOpen() already reports the new state
	 * inside them.
	 */
	public interface Listener {
		/** The menu opened. */
		void onMenuOpened();

		/** The menu closed. */
		void onMenuClosed();
	}

	/**
	 * Used for both the fade-in and the fade-out.
	 */
	private static final int ANIMATION_MS = 150;

	private final Activity activity;
	private final WindowManager windowManager;
	private final View button;
	/**
	 * The same list object the builder filled; an item's index sets where it falls along the arc.
	 */
	private final List<Item> items;
	private final Listener listener;
	/**
	 * Distance in pixels from the button's centre to each item's centre, for example 144 px at a
	 * density of 2.
	 */
	private final int radius;
	/**
	 * Written only by open() and close(), and read by the click toggle and by the fade-out end
	 * action.
	 */
	private boolean open;

	/**
	 * width and height stay mutable because open() replaces a 0 with a measured or fallback size
	 * once, and later opens reuse that size.
	 */
	private static final class Item {
		final FloatingActionMenuItem view;
		int width, height;

		Item(FloatingActionMenuItem view, int width, int height) {
			this.view = view;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * attachTo must have been called first, because the button's click listener is set here; that
	 * listener replaces any the button already had.
	 */
	FabController(FabBuilder builder) {
		activity = builder.activity;
		windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
		button = builder.button;
		items = builder.items;
		listener = builder.listener;
		radius = DeviceUtils.dpToPx(activity, 72);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first click opens, the next closes with the fade, and so on.
				if (open) close(true); else open();
			}
		});
	}

	public boolean isOpen() {
		return open;
	}

	private void open() {
		int[] center = buttonCenter();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Face the middle of the screen, so the items stay on screen wherever the button is.
		double facing = Math.atan2(metrics.heightPixels / 2.0 - center[1], metrics.widthPixels / 2.0 - center[0]);
		int count = items.size();
		for (int i = 0; i < count; i++) {
			Item item = items.get(i);
			// Measurement runs only while a size is still unknown; once both sides are non-zero
			// this block is skipped on later opens.
			if (item.width == 0 || item.height == 0) {
				item.view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int fallback = DeviceUtils.dpToPx(activity, 48);
				if (item.width == 0) item.width = item.view.getMeasuredWidth() > 0 ? item.view.getMeasuredWidth() : fallback;
				if (item.height == 0) item.height = item.view.getMeasuredHeight() > 0 ? item.view.getMeasuredHeight() : fallback;
			}
			// Items spread over 90 degrees centred on the facing direction. With 3 items, i = 0,
			// 1, 2 give facing − π/4, facing and facing + π/4. A single item sits on the facing
			// line, which also avoids dividing by count − 1 = 0. For a button at (0, 0) on a
			// 1080×1920 screen, facing = atan2(960, 540) ≈ 1.06 rad, which points down and to the
			// right because y grows downward.
			double angle = count == 1 ? facing : facing - Math.PI / 4 + Math.PI / 2 * i / (count - 1);
			// Not focusable, so keys and focus stay with the activity's window; the translucent
			// format keeps the area around the item's content see-through.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(item.width, item.height,
					WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			// LEFT|TOP makes x and y offsets from the top-left corner, the same frame buttonCenter
			// reads the button's position in.
			params.gravity = Gravity.LEFT | Gravity.TOP;
			// Half the item's size is subtracted so that its centre lands on the arc. For example,
			// centre (100, 100), radius 144, angle 0 and width 96 give x = 100 + 144 − 48 = 196.
			params.x = center[0] + (int) Math.round(radius * Math.cos(angle)) - item.width / 2;
			params.y = center[1] + (int) Math.round(radius * Math.sin(angle)) - item.height / 2;
			// Cancelling a running fade-out stops its end action from running, so the window is
			// kept and moved below instead of being removed mid-open.
			item.view.animate().cancel();
			// No parent means the item has no window yet or close() removed it. A new window
			// starts transparent to fade in, while one caught mid-fade keeps its alpha and fades
			// back up.
			if (item.view.getParent() == null) {
				item.view.setAlpha(0f);
				windowManager.addView(item.view, params);
			} else {
				windowManager.updateViewLayout(item.view, params);
			}
			item.view.animate().alpha(1f).setDuration(ANIMATION_MS);
		}
		// Set after every window is in place; the fade-out end actions of a later close() read
		// this flag.
		open = true;
		if (listener != null) listener.onMenuOpened();
	}

	/**
	 * animate false removes the windows at once. In both modes the flag is cleared and the
	 * listener is told, even when no item was showing.
	 */
	public void close(boolean animate) {
		for (Item item : items) {
			final View view = item.view;
			view.animate().cancel();
			// Skips items that were never shown or are already removed.
			if (view.getParent() == null) continue;
			if (animate) {
				view.animate().alpha(0f).setDuration(ANIMATION_MS).withEndAction(new Runnable() {
					@Override
					public void run() {
						// Removes the window only if the menu is still closed and the view is
						// still attached, so a view that is already gone is left alone.
						if (!open && view.getParent() != null) windowManager.removeViewImmediate(view);
					}
				});
			} else {
				windowManager.removeViewImmediate(view);
			}
		}
		// Cleared before any fade ends, so the end actions queued above see false.
		open = false;
		if (listener != null) listener.onMenuClosed();
	}

	/** Centre of the button in the coordinates of its window's LEFT|TOP layout params. */
	private int[] buttonCenter() {
		// Example: button params x = 20, y = 300 and a 112×112 button give the centre (76, 356).
		int[] position = new int[2];
		ViewGroup.LayoutParams params = button.getLayoutParams();
		if (params instanceof WindowManager.LayoutParams) {
			position[0] = ((WindowManager.LayoutParams) params).x;
			position[1] = ((WindowManager.LayoutParams) params).y;
		} else {
			// Used when the button is not laid out with window params, for instance inside a
			// normal view hierarchy.
			button.getLocationOnScreen(position);
		}
		position[0] += button.getWidth() / 2;
		position[1] += button.getHeight() / 2;
		return position;
	}

	public static class FabBuilder {
		private final Activity activity;
		private final List<Item> items = new ArrayList<Item>();
		private View button;
		private Listener listener;

		public FabBuilder(Activity activity) {
			this.activity = activity;
		}

		/** A width or height of 0 takes the item's measured size (48 dp if it measures 0). */
		public FabBuilder addItem(FloatingActionMenuItem item, int width, int height) {
			// Items keep the order they were added in, which is their order along the arc.
			items.add(new Item(item, width, height));
			return this;
		}

		public FabBuilder attachTo(FloatingActionButton button) {
			this.button = button;
			return this;
		}

		public FabBuilder setListener(Listener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * Every build makes a new controller on the same item list and sets the button's click
		 * listener again, so the controller built last handles the clicks.
		 */
		public FabController build() {
			return new FabController(this);
		}
	}
}
