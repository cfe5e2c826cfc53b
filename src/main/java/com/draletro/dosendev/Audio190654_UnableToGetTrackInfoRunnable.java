package com.draletro.dosendev;

import android.widget.Toast;

/**
 * Runnable used to display info about a failure to get
 * track info.
 */
final class Audio190654_UnableToGetTrackInfoRunnable implements Runnable {
	final Audio190654 outer;

	Audio190654_UnableToGetTrackInfoRunnable(Audio190654 audio190654) {
		outer = audio190654;
	}
	/**
	 * The progress dialog is removed before the toast so it does not stay open after the failure.
	 */
	@Override public final void run() {
		// 3: track info progress dialog
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
