// Stands in for the camera library's default host: a taken picture is saved as a JPEG in the gallery.
package com.torderio.android.core.camera;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DefaultCameraController implements CameraController {
	private final Activity activity;

	public DefaultCameraController(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void saveImage(byte[] jpeg) {
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"IMG_" + System.currentTimeMillis() + ".jpg");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
}
