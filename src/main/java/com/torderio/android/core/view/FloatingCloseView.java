/*
 * Builds, in code, a 72dp square area 16dp from the top and centred horizontally, holding a 48dp
 * close icon centred inside it. The icon image is looked up by name among DaoManager's stored
 * images through DrawableUtils. The getters hand the area and the icon to callers, which can use
 * the area's bounds as a drop target and restyle the icon during a drag.
 */
package com.torderio.android.core.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;

/**
 * Close target at the top centre of the screen, shown while the SDK button is dragged. The window
 * wraps the target, so the target's left edge is 0, as FloatingSdkButton's close zone expects.
 */
public class FloatingCloseView extends FrameLayout {
	private final FrameLayout closeArea;
	private final ImageView closeIcon;

	public FloatingCloseView(Activity activity) {
		super(activity);
		int areaSize = DeviceUtils.dpToPx(activity, 72);
		int iconSize = DeviceUtils.dpToPx(activity, 48);

		closeArea = new FrameLayout(activity);
		LayoutParams areaParams = new LayoutParams(areaSize, areaSize, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		areaParams.topMargin = DeviceUtils.dpToPx(activity, 16);
		closeArea.setLayoutParams(areaParams);

		closeIcon = new ImageView(activity);
		closeIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		closeIcon.setLayoutParams(new LayoutParams(iconSize, iconSize, Gravity.CENTER));
		// The image is set by name; the icon keeps its 48dp box whatever the picture's own size,
		// and FIT_CENTER scales it into that box.
		DrawableUtils.setImageByName(closeIcon, DaoManager.getInstance(activity), "ic_close_sdk.png");

		closeArea.addView(closeIcon);
		addView(closeArea);
	}

	public ImageView getCloseIcon() {
		return closeIcon;
	}

	public View getCloseArea() {
		return closeArea;
	}
}
