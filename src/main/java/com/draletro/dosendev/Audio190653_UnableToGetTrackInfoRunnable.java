package com.draletro.dosendev;

import android.widget.Toast;

/**
 * Runnable used to display info about a failure to get
 * track info.
 */
final class Audio190653_UnableToGetTrackInfoRunnable implements Runnable {
	final Audio190653 outer;
	
	Audio190653_UnableToGetTrackInfoRunnable(Audio190653 audio190653) {
		outer = audio190653;
	}
	
	/**
	 * The progress dialog is removed first so it does not stay on screen behind the failure toast.
	 */
	@Override public final void run() {
		// 3: track info progress dialog
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
