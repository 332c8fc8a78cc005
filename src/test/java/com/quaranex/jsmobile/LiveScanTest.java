/*
 * Runs the scanner against generated camera frames. Each test creates the preview surface so the
 * camera opens, paints an EAN-13 code into an NV21 frame, and hands frames to the camera's preview
 * callback until the decode thread's result shows in the scanned list. Other tests check the torch
 * under the volume keys and under the light sensor, that a pause releases the camera and the
 * sensor listener, and the inactivity timeout.
 */
package com.quaranex.jsmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class LiveScanTest extends ScannerTestBase {
	private static final int WIDTH = 640;
	private static final int HEIGHT = 480;

	/**
	 * The camera the scanner opened, set by createSurface. The other helpers drive its preview
	 * callback, and the tests read its parameters.
	 */
	private Camera camera;

	/** The host creates the preview surface; the camera opens behind it. */
	private void createSurface() throws Exception {
		SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.preview_view);
		// Every callback registered on the fake holder is told that the surface exists.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		// The camera is read from the CameraManager's camera field by reflection once the
		// callbacks have run.
		Field field = scanner.getCameraManager().getClass().getDeclaredField("camera");
		field.setAccessible(true);
		camera = (Camera) field.get(scanner.getCameraManager());
	}

	/** A 640x480 NV21 preview frame showing the given EAN-13 code, or nothing when it is null. */
	private static byte[] frame(String code) {
		// NV21 holds a full-size luminance plane followed by an interleaved chroma plane half its
		// size, giving 640 x 480 x 3 / 2 = 460800 bytes. Filling with 255 makes the whole
		// luminance plane white.
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		if (code != null) {
			// The 480 x 160 bar image is placed at x 80 and y 160, centred in the frame (80 + 480
			// + 80 = 640, 160 + 160 + 160 = 480). Only luminance bytes are written: the highest
			// index is 319 x 640 + 559 = 204719, below the 307200 bytes of that plane.
			BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 480, 160);
			for (int y = 0; y < bars.getHeight(); y++) {
				for (int x = 0; x < bars.getWidth(); x++) {
					if (bars.get(x, y)) {
						frame[(y + 160) * WIDTH + x + 80] = 0;
					}
				}
			}
		}
		return frame;
	}

	/** Hands frames to the camera until the scanned list has the given rows, decoded in the background. */
	private void showUntil(byte[] frame, String... rows) throws Exception {
		// The loop runs at most 300 rounds of about 10 ms. Each round hands the frame to the
		// preview callback, sleeps to give the decode thread time, and idles the main looper so
		// the success or failure message it posted is handled. It stops as soon as the rows match.
		for (int i = 0; i < 300 && !Arrays.equals(rows, barcodesAndQuantities()); i++) {
			shadowOf(camera).invokePreviewCallback(frame);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertArrayEquals(rows, barcodesAndQuantities());
	}

	@Test
	public void aBarcodeInThePreviewIsScanned() throws Exception {
		createSurface();
		showUntil(frame(A), A + "x1");
		assertEquals("Item scanned", ShadowToast.getTextOfLatestToast());
		// One tone was played and the vibrator is running.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertTrue(shadowOf((Vibrator) scanner.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void repeatsCountUpAndNewCodesGoOnTop() throws Exception {
		createSurface();
		showUntil(frame(A), A + "x1");
		// Moving fake time on by two seconds lets delayed main-thread work run before the same
		// code is shown again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		showUntil(frame(A), A + "x2");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// A new code goes above the repeated one.
		showUntil(frame(B), B + "x1", A + "x2");
	}

	@Test
	public void aFrameWithoutACodeAddsNothingAndTheNextIsDecoded() throws Exception {
		createSurface();
		// The blank frame decodes to nothing, so the handler requests the next frame, which holds
		// the second code.
		shadowOf(camera).invokePreviewCallback(frame(null));
		showUntil(frame(B), B + "x1");
	}

	@Test
	public void volumeKeysSwitchTheTorchAndPauseClosesTheCamera() throws Exception {
		createSurface();
		// Volume up switches the torch on, and volume down switches it off.
		scanner.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		scanner.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void dimLightSwitchesTheTorchOnAndBrightLightOff() throws Exception {
		SensorManager sensors = (SensorManager) scanner.getSystemService(Context.SENSOR_SERVICE);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(sensors).addSensor(light);
		// The light sensor is added after the scanner started, so a pause and resume is needed for
		// it to be looked up and registered.
		controller.pause().resume();
		createSurface();
		// 10 lux is at or below 45, so the torch goes on. 200 lies between 45 and 450 and changes
		// nothing. 1000 is at or above 450 and switches the torch off.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {10f}).build());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {200f}).build());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {1000f}).build());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		controller.pause();
		// Pausing unregisters the light listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void longInactivityClosesTheScanner() throws Exception {
		createSurface();
		// The timeout is five minutes. Four minutes pass, then a scan restarts the timer. Four
		// more minutes leave the scanner open, since only four have passed since the scan. Two
		// more make six, past the timeout, so the scanner finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		showUntil(frame(A), A + "x1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertFalse(scanner.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertTrue(scanner.isFinishing());
	}
}
