package com.draletro.dosendev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** The tags of a local track; "" where a tag is missing. */
public class TrackInfo {

	public String artist = "";
	public String album = "";
	public String year = "";

	public static TrackInfo empty() {
		return new TrackInfo();
	}

	/** Reads the tags of an asset (afd) or else of a file path or URL; empty() on failure. */
	static TrackInfo read(AssetFileDescriptor afd, String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset wins over path. With both null, path.contains throws NullPointerException,
			// which is caught below and gives empty().
			if (afd != null) {
				// Offset and length confine reading to the asset's own slice of the shared file.
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			else if (path.contains("://")) {
				retriever.setDataSource(path, new HashMap<String, String>());
			}
			else {
				retriever.setDataSource(path);
			}
			TrackInfo info = new TrackInfo();
			info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		}
		catch (RuntimeException e) {
			return empty();
		}
		finally {
			try {
				// Runs on success and on failure. An IOException from release is ignored because
				// the tags are already read.
				retriever.release();
			}
			catch (IOException e) {
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// extractMetadata gives null for an absent tag; "" keeps the "missing means empty" rule.
		return value != null ? value : "";
	}
}
