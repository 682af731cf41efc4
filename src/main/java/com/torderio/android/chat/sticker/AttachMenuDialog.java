/*
 * Builds a horizontal three-cell attach menu (camera, photo, sticker) inside a popup. A tap
 * dismisses the popup and opens the matching dialog fragment through the supplied FragmentManager.
 * Each cell follows the same recipe: a weighted RelativeLayout with a pressed-state background and
 * a centered icon, looked up by name from daoManager and decoded with AppUtils.decodeBase64Bitmap.
 * The click handlers share one transaction pattern: remove any fragment already registered under
 * the cell's tag, push the transaction on the back stack, then show the new fragment under that
 * same tag. The camera cell reads the front-camera preference from the session, and the sticker
 * cell hands the stored anchor view to the sticker panel.
 */
package com.torderio.android.chat.sticker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;

/**
 * Menu include Photo, Sticker, Camera
 */
public final class AttachMenuDialog extends BasePopupWindow {
	private View anchorView;

	/**
	 * Preferences are opened in the constructor and read at tap time, so the camera choice
	 * reflects the setting current when the cell is pressed.
	 */
	private AppPreferences session;

	/**
	 * The anchor view is kept so the sticker panel can be placed against it.
	 */
	public AttachMenuDialog(Context context, FragmentManager fm,
			View anchorView) {
		super(context, fm);
		session = AppPreferences.getInstance().init(context);
		this.anchorView = anchorView;
	}

	@Override
	public final View createContentView(Context context, final FragmentManager fm) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		// camera
		RelativeLayout cameraLayout = new RelativeLayout(context);
		// Width 0 with weight 1 makes the three cells split the row equally, whatever the sizes of
		// their icons.
		cameraLayout.setLayoutParams(new LinearLayout.LayoutParams(
				0, LayoutParams.WRAP_CONTENT, 1));
		cameraLayout.setClickable(true);
		AppUtils.setBackgroundCompat(cameraLayout, AppUtils
				.createColorStateDrawable(Color.parseColor("#88C4EEFD")));

		final ImageView mCamera = new ImageView(context);
		// This single LayoutParams object is reused by all three icons, so a change here moves
		// every icon, not just the camera.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		mCamera.setLayoutParams(param);
		mCamera.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager
				.getImageByName("com_torderio_ic_camera.png")));

		cameraLayout.addView(mCamera);
		cameraLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
				FragmentTransaction fragmentTransaction = fm.beginTransaction();

				// Removing an existing fragment with the same tag in the same transaction keeps at
				// most one camera dialog, and because the transaction goes on the back stack, Back
				// undoes it.
				Fragment prev = fm.findFragmentByTag("camera");
				if (prev != null) {
					fragmentTransaction.remove(prev);
				}
				fragmentTransaction.addToBackStack(null);
				// Create and show the dialog.

				CameraDialog cameraFragment = CameraDialog
						.newInstance(session.isChatFrontCamera());
				// show() adds the fragment under the tag and commits the transaction built above.
				cameraFragment.show(fragmentTransaction, "camera");
			}
		});

		// photo
		RelativeLayout photoLayout = new RelativeLayout(context);
		photoLayout.setLayoutParams(new LinearLayout.LayoutParams(
				0, LayoutParams.WRAP_CONTENT, 1));
		photoLayout.setClickable(true);
		AppUtils.setBackgroundCompat(photoLayout, AppUtils
				.createColorStateDrawable(Color.parseColor("#88C4EEFD")));

		final ImageView mPhoto = new ImageView(context);
		mPhoto.setLayoutParams(param);
		mPhoto.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager
				.getImageByName("com_torderio_ic_photo.png")));

		photoLayout.addView(mPhoto);
		photoLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
				FragmentTransaction fragmentTransaction = fm.beginTransaction();

				Fragment prev = fm.findFragmentByTag("photoPickerFragment");
				if (prev != null) {
					fragmentTransaction.remove(prev);
				}
				fragmentTransaction.addToBackStack(null);
				// Create and show the dialog.

				PhotoPickerFragment photoFragment = PhotoPickerFragment
						.newInstance();
				photoFragment.show(fragmentTransaction, "photoPickerFragment");

			}
		});

		// Sticker
		RelativeLayout stickerLayout = new RelativeLayout(context);
		stickerLayout.setLayoutParams(new LinearLayout.LayoutParams(
				0, LayoutParams.WRAP_CONTENT, 1));
		stickerLayout.setClickable(true);
		AppUtils.setBackgroundCompat(stickerLayout, AppUtils
				.createColorStateDrawable(Color.parseColor("#88C4EEFD")));

		final ImageView mSticker = new ImageView(context);
		mSticker.setLayoutParams(param);
		mSticker.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager
				.getImageByName("com_torderio_ic_sticker.png")));

		stickerLayout.addView(mSticker);
		stickerLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
				FragmentTransaction fragmentTransaction = fm.beginTransaction();

				Fragment prev = fm.findFragmentByTag("sticker");
				if (prev != null) {
					fragmentTransaction.remove(prev);
				}
				fragmentTransaction.addToBackStack(null);
				// Create and show the dialog.

				StickerPanel stickerPanel = StickerPanel
						.newInstance(AttachMenuDialog.this.anchorView);
				stickerPanel.show(fragmentTransaction, "sticker");
			}
		});

		// The order of these calls sets the left-to-right order of the cells: camera, photo,
		// sticker.
		linearLayout.addView(cameraLayout);
		linearLayout.addView(photoLayout);
		linearLayout.addView(stickerLayout);

		return linearLayout;
	}

}
