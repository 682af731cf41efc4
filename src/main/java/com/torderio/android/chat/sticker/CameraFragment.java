package com.torderio.android.chat.sticker;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.torderio.android.core.camera.CameraController;
import com.torderio.android.core.camera.CameraInfo;
import com.torderio.android.core.camera.CameraView;
import com.torderio.android.core.camera.CaptureListener;
import com.torderio.android.core.camera.DefaultCameraController;
import com.torderio.android.core.util.AppUtils;

import java.io.IOException;

/**
 * Dialog fragment that shows a camera preview and wraps the camera view
 * actions.
 */
public class CameraFragment extends BaseDialogFragment {

	/**
	 * The screen orientation read when the fragment is created.
	 */
	private int orientation;

	/** The view that presents the preview of the camera. */
	private CameraView cameraView = null;

	/**
	 * Controller handed to the camera view.
	 */
	private CameraController cameraController = null;

	/**
	 * Orientation is read once here. getHeight() uses this stored value, not the current
	 * orientation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orientation = AppUtils.getScreenOrientation(context);
	}

	@Override
	public final void onResume() {
		super.onResume();
		cameraView.resume();
	}
	/**
	 * An active recording is stopped before the view is paused. If stopping fails, it is only
	 * logged, and the pause and super call still happen.
	 */
	@Override
	public final void onPause() {
		boolean recording = false;

		if (cameraView != null) {
			recording = cameraView.isRecording();
		}
		if (recording) {
			try {
				cameraView.stopRecording();
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(),
						"Exception stopping recording in onPause()", e);

			}
		}
		cameraView.pause();
		super.onPause();
	}

	private void setCameraView(CameraView cameraView) {
		this.cameraView = cameraView;
	}

	/**
	 * Creates the default controller on first use, unless setCameraController() has supplied one
	 * already.
	 */
	private CameraController getCameraController() {
		if (cameraController == null) {
			cameraController = new DefaultCameraController(getActivity());
		}

		return cameraController;
	}

	/**
	 * Takes effect only if called before createContentView(). That is the only place the
	 * controller is handed to the view.
	 */
	public final void setCameraController(CameraController cameraController) {
		this.cameraController = cameraController;
	}

	public final void startPreview() {
		cameraView.restartPreview();
	}

	/**
	 * Restarts the camera preview.
	 */
	private void restartPreview() {
		cameraView.restartPreview();
	}

	/**
	 * Sets the callback that records image data as it is captured.
	 */
	private void setCaptureListener(CaptureListener captureListener) {
		cameraView.setCaptureListener(captureListener);
	}

	/**
	 * @return Boolean value as to whether we are recording video.
	 */
	private boolean isRecording() {
		// Unlike the other wrappers, this one checks for a missing view and then returns false.
		if (cameraView == null) {
			return false;
		} else {
			return cameraView.isRecording();
		}
	}

	/**
	 * Starts recording video.
	 *
	 * @throws Exception
	 *             If the video recorder does not start.
	 */
	private void startRecording() throws Exception {
		cameraView.startRecording();
	}

	/**
	 * Stops video recording.
	 *
	 * @throws IOException
	 *             If the recorder cannot be stopped normally.
	 */
	private void stopRecording() throws IOException {
		cameraView.stopRecording();
	}

	/**
	 * @return Which camera type is currently in use.
	 */
	private int getCameraType() {
		return cameraView.getCameraType();
	}

	/**
	 * Sets the flash to be on or off, according to the boolean value specified.
	 *
	 * @param flashOn
	 *            Boolean representing whether flash should be set to on.
	 */
	private void setFlashEnabled(boolean flashOn) {
		cameraView.setFlashEnabled(flashOn);
	}

	/** Switches which camera device is being used. Front or back. */
	private void switchCamera() {
		cameraView.switchCamera();
	}

	/** Triggers a manual focus by the camera. */
	private void focusCamera() {
		cameraView.focusCamera();
	}

	/** @return Boolean that tells whether the flash is currently on. */
	private boolean isFlashOn() {
		return cameraView.isFlashOn();
	}

	/**
	 * Take a picture and process the capture callback.
	 */
	private void takePicture() {
		cameraView.takePicture();
	}

	/**
	 * @return The path to which video should be saved.
	 */
	private String getOutputPath() {
		return cameraView.getOutputPath();
	}

	/**
	 * @param index
	 *            The index of the camera to use.
	 * @return The requested camera's basic information.
	 */
	private CameraInfo getCameraInfo(int index) {
		return cameraView.getCameraInfo(index);
	}

	/** Pauses video recording. */
	private void pauseRecording() {
		cameraView.pauseRecording();
	}
	private void resumeRecording() {
		cameraView.resumeRecording();
	}
	private boolean isCameraReady() {
		return cameraView.isCameraReady();
	}

	/**
	 * Sets the path to which recorded video should be saved.
	 *
	 * @param path
	 *            - The path to which recorded video should be saved.
	 */
	private void setOutputPath(String path) {
		cameraView.setOutputPath(path);
	}

	@Override
	protected final void initData() {
	}

	@Override
	protected final void initViews() {
	}

	/**
	 * No anchor, so the base class leaves the window at its default position.
	 */
	@Override
	protected final View getAnchorView() {
		return null;
	}

	/**
	 * Width equals height, so the dialog is square. Example: a 720 px tall landscape screen gives
	 * 620 x 620, and a 1280 px tall portrait screen gives 640 x 640.
	 */
	@Override
	protected final int getWidth() {
		return getHeight();
	}

	/**
	 * If this returns 0, the base class uses MATCH_PARENT for the height instead.
	 */
	@Override
	protected final int getHeight() {
		int height = 0;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			height = AppUtils.getScreenHeight(context) - 100;
		} else {
			height = AppUtils.getScreenHeight(context) / 2;
		}
		return height;
	}

	@Override
	protected final String getBackgroundImageName() {
		return null;
	}

	@Override
	protected final int getThemeResId() {
		return 0;
	}

	@Override
	protected final View createContentView() {
		// Each call makes a new CameraView and replaces the field that all the wrapper methods act
		// on.
		cameraView = new CameraView(getActivity());
		cameraView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		cameraView.setCameraController(getCameraController());
		return cameraView;
	}
}
