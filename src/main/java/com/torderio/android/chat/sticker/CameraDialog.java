package com.torderio.android.chat.sticker;

/** The chat's camera button opens the camera fragment under this name; the device has one camera. */
public class CameraDialog extends CameraFragment {

	public static CameraDialog newInstance(boolean frontCamera) {
		return new CameraDialog();
	}
}
