/*
 * Runs playlist work (load from a file, expand with resource string arrays, save to a file) on an
 * IntentService worker thread and reports each outcome as a broadcast. onHandleIntent dispatches
 * by action: loading and saving go through a Playlist.PlaylistLoader, and expanding goes through a
 * Playlist.PlaylistExpander. Results pass between requests through the static currentPlaylist, so
 * an expand or save works on whatever the last successful load or expand left there. setStatus
 * keeps every state change both in a field and in SharedPreferences, so the static getStatus
 * helpers can read it from other components. Cancel requests are caught in onStartCommand on the
 * main thread, which sets flags that the worker thread checks.
 */
package com.draletro.dosendev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * To load a playlist, call startService(
 * 			new Intent(context, Audio190653_PlaylistManager.class)
 *				.setAction(Audio190653_PlaylistManager.ACTION_LOAD)
 *				.putExtra(Audio190653_PlaylistManager.EXTRA_FILENAME,
 *                                    PLAYLIST_FILENAME)
 *        ); and then listen for a broadcast of type
 *        ACTION_PLAYLIST_LOADED or ACTION_PLAYLIST_NOT_LOADED.
 *        EXTRA_MAX_AGE_MILLISECS optionally limits the age of the loaded file.
 * 
 * To expand a playlist, call startService(
 *			new Intent(context, Audio190653_PlaylistManager.class)
 *				.setAction(Audio190653_PlaylistManager.ACTION_EXPAND)
 *				.putExtra(Audio190653_PlaylistManager.EXTRA_FILES_RES_ID,
 *					(int)FILENAMES_RES_ID) // int res id for string array of urls
 *				.putExtra(Audio190653_PlaylistManager.EXTRA_TITLES_RES_ID,
 *					(int)TITLES_RES_ID)    // int res id for string array of titles
 *				.putExtra(Audio190653_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
 *					(int)DESCS_RES_ID)     // int res id for string array of descs
 *				.putExtra(Audio190653_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
 *					(int)TRACK_TYPE_RES_ID) // int res id for string array of types
 *				.putExtra(Audio190653_PlaylistManager.EXTRA_FILENAME,
 *					(String)PLAYLIST_FILENAME)
 *				.putExtra(Audio190653_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
 *					(boolean)true)
 *		); and then wait for a broadcast of type
 * 		  ACTION_PLAYLIST_EXPANDED
 * 
 * To save a playlist, call startService(
 *               new Intent(context, Audio190653_PlaylistManager.class)
 *                      .setAction(Audio190653_PlaylistManager.ACTION_SAVE)
 *                      .putExtra(Audio190653_PlaylistManager.EXTRA_FILENAME,
 *                                    PLAYLIST_FILENAME)
 *        ); and then wait for a broadcast of type
 *        ACTION_PLAYLIST_SAVED.
 * 
 * Failures are broadcast as ACTION_ERROR.
 * 
 * To cancel work on a playlist in progress, call
 * startService(new Intent(context, Audio190653_PlaylistManager.class)
 *			.setAction(Audio190653_PlaylistManager.ACTION_CANCEL));
 */
public class Audio190653_PlaylistManager extends IntentService {
	/**
	 * Actions accepted by onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.draletro.dosendev.Audio190653.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.draletro.dosendev.Audio190653.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.draletro.dosendev.Audio190653.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.draletro.dosendev.Audio190653.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions, each sent with CATEGORY_DEFAULT. LOADED and SAVED carry EXTRA_FILENAME,
	 * NOT_LOADED carries EXTRA_STATUS and EXTRA_FILENAME, EXPANDED carries EXTRA_PLAYLIST_ID, and
	 * ERROR carries EXTRA_STATUS plus whichever of filename or id is non-null.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.draletro.dosendev.Audio190653.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.draletro.dosendev.Audio190653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.draletro.dosendev.Audio190653.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.draletro.dosendev.Audio190653.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.draletro.dosendev.Audio190653.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys read from requests and written to broadcasts; EXTRA_MAX_AGE_MILLISECS falls back
	 * to one day when absent.
	 */
	public static final String EXTRA_FILENAME = "com.draletro.dosendev.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.draletro.dosendev.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.draletro.dosendev.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.draletro.dosendev.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.draletro.dosendev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.draletro.dosendev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.draletro.dosendev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.draletro.dosendev.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.draletro.dosendev.PlaylistManager.extra.STATUS";
	/**
	 * Preferences file and key where setStatus stores the PlaylistStatus enum name, so the state
	 * outlives this service instance.
	 */
	public static final String PREF_PLAYLIST_MAN = "com.draletro.dosendev.Audio190653.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static so the playlist stays available after the service stops once its queue drains; only a
	 * successful load or expand, or setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent uses them on the worker thread; loader is replaced by both loading and
	 * saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status; its name goes into error and not-loaded broadcasts, and
	 * onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared here, so every later load or expand in this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio190653_PlaylistManager() {
	    // The name is passed to IntentService, which uses it for its worker thread.
	    super("Audio190653_PlaylistManager");
	    
	}
	
