// Stands in for the camera library's host: what happens to a taken picture.
package com.torderio.android.core.camera;

public interface CameraController {
	void saveImage(byte[] jpeg);
}
