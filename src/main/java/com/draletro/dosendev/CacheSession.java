/*
 * Declares the audio cache's operations, keyed by uri: reading and setting an entry's fields, a
 * listener for status changes, and the paths for a uri's cached and temporary files.
 */
package com.draletro.dosendev;

import com.draletro.dosendev.CacheItem.CacheState;

/** Access to the cache entries, keyed by the audio uri. */
public interface CacheSession {

	/**
	 * Receives the uri and its new state whenever an entry's status is set.
	 */
	interface StatusListener {
		void onStatusChanged(String uri, CacheState status);
	}

	CacheItem getItem(String uri);

	String getCacheFolder();

	void setListener(StatusListener listener);

	void setProgress(String uri, int progress);

	void setItem(String uri, int progress, CacheState status);

	void setStatus(String uri, CacheState status);

	void setPath(String uri, String path);

	void setDownloaded(String uri, boolean downloaded);

	boolean contains(String uri);

	boolean isCached(String uri);

	CacheState getStatus(String uri);

	String getPath(String uri);

	String getTempPath(String uri);

	String createPath(String uri);
}
