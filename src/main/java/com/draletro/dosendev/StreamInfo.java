package com.draletro.dosendev;

/** A live stream's SHOUTcast status, as read from its 7.html page. */
public class StreamInfo {

	/**
	 * A single shared object, so that empty() can be tested with == rather than by comparing
	 * fields.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	/**
	 * Held as "" rather than null when there is no song, so callers of the getter need no null
	 * check.
	 */
	private final String songTitle;

	/**
	 * Package-private, so instances come only from this package or from empty().
	 */
	StreamInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no status" instance; callers compare with ==. */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/** The current song, "" when there is none. */
	public String getSongTitle() {
		return songTitle;
	}
}
