/*
 * Base for chat dialog fragments that turns the DialogFragment lifecycle into abstract hooks and
 * styles the dialog window. onCreate fills context, daoManager and accessToken before calling
 * initData. onCreateView builds the content through createContentView, optionally sets a
 * nine-patch background and anchors the window, and onActivityCreated then calls initViews. Each
 * time the dialog starts, onStart applies dimming, touch behaviour and the size from getWidth and
 * getHeight.
 */
package com.torderio.android.chat.sticker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;

public abstract class BaseDialogFragment extends DialogFragment {

	protected DaoManager daoManager;
	protected String accessToken;
	private View contentView;
	protected DismissListener dismissListener;
	protected Context context;

	/**
	 * initViews() runs after the super call, once per call.
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		daoManager = DaoManager.getInstance(context);
		// The token is read once here, so subclasses see the value that was current when the
		// fragment was created.
		accessToken = AppPreferences.getInstance().init(context).getAccessToken();
		initData();
	}

	@Override
	public final void onStart() {

		super.onStart();
		// With no dialog or no window there is nothing to style, so the method stops right after
		// super.onStart().
		if (getDialog() == null) {
			return;
		}
		Window window = getDialog().getWindow();

		if (window == null) {
			return;
		}

		WindowManager.LayoutParams params = window.getAttributes();
		params.dimAmount = .2f;
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		// Plain assignment replaces every existing window flag with FLAG_NOT_TOUCH_MODAL, which
		// lets touches outside the dialog reach the windows behind it.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		window.setAttributes(params);

		int height = getHeight();
		// A height of 0 means full height: for example, getWidth() of 540 and getHeight() of 0
		// give a window 540 wide and MATCH_PARENT tall.
		if (height == 0) {
			window.setLayout(getWidth(), LayoutParams.MATCH_PARENT);
		} else {
			window.setLayout(getWidth(), height);
		}
	}

	private void setDismissListener(DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Only cancellation, such as Back or an outside touch, notifies the listener; a plain
		// dismiss() does not pass through here.
		if (dismissListener != null) {
			dismissListener.onDismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (getDialog() != null) {
			if (getDialog().getWindow() != null) {
				Window window = getDialog().getWindow();
				// requestFeature must run before the window has content, which is why the title is
				// removed here, before the content view is returned.
				window.requestFeature(Window.FEATURE_NO_TITLE);
				if (getBackgroundImageName() != null) {
					Bitmap backgroundImg = AppUtils
							.decodeBase64Bitmap(getBackgroundImageName());
					// The decoded bitmap's nine-patch chunk supplies the stretch regions, and the
					// empty Rect gives zero padding.
					Drawable drawable = new NinePatchDrawable(getResources(),
							backgroundImg, backgroundImg.getNinePatchChunk(),
							new Rect(), null);
					getDialog().getWindow().setBackgroundDrawable(drawable);
				}
			}
		}

		contentView = createContentView();
		final int theme = getThemeResId();
		final View anchorView = getAnchorView();
		if (anchorView != null) {
			// If anchored view defined, get window of dialog
			int location[] = new int[2];
			anchorView.getLocationOnScreen(location);

			final int mX = location[0];
			final int mY = location[1];

			final Window window = getDialog().getWindow();
			final int orientation = AppUtils.getScreenOrientation(context);
			// With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner, so an
			// anchor at (40, 600) puts the dialog's top-left corner at (40, 600), over the
			// anchor's own top-left corner.
			window.setGravity(Gravity.TOP | Gravity.LEFT);
			WindowManager.LayoutParams params = window.getAttributes();
			params.x = mX;
			params.y = mY;
			window.setAttributes(params);
		}

		return contentView;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	protected abstract void initData();

	protected abstract void initViews();

	protected abstract View getAnchorView();

	protected abstract int getWidth();

	protected abstract int getHeight();

	protected abstract String getBackgroundImageName();

	protected abstract int getThemeResId();

	protected abstract View createContentView();

	/**
	 * use de position window attach to menu
	 */
	private void positionWindow() {
		final View anchorView = getAnchorView();
		if (anchorView == null) {
			return;
		}

		// If anchored view defined, get window of dialog
		int location[] = new int[2];
		anchorView.getLocationOnScreen(location);

		final int mX = location[0];
		final int mY = location[1];

		final Window window = getDialog().getWindow();
		final int orientation = AppUtils.getScreenOrientation(context);
		window.setGravity(Gravity.TOP | Gravity.LEFT);
		WindowManager.LayoutParams params = window.getAttributes();
		params.x = mX;
		params.y = mY;
		window.setAttributes(params);
	}

	/**
	 * Converts density-independent pixels to pixels and truncates toward zero: 8dp at density 1.5
	 * gives 12px, and 5dp at 1.5 gives 7px (7.5 truncated).
	 */
	private int dpToPx(float dp) {
		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, metrics);
		return px;
	}

	public interface DismissListener {
		void onDismiss();
	}
}
