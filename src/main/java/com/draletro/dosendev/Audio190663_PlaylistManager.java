/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. LOAD reads a file and keeps the result in a static
 * playlist if it is fresh enough. EXPAND builds a new playlist from that one plus four
 * string-array resources and can chain into a save, and SAVE writes the static playlist out. Every
 * status change is also written to private shared preferences, so the static query methods can
 * read it without a service instance. CANCEL is acted on in onStartCommand, before the intent is
 * queued, so it can reach work already running.
 */
package com.draletro.dosendev;

import static com.draletro.dosendev.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio190663_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * it, so a status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Holds the most recent loader, whether made for reading or writing, so onStartCommand and
	 * onDestroy can mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL start request and never cleared in this class, so once true it makes
	 * every later LOAD and EXPAND handled by this instance report a cancel.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance in the process: LOAD and EXPAND replace it,
	 * EXPAND and SAVE read it, and other classes reach it through the accessors.
	 */
	private static Playlist loadedPlaylist;

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public Audio190663_PlaylistManager() {
		super("Audio190663_PlaylistManager");
	}

	/**
	 * Returns the playlist only when it is fresh; otherwise it returns null and leaves the reason
	 * in status. The time is taken before reading, and age is now minus the file's lastModified.
	 * With the default maxAge of one day (86,400,000 ms), a file written 25 hours earlier has an
	 * age of 90,000,000 and is STALE. A maxAge of zero or less skips the check, and a negative age
	 * (lastModified after now) counts as STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.lastModified;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(FRESH);
					}
					else {
						setStatus(STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This catch precedes its superclass IOException, so a missing file gets NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when none is stored; valueOf throws if the
	 * stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statePrefs = context.getSharedPreferences("com.draletro.dosendev.Audio190663.PlaylistManager", MODE_PRIVATE);
		if (statePrefs != null && statePrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(statePrefs.getString("STATUS", UNKNOWN.name()));
		}
		return status;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any write. The
	 * new loader goes into the shared field, which lets onDestroy see that a write is under way.
	 * On success status becomes SAVED and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filenameForSaving) {
		if (playlistToSave == null || filenameForSaving == null || "".equals(filenameForSaving)) {
			setStatus(ERROR_SAVING);
			broadcastError(filenameForSaving, null);
		}
		else {
			setStatus(SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.write(this, filenameForSaving);
					setStatus(SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.draletro.dosendev.Audio190663.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", filenameForSaving);
					sendBroadcast(broadcast);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(filenameForSaving, null);
				}
			}
		}
	}

	/**
	 * Updates the field and persists the name with commit(), which writes synchronously, so a
	 * getStatus call from another component sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences statePrefs = getSharedPreferences("com.draletro.dosendev.Audio190663.PlaylistManager", MODE_PRIVATE);
		if (statePrefs != null) {
			SharedPreferences.Editor prefsEditor = statePrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status as its reason; the filename and playlist
	 * id extras are added only when non-null.
	 */
	private void broadcastError(final String filenameForErrorBroadcast, final String playlistIdForErrorBroadcast) {
		Intent error = new Intent();
		error.setAction("com.draletro.dosendev.Audio190663.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.draletro.dosendev.PlaylistManager.extra.STATUS", status.name());
		if (filenameForErrorBroadcast != null) {
			error.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", filenameForErrorBroadcast);
		}
		if (playlistIdForErrorBroadcast != null) {
			error.putExtra("com.draletro.dosendev.PlaylistManager.extra.PLAYLIST_ID", playlistIdForErrorBroadcast);
		}
		sendBroadcast(error);
	}

	/**
	 * These three helpers test the persisted status, so they work from any component holding a
	 * context, not just from this service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == LOADING || status == EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == SAVING || status == EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader in SAVING is left alone so a write in progress is not marked cancelled; any
		// other running or pending loader, and any running or pending expander, is cancelled
		// before the service goes away.
		if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, and dispatches on the action string; CANCEL
	 * needs nothing here because onStartCommand has already acted on it.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.draletro.dosendev.Audio190663.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(LOADING);
				Playlist playlistToSave = null;
				final String filenameForLoading = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");
				// A missing MAX_AGE extra defaults to one day.
				final long maxAge = intent.getLongExtra("com.draletro.dosendev.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filenameForLoading == null || "".equals(filenameForLoading)) {
					setStatus(ERROR_LOADING);
					broadcastError(filenameForLoading, null);
				}
				else {
					playlistToSave = loadPlaylist(filenameForLoading, maxAge);
					// The expander test also picks up an expander left from an earlier EXPAND in
					// this instance, since the field is not reset between intents.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filenameForLoading, null);
					}
					else {
						if (playlistToSave != null) {
							if (playlistToSave != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.draletro.dosendev.Audio190663.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast goes out,
								// so a receiver calling getLoadedPlaylist gets the new one.
								loadedPlaylist = playlistToSave;
								broadcast.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", filenameForLoading);
								sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.draletro.dosendev.Audio190663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells the receiver why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or the LOADING status left in place if the loader
							// reported a cancel without throwing.
							broadcast.putExtra("com.draletro.dosendev.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", filenameForLoading);
							sendBroadcast(broadcast);
						}
					}
				}
			}
			else if ("com.draletro.dosendev.Audio190663.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(EXPANDING);
				// Expanding works on the playlist last stored by LOAD or EXPAND; if none is
				// stored, the outer else reports ERROR_EXPANDING with neither filename nor id.
				Playlist playlistToExpand = loadedPlaylist;
				Playlist playlistToSave = null;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// A missing resource-id extra defaults to 0, which getStringArray cannot
					// resolve, so it throws Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filenameForSaving = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");
					// A null filename still passes the empty-string test: null with
					// SAVE_AFTER_EXPANDING true gives true, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean savePlaylistAfterExpanding = (!"".equals(filenameForSaving) && intent.getBooleanExtra("com.draletro.dosendev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel already received skips the expansion entirely and returns at once.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else {
						if (playlistToExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new playlist copies id, title, description, notes, creator
								// and image from the loaded one, and takes its tracks from the
								// four string arrays passed to expand.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (expander != null) {
									String[] fileNames = resources.getStringArray(filesResourceId);
									String[] trackTitles = resources.getStringArray(titlesResourceId);
									String[] trackDescriptions = resources.getStringArray(descriptionsResourceId);
									String[] trackTypes = resources.getStringArray(trackTypesResourceId);
									expander.description = playlistToExpand.description;
									expander.notes = playlistToExpand.notes;
									expander.creator = playlistToExpand.creator;
									expander.image = playlistToExpand.image;
									playlistToSave = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel that arrives during expand/build is detected here, after the
					// work has run.
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlistToSave != null) {
						// On success status becomes EXPANDED; a chained save then moves it on to
						// SAVING and then SAVED or ERROR_SAVING, and sends its own broadcast.
						setStatus(EXPANDED);
						if (playlistToSave != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.draletro.dosendev.Audio190663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlistToSave;
							broadcast.putExtra("com.draletro.dosendev.PlaylistManager.extra.PLAYLIST_ID", playlistToSave.id);
							sendBroadcast(broadcast);
						}
						if (savePlaylistAfterExpanding) {
							savePlaylist(playlistToSave, filenameForSaving);
						}
					}
					else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.draletro.dosendev.Audio190663.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever LOAD or EXPAND last stored; savePlaylist reports
				// ERROR_SAVING if nothing is stored or the filename is null or empty.
				setStatus(SAVING);
				String filenameForSaving = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filenameForSaving);
			}
			else if ("com.draletro.dosendev.Audio190663.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs for each start request before the intent is queued for the worker, which is how CANCEL
	 * reaches a load or expand already in progress. It sets the flag and marks the current loader
	 * and expander cancelled. Then stopSelf() ends the service, whose onDestroy checks both again,
	 * and the CANCEL intent itself is still passed to super.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.draletro.dosendev.Audio190663.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
