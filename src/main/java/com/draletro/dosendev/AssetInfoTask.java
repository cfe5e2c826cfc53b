package com.draletro.dosendev;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/** Reads the tags of an asset track in the background. */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {

	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
		return TrackInfo.read(afds[0], null);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// This runs on the main thread after doInBackground, and the callback gets the result
		// exactly as read returned it.
		callback.onTrackInfo(info);
	}
}
