/*
 * Keeps the audio cache's entries in a HashMap from uri to CacheItem and serves them through
 * CacheSession. Reads never add an entry, so a uri that was never set reads as a fresh default
 * item. The file paths come only from the external storage folder and the uri's hash, not from the
 * entries. The whole map travels as one Serializable, both to a file and through a Parcel.
 */
package com.draletro.dosendev;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.draletro.dosendev.CacheItem.CacheState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The cache entries by uri. Setters create a missing entry; status changes reach the listener,
 * which is neither parcelled nor saved. Screens' tasks change it off the main thread, so access is
 * synchronized.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

	/**
	 * The path methods read no entries, so this shared instance serves code that needs only paths,
	 * such as AudioService finding a cached file.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Used by load and CREATOR to wrap a map read back from a file or a Parcel.
	 */
	private AudioCacheMap(HashMap<String, CacheItem> items) {
		this.items = items;
	}

	/**
	 * Not synchronized itself; each caller is a synchronized method that already holds the lock.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// The default item is not stored, so changing it alters nothing, and contains stays false
		// for that uri.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheFolder() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.draletro.dosendev/cache/audio").getPath();
	}

	@Override
	public synchronized void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	@Override
	public synchronized void setItem(String uri, int progress, CacheState status) {
		entry(uri).progress = progress;
		// setStatus is also synchronized, and re-entering the lock already held is allowed.
		setStatus(uri, status);
	}

	@Override
	public synchronized void setStatus(String uri, CacheState status) {
		entry(uri).state = status;
		// The listener runs on the calling thread while the map's lock is held.
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	@Override
	public synchronized void setPath(String uri, String path) {
		entry(uri).path = path;
	}

	@Override
	public synchronized void setDownloaded(String uri, boolean downloaded) {
		entry(uri).downloaded = downloaded;
	}

	@Override
	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isCached(String uri) {
		// An unknown uri gives false, from the default item.
		return getItem(uri).downloaded;
	}

	@Override
	public synchronized CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	@Override
	public synchronized String getPath(String uri) {
		return getItem(uri).path;
	}

	@Override
	public String getTempPath(String uri) {
		// The temporary file sits beside the final one, with ".tmp" added to its name.
		return createPath(uri) + ".tmp";
	}

	@Override
	public String createPath(String uri) {
		// The name is the uri's hash in hex, read as unsigned: a hashCode of -1 gives "ffffffff".
		return new File(getCacheFolder(), Integer.toHexString(uri.hashCode())).getPath();
	}

	/** Writes the entries to the file. */
	synchronized void save(File file) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try {
			out.writeObject(items);
		} finally {
			// Closing in finally releases the file even when the write throws.
			out.close();
		}
	}

	/** Reads the entries from the file; a file not written yet gives a new empty map. */
	@SuppressWarnings("unchecked")
	static AudioCacheMap load(File file) throws IOException, ClassNotFoundException {
		if (!file.exists()) {
			return new AudioCacheMap();
		}
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
		} finally {
			in.close();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// Only the entries are written; createFromParcel wraps them in a new map that has no
		// listener.
		dest.writeSerializable(items);
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
