package com.draletro.dosendev;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, broadcasting DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The download is written to TO_PATH + ".tmp" and renamed to
 * TO_PATH once complete, so a file at TO_PATH is always whole; a partly written file is removed.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.draletro.dosendev.FileDownloader.action.CANCEL";
	private static final String EXTRA = "com.draletro.dosendev.extra.";

	/**
	 * Written on the main thread and read by the worker during the copy. It is volatile so a
	 * cancel is seen mid-loop.
	 */
	private volatile String cancelUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is taken here, on the main thread, as it must reach the download running now.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelUri = intent.getStringExtra(EXTRA + "FROM_URI");
		}
		// Cancel intents are queued as well, and onHandleIntent drops them on arrival.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		String path = intent.getStringExtra(EXTRA + "TO_PATH");
		File file = new File(path), temp = new File(path + ".tmp");
		cancelUri = null; // a cancel of an earlier download does not carry over
		// Without OVERWRITE, an existing file is reported as DOWNLOADED and no request is made.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			send("DOWNLOADED", intent);
			return;
		}
		send("DOWNLOADING", intent);
		String result = "DOWNLOADED";
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			InputStream in = connection.getInputStream();
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Compares the bare media type, lowercased: "Audio/MPEG; charset=x" checks as
			// "audio/mpeg". List entries must therefore be lowercase.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				result = "ERROR";
			} else {
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						// Checked once per 8 KB chunk. A cancel takes effect at the next read, and
						// the chunk just read is not written.
						if (uri.equals(cancelUri)) {
							result = "CANCELLED";
							break;
						}
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
			result = "ERROR";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Only a complete copy is renamed into place; a failed rename becomes ERROR.
		if (result.equals("DOWNLOADED") && !temp.renameTo(file)) {
			result = "ERROR";
		}
		if (!result.equals("DOWNLOADED")) {
			// A partial or cancelled .tmp is removed so it never sits beside TO_PATH.
			temp.delete();
		}
		send(result, intent);
	}

	private void send(String result, Intent request) {
		Intent intent = new Intent("com.draletro.dosendev.FileDownloader.broadcast." + result);
		// The broadcast carries every request extra, so receivers can tell which FROM_URI it is
		// about.
		intent.putExtras(request);
		sendBroadcast(intent);
	}
}
