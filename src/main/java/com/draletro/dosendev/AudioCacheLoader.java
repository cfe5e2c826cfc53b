package com.draletro.dosendev;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * Reads the cache map from FILENAME in the app's files and answers LOADED with a new map, or
 * ERROR. A file not written yet loads as an empty map, so the cache is saved there later.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.draletro.dosendev.extra.FILENAME");
		Intent reply = new Intent("com.draletro.dosendev.AudioCacheLoader.broadcast.LOADED");
		try {
			reply.putExtra("com.draletro.dosendev.extra.AUDIO_CACHE", AudioCacheMap.load(new File(getFilesDir(), filename)));
		} catch (Exception e) {
			// Any failure, a corrupt file included, answers ERROR. The reply then carries no
			// AUDIO_CACHE extra, because the put above never ran.
			reply.setAction("com.draletro.dosendev.AudioCacheLoader.broadcast.ERROR");
		}
		// FILENAME goes back on both LOADED and ERROR, so the receiver can tell which file the
		// answer is for.
		reply.putExtra("com.draletro.dosendev.extra.FILENAME", filename);
		sendBroadcast(reply);
	}
}
