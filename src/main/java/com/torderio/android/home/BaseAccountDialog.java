/*
 * Gives account dialogs a shared base that prepares helpers and styles the dialog window.
 * onCreate(Bundle) takes the activity as context, initialises the API, preferences and DAO
 * singletons from it, and reads the language. onStart() then uses daoManager to give the window a
 * nine-patch background, a light dim and a wrap-content size. The lifecycle runs onCreate before
 * onStart, so daoManager is set by the time the window is styled.
 */
package com.torderio.android.home;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.api.RalbetecApi;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.DrawableUtils;

/**
 * Dialog fragment base that holds context and shared managers. Subclasses can use these fields
 * once onCreate(Bundle) has run.
 */
public abstract class BaseAccountDialog extends DialogFragment {

	/**
	 * Set to getActivity() in onCreate(Bundle), so it is null before then.
	 */
	protected Context context;
	protected RalbetecApi accountManager;
	protected AppPreferences sessionManager;
	protected DaoManager daoManager;
	/**
	 * Read once in onCreate(Bundle), so a later language change in AppPreferences is not seen by
	 * this instance.
	 */
	protected String language;

	@Override
	public void onStart() {
		super.onStart();

		if (getDialog() != null) {
			Window window = getDialog().getWindow();
			if (window != null) {
				// Uses daoManager from onCreate(Bundle). The decoded bitmap must carry a nine-patch
				// chunk.
				Bitmap animBackgroundNetwork = DrawableUtils.decodeBase64Bitmap(daoManager.getImageByName("com_torderio_window_background.9.png").toString());
				NinePatchDrawable drawable = new NinePatchDrawable(getResources(), animBackgroundNetwork, animBackgroundNetwork.getNinePatchChunk(), new Rect(), null);
				window.setBackgroundDrawable(drawable);

				WindowManager.LayoutParams wlp = window.getAttributes();
				// dimAmount runs from 0 (no dim) to 1 (black), so 0.2 only lightly darkens what is
				// behind.
				wlp.dimAmount = 0.2f;
				wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
				// This assignment replaces all existing flags instead of adding one; dim-behind is
				// kept so that dimAmount applies. FLAG_FULLSCREEN is added afterwards by setFlags.
				wlp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				window.setAttributes(wlp);
				// Passing the same value as flag and mask turns on only the fullscreen bit and
				// leaves the two flags written above.
				window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				// Here we need to set window width and height
				window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment is attached before onCreate, so getActivity() is available here to
		// initialise all the managers below.
		context = getActivity();
		accountManager = RalbetecApi.getInstance().init(context);
		sessionManager = AppPreferences.getInstance().init(context);
		daoManager = DaoManager.getInstance(context);
		language = sessionManager.getLang();

	}

}
