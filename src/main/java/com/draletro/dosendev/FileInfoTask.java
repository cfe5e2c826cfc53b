package com.draletro.dosendev;

import android.os.AsyncTask;

/** Reads the tags of a track given by file path or URL in the background. */
public class FileInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {

	private final TrackInfoCallback callback;

	public FileInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... paths) {
		// Only the first path is read; any others are ignored.
		return TrackInfo.read(null, paths[0]);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// Runs on the main thread, after the background read.
		callback.onTrackInfo(info);
	}
}
