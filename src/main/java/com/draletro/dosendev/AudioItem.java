package com.draletro.dosendev;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri), its type and the text shown for it.
 */
public class AudioItem implements Parcelable {

	/**
	 * Track types as the track_types arrays name them (any case). PLAYLIST is an M3U list (a URL or
	 * a file path) that the playlist expander reads into its tracks.
	 */
	public enum Type {
		ASSET, FILE, URL, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * The type named, or for an empty name the one the file implies: ".m3u" a playlist, "http"
		 * a URL, "/" a file, anything else an asset in the playlist's folder.
		 */
		static Type of(String name, String file) {
			// A given name is trimmed and upper-cased with Locale.US, so " url " gives URL
			// whatever the device locale. An unknown name throws IllegalArgumentException, and a
			// name of only spaces counts as given.
			if (name != null && name.length() > 0) return valueOf(name.trim().toUpperCase(Locale.US));
			// The order matters: an http address ending in ".m3u" is a PLAYLIST, not a URL. Here
			// file must not be null.
			if (file.endsWith(".m3u")) return PLAYLIST;
			if (file.startsWith("http")) return URL;
			return file.startsWith("/") ? FILE : ASSET;
		}
	}

	public String title, description, album, artist, year, uri;
	public Type type;

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** An item with no uri: it matches no track. */
	public static AudioItem empty() {
		// The type is FILE, not null, because writeToParcel calls type.name().
		return new AudioItem(null, null, null, Type.FILE);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** The uri is a web address (worth sharing). */
	public boolean isRemote() {
		return type == Type.URL || type == Type.STREAM;
	}

	/** A remote file, which the cache can download; live streams cannot be. */
	public boolean isDownloadable() {
		return type == Type.URL;
	}

	/** Same track: the same uri. */
	public boolean matches(AudioItem other) {
		// A null uri matches nothing, even another item with a null uri.
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same. An item with a null uri is not the same even as itself.
		return a == null ? b == null : a.matches(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order of this array fixes the indexes read in CREATOR, with the type last at 6.
		// Change both together.
		out.writeStringArray(new String[] { uri, title, description, album, artist, year, type.name() });
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] s = in.createStringArray();
			AudioItem item = new AudioItem(s[0], s[1], s[2], Type.valueOf(s[6]));
			item.album = s[3];
			item.artist = s[4];
			item.year = s[5];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
