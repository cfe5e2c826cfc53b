package com.draletro.dosendev;

import android.os.Environment;

/** Storage conditions the cache depends on. */
public class CacheSettings {

	/** External storage can be written: downloads and deletes need it. */
	public static boolean isStorageReady() {
		// Only full write access counts; a read-only mount is not ready.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** External storage can be read, so cached files can be found. */
	public static boolean isStorageAvailable() {
		String state = Environment.getExternalStorageState();
		// A read-only mount still counts, so cached files can be found without writing.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** Queued items are downloaded again whenever the cache can take them. */
	public static boolean isAutoDownloadEnabled() {
		// Follows storage state alone, since a queued download writes into the cache.
		return isStorageReady();
	}
}
