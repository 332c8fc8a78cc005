package com.quaranex.jsmobile.barcodescanner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the activity after a stretch without scans while it is resumed.
 */
public final class InactivityTimer {

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finishActivity;
	private boolean resumed;

	public InactivityTimer(final Activity activity) {
		finishActivity = new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		};
	}

	/**
	 * A scan happened: the stretch starts again.
	 */
	public void onActivity() {
		handler.removeCallbacks(finishActivity);
		if (resumed) {
			handler.postDelayed(finishActivity, INACTIVITY_DELAY_MS);
		}
	}

	public void onResume() {
		resumed = true;
		onActivity();
	}

	public void onPause() {
		resumed = false;
		handler.removeCallbacks(finishActivity);
	}

	public void shutdown() {
		onPause();
	}
}
