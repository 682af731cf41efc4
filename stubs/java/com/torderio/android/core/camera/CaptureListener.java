// Stands in for the camera library's capture callback.
package com.torderio.android.core.camera;

public interface CaptureListener {
	void onCapture(byte[] jpeg);
}
