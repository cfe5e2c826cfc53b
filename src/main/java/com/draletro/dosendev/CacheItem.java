package com.draletro.dosendev;

import java.io.Serializable;

/** One entry of the audio cache: its state, resume position and cached file. */
public class CacheItem implements Serializable {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public int progress;
	/**
	 * The path starts as "", not null, for an entry with no file yet.
	 */
	public String path = "";

	/** The entry returned for a uri the cache does not hold. */
	public static CacheItem empty() {
		// Each call gives a new instance, so changes to it reach no map.
		return new CacheItem();
	}
}
