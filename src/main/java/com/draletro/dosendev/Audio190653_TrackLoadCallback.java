package com.draletro.dosendev;

/**
 * Receives the result of a remote stream info lookup for an item.
 */
final class Audio190653_TrackLoadCallback implements RemoteTrackInfoTask.LoadCallback {
	final Audio190653 outer;
	final AudioItem item;
	
	Audio190653_TrackLoadCallback(Audio190653 audio190653, AudioItem audioItem) {
		outer = audio190653;
		item = audioItem;
	}
	
	@Override public final void onStreamInfo(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}
	
	@Override public final void onResponse(String html, int response) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml; every other code, including
		// success, leaves the last stored value unchanged.
		switch (response) {
		case -3: case -1:
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
