/*
 * Checks when InterstitialHelperBase runs its callback for each timing. It uses a stub helper that
 * is always ready and loaded and logs each show. The log places the callback relative to the show,
 * the hide and the dismiss, and "| " marks where show returns.
 */
package com.draletro.dosendev;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

	private static class Helper extends InterstitialHelperBase {
		final int timing;
		final boolean shows;
		final StringBuilder log;

		Helper(int timing, boolean shows, StringBuilder log) {
			this.timing = timing;
			this.shows = shows;
			this.log = log;
		}

		@Override
		protected int getCallbackTiming() {
			return timing;
		}

		@Override
		protected boolean showAd(Activity activity) {
			log.append("shown ");
			return shows;
		}

		@Override
		protected boolean isReady() {
			return true;
		}

		@Override
		protected boolean isAdLoaded(Activity activity) {
			return true;
		}
	}

	/** Runs a show, then the hide and the dismiss, and logs where the callback ran. */
	private static String run(int timing, boolean shows) {
		StringBuilder log = new StringBuilder();
		Helper helper = new Helper(timing, shows, log);
		// A null activity is enough because the stub's showAd only writes to the log.
		helper.show(null, () -> log.append("callback "));
		log.append("| ");
		helper.onAdHidden();
		log.append("hidden ");
		helper.onAdDismissed();
		log.append("dismissed");
		return log.toString();
	}

	@Test
	public void callbackRunsOnceAtItsTiming() {
		assertEquals("callback shown | hidden dismissed", run(CallbackTiming.BEFORE_SHOW, true));
		assertEquals("shown callback | hidden dismissed", run(CallbackTiming.AFTER_SHOW, true));
		assertEquals("shown | callback hidden dismissed", run(CallbackTiming.ON_HIDDEN, true));
		// ON_HIDDEN and ON_CLOSE give the same log, and receiving both the hide and the dismiss
		// still runs the callback once.
		assertEquals("shown | callback hidden dismissed", run(CallbackTiming.ON_CLOSE, true));
		// An ad that could not be shown runs the callback at once, whatever the timing.
		assertEquals("shown callback | hidden dismissed", run(CallbackTiming.ON_CLOSE, false));
	}
}
