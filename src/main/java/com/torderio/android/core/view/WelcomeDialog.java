/*
 * Builds a white bar in code with a round avatar and the user's name. The avatar shows a bundled
 * default while avatarUrl loads, and the same image again if the load fails. The constructor does
 * all the work: it shows the dialog and posts a dismissal on the layout, so creating the object is
 * all a caller needs to do.
 */
package com.torderio.android.core.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.api.VolleyManager;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;

/** Greets the signed-in user with avatar and name at the top of the screen; shows itself and closes after a few seconds. */
public class WelcomeDialog extends Dialog {
	/**
	 * Time on screen, in milliseconds, before the posted dismissal runs.
	 */
	private static final int SHOW_MS = 3000;

	public WelcomeDialog(final Activity activity, String name, String avatarUrl) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// Not focusable, so the activity beneath keeps key input while the bar is up.
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		// No dimming, so the screen behind looks unchanged.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		int padding = DeviceUtils.dpToPx(activity, 8);
		int avatarSize = DeviceUtils.dpToPx(activity, 40);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding * 2, padding);
		layout.setBackgroundColor(Color.WHITE);

		DaoManager daoManager = DaoManager.getInstance(activity);
		CircularNetworkImageView avatar = new CircularNetworkImageView(activity);
		avatar.setLayoutParams(new LinearLayout.LayoutParams(avatarSize, avatarSize));
		avatar.setDefaultImage(DrawableUtils.decodeBase64Bitmap(daoManager.getImageByName("com_torderio_default_avatar.png")));
		avatar.setErrorImage(DrawableUtils.decodeBase64Bitmap(daoManager.getImageByName("com_torderio_default_avatar.png")));
		// The avatar has fixed 40dp params but no size until layout, so this request is held back
		// and then started from the view's onLayout.
		avatar.setImageUrl(avatarUrl, VolleyManager.getImageLoader());

		TextView text = new TextView(activity);
		text.setText(name);
		text.setTextColor(Color.parseColor("#8e8e93"));
		text.setTextSize(16);
		text.setPadding(padding, 0, 0, 0);

		layout.addView(avatar);
		layout.addView(text);
		setContentView(layout);
		setCanceledOnTouchOutside(true);
		// Shown from the constructor, so the activity must still be running when the dialog is
		// created.
		show();
		layout.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skips a dialog that an outside touch has already closed, or whose activity is
				// gone by the time the delay ends.
				if (isShowing() && !activity.isDestroyed()) dismiss();
			}
		}, SHOW_MS);
	}
}