	/**
	 * The currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null whenever no usable playlist results; the status it sets (STALE, FRESH,
	 * NOT_FOUND, ERROR_LOADING) tells the caller why, and a cancelled read sets none, leaving the
	 * caller to detect it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		
		if (loader != null) {
			try {
				// Taken before the read, so a slow read does not inflate the file's measured age.
				long loadStart = System.currentTimeMillis();
				loader.read(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Reject the playlist file when it is older than maxAge.
					long age = loadStart - loader.lastModified;
					
					// With maxAge 86400000 and a file modified two days before loadStart, age is
					// 172800000, which is greater than maxAge, so the result is STALE and null. A
					// timestamp in the future (negative age) is also rejected, and maxAge of zero
					// or below turns the check off.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// Must come before the IOException handler, since FileNotFoundException is a
				// subclass and would otherwise be caught as a generic load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Reads the persisted status; gives UNKNOWN when the key was never written. Enum.valueOf
	 * throws if the stored text is not a PlaylistStatus name, and setStatus only ever writes
	 * s.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREF_PLAYLIST_MAN, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it replaces
	 * loader with one wrapping p, so a cancel or onDestroy after this point acts on the writer
	 * rather than on a reader.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					
					sendBroadcast(intent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously on the calling thread, so the status is persisted before the
	 * broadcast or next step that follows each call.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		SharedPreferences sp = this.getSharedPreferences(PREF_PLAYLIST_MAN, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(PREF_STATUS, s.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * The current status name tells receivers which failure happened, e.g. CANCELLED_LOADING
	 * versus ERROR_SAVING.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * These helpers compare the persisted status, so callers need no reference to the running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = getStatus(cw);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = getStatus(cw);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	@Override
	public void onDestroy() {
		// A loader that is writing (status SAVING) is left to finish, so a save in progress is not
		// cut off; otherwise a running or pending loader and expander are stopped.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra given, files older than one day count as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist p = null;
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					p = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so even a playlist that did load
					// is reported as CANCELLED_LOADING through ACTION_ERROR and is not published.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = p;
							intent2.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(intent2);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancel, e.g. with
						// status STALE, NOT_FOUND or ERROR_LOADING passed in EXTRA_STATUS.
						Intent intent2 = new Intent();
						intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						
						sendBroadcast(intent2);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever the last load or expand left here; with none, the request fails
				// with ERROR_EXPANDING and no playlist id.
				Playlist unexpanded = currentPlaylist;
				Playlist expanded = null;
				
				if (unexpanded != null) {
					String id = unexpanded.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					
					// A save is only honoured when the filename is not empty; a missing filename
					// still passes this test and then fails inside savePlaylist with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// A cancel that arrived before expansion starts ends the request here, still
					// reporting the unexpanded playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else if (unexpanded != null) {
						Resources r = this.getResources();
						
						if (r != null) {
							// The expander takes its id and title from the unexpanded playlist,
							// and the copied metadata fields carry over to the built result.
							// expand takes the four resource arrays as parallel lists of urls,
							// titles, descriptions and track types.
							expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
							
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descs = r.getStringArray(descsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.annotation = unexpanded.annotation;
								expander.info = unexpanded.info;
								expander.creator = unexpanded.creator;
								expander.image = unexpanded.image;
								
								expanded = (expander.expand(files, titles, descs, trackTypes)).build();
							}
						}
					}
					
					// A cancel during expand takes priority over any result, and currentPlaylist
					// keeps the unexpanded playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expanded != null) {
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before saving, so
							// ACTION_PLAYLIST_EXPANDED is always sent before any
							// ACTION_PLAYLIST_SAVED for the same request.
							currentPlaylist = expanded;
							intent2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							
							sendBroadcast(intent2);
						}
						
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves currentPlaylist; if nothing has been loaded or expanded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already running instead of waiting behind it. The cancel intent is still passed
		// to super and queued, and onHandleIntent ignores it. stopSelf leads to onDestroy, which
		// repeats the loader and expander cancellation.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel the service
			cancelled = true;
			
			if (loader != null) {
				loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
