/*
 * Beeps at full volume on the music stream and vibrates once on each call. The tone generator and
 * the vibrator are fetched once in the constructor and reused for every scan.
 */
package com.quaranex.jsmobile.barcodescanner;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Beeps and vibrates when a barcode is scanned.
 */
public final class BeepManager {

	/**
	 * The vibration runs 200 ms and the tone 150 ms, so the buzz outlasts the beep.
	 */
	private static final int BEEP_DURATION_MS = 150;
	private static final long VIBRATE_DURATION_MS = 200L;

	private final ToneGenerator toneGenerator;
	private final Vibrator vibrator;

	public BeepManager(Activity activity) {
		toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void playBeepSoundAndVibrate() {
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
		vibrator.vibrate(VIBRATE_DURATION_MS);
	}
}
