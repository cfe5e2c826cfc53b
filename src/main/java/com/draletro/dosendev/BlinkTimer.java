package com.draletro.dosendev;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second between start() and stop().
 */
public class BlinkTimer {
	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkTimer(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				action.run();
				// The tick reposts itself after each run. stop removes the pending one.
				handler.postDelayed(this, PERIOD_MS);
			}
		};
	}

	/** Starting a running timer changes nothing. */
	public void start() {
		if (!running) {
			running = true;
			// The first run comes one period after start, 500 ms, not at once.
			handler.postDelayed(tick, PERIOD_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
