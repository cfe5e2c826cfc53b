package com.draletro.dosendev;

/** Receives the tags read by AssetInfoTask or FileInfoTask, on the main thread. */
public interface TrackInfoCallback {
	/**
	 * Missing tags arrive as empty strings, as TrackInfo defines them.
	 */
	void onTrackInfo(TrackInfo info);
}
