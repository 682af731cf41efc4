// Stands in for the camera device and its preview view: a plain grey preview; a tap takes a picture.
package com.torderio.android.core.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class CameraView extends View implements View.OnClickListener {
	private CameraController controller;
	private CaptureListener captureListener;
	private String outputPath;
	private boolean recording, flashOn;
	private int cameraType;

	public CameraView(Context context) {
		super(context);
		setBackgroundColor(Color.GRAY);
		setOnClickListener(this);
	}

	public void setCameraController(CameraController controller) { this.controller = controller; }
	public void setCaptureListener(CaptureListener listener) { captureListener = listener; }
	public void resume() { }
	public void pause() { }
	public void restartPreview() { }
	public void focusCamera() { }
	public boolean isCameraReady() { return controller != null; }
	public boolean isRecording() { return recording; }
	public void startRecording() throws Exception { recording = true; }
	public void stopRecording() throws java.io.IOException { recording = false; }
	public void pauseRecording() { }
	public void resumeRecording() { }
	public int getCameraType() { return cameraType; }
	public void switchCamera() { cameraType = 1 - cameraType; }
	public CameraInfo getCameraInfo(int index) { return new CameraInfo(); }
	public void setFlashEnabled(boolean on) { flashOn = on; }
	public boolean isFlashOn() { return flashOn; }
	public String getOutputPath() { return outputPath; }
	public void setOutputPath(String path) { outputPath = path; }

	@Override
	public void onClick(View v) { takePicture(); }

	/** The picture is the grey preview frame as a JPEG, handed to the capture listener and the controller. */
	public void takePicture() {
		Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.GRAY);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		if (captureListener != null) captureListener.onCapture(jpeg.toByteArray());
		if (controller != null) controller.saveImage(jpeg.toByteArray());
	}
}
