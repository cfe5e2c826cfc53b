/*
 * Sets a track as a system sound, one request at a time on the IntentService worker thread. It
 * reads the track from AUDIO_ITEM and picks a title string and public folder from RINGTONE_TYPE.
 * It then copies the sound, opened by open(), into a new media store entry and makes that entry
 * the default for the type. finish() shows the outcome and broadcasts it; an IOException at any
 * step ends in ERROR.
 */
package com.draletro.dosendev;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the matching public folder,
 * adds it to the media store and makes it the default sound of its type, then tells the user and
 * broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.draletro.dosendev.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing RINGTONE_TYPE means ringtone. Any type other than ringtone or notification
		// gets the alarm name and folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String name = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
				: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
		String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
		try {
			ContentValues values = new ContentValues();
			// The shown file name is the last path segment of the track's uri, e.g.
			// "sounds/bell.mp3" gives "bell.mp3".
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			OutputStream out;
			// The source is opened before the media entry is inserted, so a track that cannot be
			// opened fails without adding an entry.
			InputStream in = open(item, folder);
			// From Android 10 on, the media store writes the file into the folder itself.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// The media store owns the file here, so the bytes go through its output stream
				// for the new uri.
				out = getContentResolver().openOutputStream(uri);
			}
			else {
				// Before Android 10 the file is written straight into the public folder, and its
				// absolute path is recorded in DATA. mkdirs lets this work when the folder does
				// not exist yet.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				out = new FileOutputStream(file);
			}
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				// Both streams are closed even when the copy throws, and the IOException still
				// reaches the catch.
				in.close();
				out.close();
			}
			// The default changes only after a complete copy; a failed copy skips this line.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			finish("RINGTONE_SET", getString(R.string.sound_set, name));
		} catch (IOException e) {
			finish("ERROR", getString(R.string.unable_to_set_sound, name));
		}
	}

	/** The track's sound: an asset under the playlist's folder, a web address, or a file. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// With a folder, e.g. "music" and uri "bell.mp3", this opens "music/bell.mp3"; a null
			// or empty folder opens the uri as is.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		// Any uri starting with "http", https included, is read over the network; anything else is
		// treated as a local file path.
		if (item.uri.startsWith("http")) {
			return new URL(item.uri).openStream();
		}
		return new FileInputStream(Uri.parse(item.uri).getPath());
	}

	private void finish(String broadcast, final String message) {
		// The toast is posted to the main looper because onHandleIntent runs on a worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
		// The action is PREFIX plus RINGTONE_SET or ERROR.
		sendBroadcast(new Intent(PREFIX + broadcast).addCategory(Intent.CATEGORY_DEFAULT));
	}
}
