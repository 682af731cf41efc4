/*
 * Builds and places plain PopupWindows. createPopup returns a wrap-content, touchable, focusable
 * window that closes immediately when touched outside. showPopup measures a content view and shows
 * the window centred horizontally on screen, with its bottom edge at the anchor's top, shifted by
 * the given offsets.
 */
package com.torderio.android.chat.sticker;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torderio.android.core.util.AppUtils;

public final class PopupHelper {
	private static PopupWindow createPopup(final Context context) {
		final PopupWindow popup = new PopupWindow(context);
		popup.setTouchInterceptor(new View.OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popup.dismiss();
					return true;
				}
				return false;
			}
		});
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		return popup;
	}

	private static void showPopup(Context context, PopupWindow popupWindow,
			View contentView, View anchorView, int hOffset, int vOffset) {
		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);

		// The anchor's bounds in screen coordinates; only the top edge is used below.
		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchorView.getWidth(), location[1] + anchorView.getHeight());

		contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int popupWidth = contentView.getMeasuredWidth();
		int popupHeight = contentView.getMeasuredHeight();
		// On a screen 1080 px wide, a popup 400 px wide with hOffset 0 gets x = 340.
		int xpos = (AppUtils.getScreenWidth(context) - popupWidth) / 2 + hOffset;
		// With the anchor top at 1500, a popup 200 px tall and vOffset -10, y = 1290, just above
		// the anchor.
		int ypos = anchorRect.top - popupHeight + vOffset;
		// NO_GRAVITY makes x and y plain offsets from the top-left corner.
		popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xpos, ypos);
	}

}
