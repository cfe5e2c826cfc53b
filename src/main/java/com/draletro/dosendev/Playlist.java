package com.draletro.dosendev;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and its repeat and shuffle modes.
 *
 * Expandable entries: a track whose type is "playlist" (or, with an empty type, whose file ends in
 * ".m3u") names an M3U list by URL or file path; the expander reads it into its tracks, titled by
 * their #EXTINF lines. A playlist holding such an entry is built by the screen's playlist manager.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** AUTOMATIC, the only mode: playlist entries are read into their tracks as they are added. */
	public enum ExpandMode { AUTOMATIC }

	/** A step the user asks for, or the end of the current track. */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	public String id, title;
	/** The asset folder: the id's part before '/'. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** The screen that shows this playlist; the playback notification opens it. */
	public String ownerClassName;
	/** Metadata of a parent playlist, which the playlist managers carry over to its expansion. */
	public String description, artwork, category, source, annotation, info, creator, image, extension,
			baseFilename, typeBaseFilename, savedFileIntro, author, comment, sourcePath, format, baseUrl,
			version, notes;
	public long lastModified;
	public int selectedIndex, scrollIndex, playPosition, scrollOffset;

	/**
	 * Package-private so the expander and loader fill it directly.
	 */
	final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Stays -1 while no track is current.
	 */
	int currentIndex = -1;

	/** Comparisons read only the two playlists, so there is no shared state to reset first. */
	public static void prepareCompare() {
	}

	/** Whether the arrays hold an expandable entry, so the playlist manager has to build the list. */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		String[] types = context.getResources().getStringArray(trackTypesRes);
		String[] files = context.getResources().getStringArray(trackFilesRes);
		for (int i = 0; i < types.length; i++) {
			// The arrays are read in parallel, so files must be at least as long as types.
			if (AudioItem.Type.of(types[i], files[i]) == AudioItem.Type.PLAYLIST) return true;
		}
		return false;
	}

	static String folderOf(String id) {
		// A '/' is needed after the first character: "music/a" gives "music", while "a", "/a" and
		// null give null.
		return id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : null;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Not checked against the size. getItem and getCurrentItem return null for an index out of
		// range.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/** Position of this very item, or -1. */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Items without a uri are skipped, and a null uri matches nothing.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	/** The same playlist: the same id. */
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists with no id are never the same.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same tracks (by uri) in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) return false;
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) return false;
		}
		return true;
	}

	/** The same playlist with the same tracks in the same order. */
	public boolean isEqualTo(Object other) {
		return other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameOrder((Playlist) other);
	}

	/** Puts the tracks in a random order; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		// The same item stays current, not the same position: current at 2 may move to 0.
		if (current != null) currentIndex = items.indexOf(current);
	}

	/**
	 * Moves to the next track. A completed track plays again under ONE_TRACK; past the last track
	 * the list starts over (in a new order when shuffled) when the user steps on or under
	 * ALL_TRACKS, and otherwise ends. Returns whether there is a track to play.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) return false;
		boolean completed = reason == AdvanceReason.TRACK_COMPLETED;
		// The index stays put, so the same track plays again.
		if (completed && repeatMode == RepeatMode.ONE_TRACK) return true;
		// From -1, when nothing is current, this moves to 0.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (completed && repeatMode == RepeatMode.OFF) return false;
		// Reshuffled at the wrap. currentIndex is set right after, so no current item needs to be
		// kept.
		if (shuffleMode == ShuffleMode.SHUFFLE) Collections.shuffle(items);
		currentIndex = 0;
		return true;
	}

	/** Moves to the previous track, from the first to the last. */
	public void previous() {
		// From -1 or 0 this goes to the last track (size 3 gives 2); otherwise it steps back one.
		if (!items.isEmpty()) currentIndex = (currentIndex > 0 ? currentIndex : items.size()) - 1;
	}

	/**
	 * Builds a playlist from the track arrays, reading playlist entries into their tracks. It is
	 * itself the playlist it builds, so the parent metadata is set on it directly.
	 */
	public static class PlaylistExpander extends Playlist {
		public String playlistId;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		/**
		 * Volatile so a cancel() from another thread is seen by the running loop.
		 */
		private volatile PlaylistLoader.LoaderMode mode = PlaylistLoader.LoaderMode.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			playlistId = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources r = context.getResources();
			return expand(r.getStringArray(filesRes), r.getStringArray(titlesRes), r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
		}

		/** Adds the tracks; stops early once cancelled. A list that cannot be read fails the build. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only PENDING moves to RUNNING, so a cancel made before the start is kept and the
			// loop adds nothing.
			if (mode == PlaylistLoader.LoaderMode.PENDING) mode = PlaylistLoader.LoaderMode.RUNNING;
			// titles, descriptions and types must be at least files.length long.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.Type type = AudioItem.Type.of(types[i], files[i]);
				if (type != AudioItem.Type.PLAYLIST) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				} else {
					try {
						readList(files[i], descriptions[i]);
					} catch (IOException e) {
						e.printStackTrace();
						// The loop goes on after a failed list, so later tracks are still added;
						// build() then returns null.
						mode = PlaylistLoader.LoaderMode.FAILED;
					}
				}
			}
			// FAILED and CANCELLED are left as they are.
			if (mode == PlaylistLoader.LoaderMode.RUNNING) mode = PlaylistLoader.LoaderMode.DONE;
			return this;
		}

		private void readList(String uri, String description) throws IOException {
			// A leading '/' marks a file path; anything else is opened as a URL.
			InputStream in = uri.startsWith("/") ? new FileInputStream(uri) : new URL(uri).openStream();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
				String line, name = null;
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// The title follows the first comma: "#EXTINF:123,Artist - Song" gives
						// "Artist - Song". With no comma, indexOf is -1 and the whole line is
						// kept.
						name = line.substring(line.indexOf(',') + 1);
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// A title applies to the next entry only; an entry without one is titled
						// by its path. A nested ".m3u" entry is added as an item, not read.
						items.add(new AudioItem(line, name != null ? name : line, description, AudioItem.Type.of("", line)));
						name = null;
					}
				}
			}
		}

		/** The playlist, first track current, shuffled in SHUFFLE mode; null if a list failed. */
		public Playlist build() {
			id = playlistId;
			folder = folderOf(id);
			// On a fresh build nothing is current yet, so the shuffle may put any track first.
			if (shuffleMode == ShuffleMode.SHUFFLE) shuffle();
			// Makes the first track current, after any shuffle.
			if (currentIndex < 0 && !items.isEmpty()) currentIndex = 0;
			// A cancelled build still returns the tracks added before the cancel.
			return mode == PlaylistLoader.LoaderMode.FAILED ? null : this;
		}

		public void cancel() {
			mode = PlaylistLoader.LoaderMode.CANCELLED;
		}

		public boolean isCancelled() {
			return mode == PlaylistLoader.LoaderMode.CANCELLED;
		}

		public boolean isRunning() {
			return mode == PlaylistLoader.LoaderMode.RUNNING;
		}

		public boolean isPending() {
			return mode == PlaylistLoader.LoaderMode.PENDING;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files and reads it back; lastModified is the file's
	 * time. Setting mode to CANCELLED stops a load.
	 */
	public static class PlaylistLoader {
		public enum LoaderMode { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so a CANCELLED set from another thread is seen by read().
		 */
		public volatile LoaderMode mode = LoaderMode.PENDING;
		public long lastModified;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the saved file and its time; a file that is no playlist fails the loader and throws. */
		public void read(Context context, String filename) throws IOException {
			mode = LoaderMode.RUNNING;
			// A missing file has length 0, and FileInputStream then throws FileNotFoundException,
			// which is an IOException.
			File file = context.getFileStreamPath(filename);
			byte[] data = new byte[(int) file.length()];
			try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
				lastModified = file.lastModified();
				in.readFully(data);
			}
			// A cancel leaves json unset, so getPlaylist must not be called after it.
			if (isCancelled()) return;
			try {
				// Parsing only checks that the text is a JSON object; the fields are checked in
				// getPlaylist.
				json = new JSONObject(new String(data, "UTF-8"));
				mode = LoaderMode.DONE;
			} catch (JSONException e) {
				mode = LoaderMode.FAILED;
				throw new IOException(e);
			}
		}

		/** The playlist read, in its saved order. */
		public Playlist getPlaylist(Context context) throws IOException {
			try {
				Playlist p = new Playlist();
				p.id = json.getString("id");
				// write() puts null values, which JSONObject drops, so an absent key reads back
				// here as null.
				p.title = json.optString("title", null);
				p.folder = folderOf(p.id);
				p.ownerClassName = json.optString("ownerClassName", null);
				// A name unknown to the enum throws IllegalArgumentException, which passes through
				// unwrapped.
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					// Every track needs a uri and a type; title and description may be absent.
					p.items.add(new AudioItem(t.getString("uri"), t.optString("title", null), t.optString("description", null), AudioItem.Type.valueOf(t.getString("type"))));
				}
				// Restored as saved, -1 included, and not checked against the track count.
				p.currentIndex = json.getInt("currentIndex");
				return p;
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Needs the playlist given to the constructor. Saves id, title, owner, modes, current
		 * index and tracks only.
		 */
		public void write(Context context, String filename) throws IOException {
			mode = LoaderMode.RUNNING;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description).put("type", item.type.name()));
				}
				JSONObject o = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("ownerClassName", playlist.ownerClassName).put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex).put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of the same name.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(o.toString().getBytes("UTF-8"));
				}
				mode = LoaderMode.DONE;
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return mode == LoaderMode.CANCELLED;
		}

		public boolean hasFailed() {
			return mode == LoaderMode.FAILED;
		}

		public boolean isRunning() {
			return mode == LoaderMode.RUNNING;
		}

		public boolean isPending() {
			return mode == LoaderMode.PENDING;
		}
	}
}
