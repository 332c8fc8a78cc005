/*
 * Stand-in for the camera manager of ZXing's Android client, which no registry serves. Written
 * from this app's callers: it opens the device's camera through android.hardware.Camera, runs its
 * preview, hands single preview frames to a Handler, switches the torch and gives the framing
 * rectangle that the viewfinder draws around.
 */
package com.google.zxing.client.android.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {

	private final Context context;
	private Camera camera;
	private boolean previewing;
	private Rect framingRect;

	public CameraManager(Context context) {
		this.context = context;
	}

	public synchronized boolean isOpen() {
		return camera != null;
	}

	/**
	 * Opens the first back-facing camera and shows its preview on the given surface.
	 */
	public synchronized void openDriver(SurfaceHolder holder, Activity activity) throws IOException {
		Camera theCamera = Camera.open();
		if (theCamera == null) {
			throw new IOException("No back-facing camera");
		}
		theCamera.setPreviewDisplay(holder);
		camera = theCamera;
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
			framingRect = null;
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * Sends the next preview frame to the handler as a message with the given what, the frame's
	 * width and height as arg1 and arg2, and its bytes as obj. Only one frame is sent per request.
	 */
	public synchronized void requestPreviewFrame(final Handler handler, final int message) {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				private Handler target = handler;

				@Override
				public void onPreviewFrame(byte[] data, Camera theCamera) {
					if (target != null) {
						Camera.Size size = theCamera.getParameters().getPreviewSize();
						target.obtainMessage(message, size.width, size.height, data).sendToTarget();
						target = null;
					}
				}
			});
		}
	}

	public synchronized void setTorch(boolean on) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
		}
	}

	/**
	 * The centred rectangle, in screen pixels, in which a barcode is to be held: five eighths of
	 * the screen's width and half as high. Null while the camera is closed.
	 */
	public synchronized Rect getFramingRect() {
		if (framingRect == null && camera != null) {
			DisplayMetrics screen = context.getResources().getDisplayMetrics();
			int width = screen.widthPixels * 5 / 8;
			int height = width / 2;
			int left = (screen.widthPixels - width) / 2;
			int top = (screen.heightPixels - height) / 2;
			framingRect = new Rect(left, top, left + width, top + height);
		}
		return framingRect;
	}
}
