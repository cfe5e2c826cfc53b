package com.draletro.dosendev;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/** Writes the cache map it is handed to FILENAME in the app's files and answers SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.draletro.dosendev.extra.FILENAME");
		String result = "SAVED";
		try {
			// A missing extra gives null here. The NullPointerException from save is then caught
			// and answered as ERROR.
			AudioCacheMap cache = intent.getParcelableExtra("com.draletro.dosendev.extra.AUDIO_CACHE");
			cache.save(new File(getFilesDir(), filename));
		} catch (Exception e) {
			// every failure still answers, so the cache service is not left waiting
			result = "ERROR";
		}
		Intent reply = new Intent("com.draletro.dosendev.AudioCacheSaver.broadcast." + result);
		// The filename is echoed so the answer can be matched to its request, as the loader does.
		reply.putExtra("com.draletro.dosendev.extra.FILENAME", filename);
		sendBroadcast(reply);
	}
}
