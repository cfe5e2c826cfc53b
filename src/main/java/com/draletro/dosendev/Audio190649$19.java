package com.draletro.dosendev;

import android.widget.Toast;

// Runs on UI thread; toasts error message
final class TrackInfoErrorRunnable implements Runnable {

	TrackInfoErrorRunnable(final Audio190649 a) {
		super();
		audio = a;
	}

	final Audio190649 audio;

	@Override
	public final void run() {
		// The progress dialog is dismissed before the failure toast so the screen is not left
		// waiting.
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
