package com.torderio.android.chat.sticker;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.torderio.android.chat.model.Event;
import com.torderio.android.core.camera.CameraController;
import com.torderio.android.core.event.EventBus;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The chat's camera: a taken picture becomes a gallery row holding the JPEG, and goes to the chat as
 * a picked photo (the photo picker's event), then the camera closes. The device has one camera.
 */
public class CameraDialog extends CameraFragment implements CameraController {

	public static CameraDialog newInstance(boolean frontCamera) {
		CameraDialog dialog = new CameraDialog();
		dialog.setCameraController(dialog);
		return dialog;
	}

	@Override
	public void saveImage(byte[] jpeg) {
		ContentResolver resolver = getActivity().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (OutputStream out = resolver.openOutputStream(uri)) {
			out.write(jpeg);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		EventBus.getInstance().post(new Event.SelectPhotoEvent(ContentUris.parseId(uri)));
		dismiss();
	}
}
