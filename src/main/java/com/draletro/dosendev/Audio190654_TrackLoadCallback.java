package com.draletro.dosendev;

/**
 * Receives the result of a remote stream info lookup for an item.
 */
final class Audio190654_TrackLoadCallback implements RemoteTrackInfoTask.LoadCallback {
	final Audio190654 outer;
	final AudioItem item;

	Audio190654_TrackLoadCallback(Audio190654 audio190654, AudioItem audioItem) {
		outer = audio190654;
		item = audioItem;
	}
	@Override public final void onStreamInfo(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	/**
	 * Only codes -3 and -1 keep the returned HTML in lastTrackInfoHtml; all other codes are
	 * ignored.
	 */
	@Override public final void onResponse(String html, int response) {
		switch (response) {
		case -3: case -1:
			outer.lastTrackInfoHtml = html;
			break;
		default:
			break;
		}
	}
}
