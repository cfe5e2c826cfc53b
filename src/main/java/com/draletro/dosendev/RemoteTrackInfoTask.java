package com.draletro.dosendev;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the SHOUTcast v1 status page (/7.html) of a live stream's server. A failure goes to
 * DataListener.onError on the background thread (-1 bad page, -2 I/O error, -3 bad URL); onStreamInfo
 * then gets StreamInfo.empty() on the main thread.
 */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, StreamInfo> implements TrackInfoTask {

	public interface DataListener {
		void onStreamInfo(StreamInfo info);

		void onError(String url, int code);
	}

	private final DataListener listener;

	public RemoteTrackInfoTask(DataListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		String url = urls[0];
		String page;
		try {
			URLConnection connection = new URL(new URL(url), "/7.html").openConnection();
			// The server sends the stream itself instead of the page to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// Reads until the server closes the connection.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				page = out.toString("UTF-8");
			}
			finally {
				in.close();
			}
		}
		catch (MalformedURLException e) {
			// onError runs on the background thread, so the listener must not touch views there.
			listener.onError(url, -3);
			return null;
		}
		catch (IOException e) {
			listener.onError(url, -2);
			return null;
		}
		// The body holds: current listeners, status, peak, max, unique listeners, bitrate, song title.
		int start = page.indexOf("<body>");
		// Searched from start; when there is no <body>, start is -1 and the check below rejects
		// the page.
		int end = page.indexOf("</body>", start);
		// The limit of 7 keeps commas inside the song title: "5,1,20,100,4,128,A, B" gives the
		// title "A, B". The 6 skips "<body>".
		String[] fields = start < 0 || end < 0 ? new String[0] : page.substring(start + 6, end).split(",", 7);
		try {
			// Any other count, or a non-number in the first six fields, counts as a bad page.
			if (fields.length == 7) {
				return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
						Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
						Integer.parseInt(fields[5].trim()), fields[6].trim());
			}
		}
		catch (NumberFormatException e) {
		}
		listener.onError(url, -1);
		return null;
	}

	@Override
	protected void onPostExecute(StreamInfo result) {
		// Listeners always get a non-null StreamInfo.
		listener.onStreamInfo(result != null ? result : StreamInfo.empty());
	}
}
