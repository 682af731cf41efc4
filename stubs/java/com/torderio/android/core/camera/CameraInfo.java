// Stands in for the camera library's description of one camera device.
package com.torderio.android.core.camera;

public class CameraInfo {
}
