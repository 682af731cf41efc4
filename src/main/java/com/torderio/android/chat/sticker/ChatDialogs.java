/*
 * Static helpers that build and show AlertDialogs for the chat screens: a text-colour picker
 * placed near an anchor view, plain message and confirm boxes, and item lists such as the
 * resend/delete choice. Every helper calls show() itself and returns nothing. Results come back
 * only through the supplied click listeners or, for the colour picker, through an event posted on
 * the default EventBus.
 */
package com.torderio.android.chat.sticker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.sticker.adapters.ColorAdapter;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * support show dialog such as: - resend/delete dialog -
 * colorDialog: show color picker dialog - another commom dialogs
 */
public final class ChatDialogs {

	/**
	 * show text color picker
	 *
	 * @param context
	 * @param anchorView
	 */
	private static void showTextColorPicker(Context context, View anchorView) {
		AlertDialog.Builder build = new AlertDialog.Builder(context);
		final AlertDialog dialog = build.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window attributes are changed before show(), so the dialog appears at the computed
		// spot from the start.
		WindowManager.LayoutParams param = dialog.getWindow().getAttributes();

		int location[] = new int[2];
		anchorView.getLocationOnScreen(location);

		final int mX = location[0];
		final int mY = location[1];

		// With BOTTOM gravity, y is measured up from the screen's bottom edge; it is set to the
		// anchor's top minus its height, so an anchor at y 1000 with height 100 gives y 900.
		param.gravity = Gravity.BOTTOM | Gravity.LEFT;
		param.x = mX;
		param.y = mY - anchorView.getHeight();
		dialog.getWindow().setAttributes(param);

		LinearLayout container = new LinearLayout(context);
		container.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		GridView gridView = new GridView(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.topMargin = AppUtils.dpToPx(context, 8);
		layoutParams.leftMargin = AppUtils.dpToPx(context, 8);
		layoutParams.rightMargin = AppUtils.dpToPx(context, 8);
		layoutParams.bottomMargin = AppUtils.dpToPx(context, 8);
		gridView.setLayoutParams(layoutParams);
		gridView.setHorizontalSpacing(AppUtils.dpToPx(context, 4));
		gridView.setVerticalSpacing(AppUtils.dpToPx(context, 4));
		// Three columns over the six colours below give two rows, and the columns stretch to share
		// the width.
		gridView.setNumColumns(3);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

		List<String> colors = new ArrayList<String>();
		colors.add("000000");
		colors.add("0000cc");
		colors.add("009900");
		colors.add("d81e3d");
		colors.add("f59105");
		colors.add("9900cc");

		ColorAdapter arrayAdapter = new ColorAdapter(context, colors);
		gridView.setAdapter(arrayAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int pos, long arg3) {
				// The event carries the tapped position (0 to 5), not the colour string, so a
				// receiver must map it back using this same list order.
				EventBus.getDefault().post(new Event.TextColorSelectEvent(pos));
				dialog.dismiss();
			}
		});
		container.addView(gridView);
		dialog.setView(container);
		dialog.show();
	}

	public static void showMessage(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		// The OK button only dismisses; the caller gets no callback.
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	public static void showConfirm(Context context, String message,
			String text, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		// Only the positive button runs the caller's listener; Cancel just dismisses without
		// calling it.
		builder.setPositiveButton(text, listener);
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	private static void showMessageResId(Context context, int resId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// resId is a string resource id, which the builder resolves.
		builder.setMessage(resId);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * show alert dialog with items
	 *
	 * @param context
	 * @param items
	 * @param callback
	 */
	public static void showItemsDialog(Context context, String[] items,
			DialogInterface.OnClickListener callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The callback receives the tapped item's index as which, and the dialog closes after a
		// selection.
		builder.setItems(items, callback);
		builder.show();
	}

	/**
	 * show dialog resend / delete
	 *
	 * @param context
	 * @param callback
	 */
	public static void showResendDeleteDialog(final Context context,
			DialogInterface.OnClickListener callback) {
		// The callback sees which 0 for Resend and 1 for Delete.
		showItemsDialog(context, new String[] { "Resend", "Delete" }, callback);
	}
}
