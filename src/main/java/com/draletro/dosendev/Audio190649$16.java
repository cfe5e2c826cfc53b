package com.draletro.dosendev;

// Receives stream info and status updates for a track
final class TrackDataListener implements RemoteTrackInfoTask.DataListener {

	/**
	 * Holds the screen and the item so callbacks can update the right track.
	 */
	TrackDataListener(final Audio190649 a, final AudioItem i) {
		super();
		audio = a;
		item = i;
	}

	final Audio190649 audio;
	final AudioItem item;

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		audio.GotStreamInfo(item, streamInfo);
	}

	@Override
	public final void onStatus(String message, int id) {
		switch (id) {
		// Only status ids -3 and -1 store the message; every other id is ignored.
		case -3:
		case -1:
			audio.lastHtml = message;
			break;
		}
	}

}
