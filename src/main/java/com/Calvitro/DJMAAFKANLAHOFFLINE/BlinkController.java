package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while blinking, for example to flip the
 * visibility of the time label while paused.
 */
public class BlinkController {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Start blinking. Starting again while blinking keeps a single tick going.
	 */
	public void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MS);
	}

	/**
	 * Stop blinking. The caller makes the view visible again.
	 */
	public void stop() {
		handler.removeCallbacks(loop);
	}
}
