/*
 * Runs the scan loop on the main looper while the decoding runs on its own thread. The constructor
 * builds the decode hints, starts the decode thread and the preview, and asks the camera for a
 * first frame. That frame goes to the decode thread's handler, which decodes it and posts either a
 * success or a failure message back here. A success hands the result and a thumbnail to the
 * activity and leaves the state at SUCCESS, and a failure requests the next frame. A
 * restart_preview message requests another frame only from SUCCESS, and quitSynchronously ends the
 * loop.
 */
package com.quaranex.jsmobile.barcodescanner;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;
import com.quaranex.jsmobile.BarcodeActivity;
import com.quaranex.jsmobile.R;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runs the scanner on the main thread: starts the camera preview, has each preview frame decoded
 * on a background thread, and hands decoded barcodes to the BarcodeActivity.
 */
public final class CaptureActivityHandler extends Handler {

	private static final String TAG = CaptureActivityHandler.class.getSimpleName();
	/**
	 * These bundle keys tie what decode puts in the success message to what handleMessage reads
	 * back.
	 */
	private static final String BARCODE_BITMAP = "barcode_bitmap";
	private static final String BARCODE_SCALED_FACTOR = "barcode_scaled_factor";

	/**
	 * PREVIEW means a frame is on request, SUCCESS means a result was handed over, and DONE means
	 * the handler has quit. restartPreviewAndDecode acts only in SUCCESS, so a restart while a
	 * frame is still pending does not request a second one.
	 */
	private enum State {
		PREVIEW,
		SUCCESS,
		DONE
	}

	private final BarcodeActivity activity;
	private final CameraManager cameraManager;
	private final MultiFormatReader reader;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private State state;

	public CaptureActivityHandler(BarcodeActivity activity, Collection<BarcodeFormat> decodeFormats,
			Map<DecodeHintType,?> baseHints, String characterSet, CameraManager cameraManager) {
		// Binding to the main looper makes handleMessage, and so every call into the activity, run
		// on the UI thread, whatever thread sent the message.
		super(Looper.getMainLooper());
		this.activity = activity;
		this.cameraManager = cameraManager;

		// Without given formats the reader tries all that it knows.
		Map<DecodeHintType,Object> hints = new EnumMap<DecodeHintType,Object>(DecodeHintType.class);
		// The base hints are copied first, so a format list or a character set given here replaces
		// the same key from baseHints.
		if (baseHints != null) {
			hints.putAll(baseHints);
		}
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader = new MultiFormatReader();
		reader.setHints(hints);

		// Decoding runs on this thread so that the UI thread is never blocked by a frame.
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				// The frame request carries the frame's width in arg1 and its height in arg2.
				if (message.what == R.id.decode) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				}
			}
		};

		// The state is set to SUCCESS before the first restart because restartPreviewAndDecode
		// does nothing in any other state, and the first frame would never be requested.
		state = State.SUCCESS;
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.restart_preview) {
			restartPreviewAndDecode();
		} else if (message.what == R.id.decode_succeeded) {
			state = State.SUCCESS;
			// peekData returns null when no data was set, and the thumbnail then stays null with a
			// scale of 1.0.
			Bundle bundle = message.peekData();
			Bitmap barcode = null;
			float scaleFactor = 1.0f;
			if (bundle != null) {
				barcode = bundle.getParcelable(BARCODE_BITMAP);
				scaleFactor = bundle.getFloat(BARCODE_SCALED_FACTOR);
			}
			activity.handleDecode((Result) message.obj, barcode, scaleFactor);
		} else if (message.what == R.id.decode_failed) {
			// No barcode in this frame: decode the next one.
			cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
		}
	}

	/**
	 * Decodes one preview frame on the decode thread and reports the outcome to this handler.
	 */
	private void decode(byte[] data, int width, int height) {
		// The crop is the whole frame, from (0,0) at full width and height, and is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		Result rawResult = null;
		try {
			rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException re) {
			// no barcode in this frame
		} finally {
			// The reader is reset after every frame, including a failed one, so that no state
			// carries over to the next decode.
			reader.reset();
		}

		if (rawResult == null) {
			// This message and the success message are both posted to this handler, so their
			// outcome is handled on the main thread.
			sendEmptyMessage(R.id.decode_failed);
			return;
		}
		Log.d(TAG, "Found barcode " + rawResult.getText());
		Message message = obtainMessage(R.id.decode_succeeded, rawResult);
		// The thumbnail's width over the frame's width gives the scale factor. For example, a
		// 320-pixel-wide thumbnail of a 640-pixel frame gives 0.5.
		int[] pixels = source.renderThumbnail();
		int thumbnailWidth = source.getThumbnailWidth();
		int thumbnailHeight = source.getThumbnailHeight();
		Bitmap bitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, thumbnailWidth, 0, 0, thumbnailWidth, thumbnailHeight);
		Bundle bundle = new Bundle();
		bundle.putParcelable(BARCODE_BITMAP, bitmap);
		// The cast makes this a float division: as integers, 320 / 640 would give 0.
		bundle.putFloat(BARCODE_SCALED_FACTOR, (float) thumbnailWidth / width);
		message.setData(bundle);
		message.sendToTarget();
	}

	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
			activity.drawViewfinder();
		}
	}

	/**
	 * Stops the preview and the decode thread, and drops the messages still waiting.
	 */
	public void quitSynchronously() {
		// DONE is set first so that a restart message handled later no longer requests frames.
		state = State.DONE;
		cameraManager.stopPreview();
		// The thread is told to quit and is waited on for at most 500 ms. After a timeout or an
		// interrupt, shutdown goes on regardless.
		decodeThread.quit();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}
		// Outcomes already queued from the last frame are dropped so that the activity is not
		// called after the quit.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
		removeMessages(R.id.restart_preview);
	}
}
