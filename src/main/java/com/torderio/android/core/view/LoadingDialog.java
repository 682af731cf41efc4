/*
 * Builds a title-less dialog in code: a spinner, plus a grey message on a white panel when a
 * message is given. prepare() makes it non-cancellable. showLoading and hideLoading check
 * isShowing first, so repeated calls do nothing extra.
 */
package com.torderio.android.core.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torderio.android.core.util.DeviceUtils;

/** Spinner dialog with an optional message. Hiding a hidden one does nothing. */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		this(context, null);
	}

	public LoadingDialog(Context context, String message) {
		super(context);
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Transparent window background; with no message the layout has no background either, so
		// only the spinner shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		int padding = DeviceUtils.dpToPx(context, 16);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		if (!TextUtils.isEmpty(message)) {
			layout.setBackgroundColor(Color.WHITE);
			TextView text = new TextView(context);
			text.setText(message);
			text.setTextColor(Color.parseColor("#8e8e93"));
			text.setTextSize(14);
			text.setPadding(padding, 0, 0, 0);
			layout.addView(text);
		}
		setContentView(layout);
	}

	/** Holds the dialog on screen until hideLoading(): back and outside touches do not close it. */
	public void prepare() {
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public void showLoading() {
		// Call prepare() first if back presses and outside touches must not close the dialog.
		if (!isShowing()) show();
	}

	public void hideLoading() {
		if (isShowing()) dismiss();
	}
}
