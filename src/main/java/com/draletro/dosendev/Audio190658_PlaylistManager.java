package com.draletro.dosendev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.draletro.dosendev.Playlist.PlaylistExpander;
import com.draletro.dosendev.Playlist.PlaylistLoader;
import com.draletro.dosendev.Playlist.PlaylistLoader.LoaderMode;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles playlist loading, saving, and expanding on a worker thread.
 * 
 */
public class Audio190658_PlaylistManager extends IntentService
{
	/** The last playlist loaded */
	private static Playlist loadedPlaylist;

	/** Playlist file loader */
	private volatile PlaylistLoader storage;

	/** Playlist track list/details expander */
	private volatile PlaylistExpander expander;

	/** Used to signal that a playlist operation has been cancelled */
	private volatile boolean cancelled;

	/** The status of the worker thread */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/** Constructor */
	public Audio190658_PlaylistManager()
	{
		super("Audio190658_PlaylistManager");
	}

	/**
	 * Get the playlist most recently loaded.
	 */
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Reads the file and returns a playlist only when the read neither fails nor is cancelled and
	 * the file is fresh enough; otherwise returns null with the status recorded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Stored in the field rather than a local so onStartCommand and onDestroy can mark this
		// read as cancelled from another thread.
		storage = new PlaylistLoader();
		if (storage != null)
		{
			try
			{
				long current;
				long age;

				// The current time is taken before the read, so a slow read does not add to the
				// measured age.
				current = System.currentTimeMillis();
				storage.read(this, filename);

				if (!storage.isCancelled() && !storage.hasFailed())
				{
					age = current - storage.lastModified;

					// A maxAgeMillis of zero or less turns the age check off. A negative age means
					// the file's timestamp is ahead of the clock, and that is treated as stale
					// too. With the default of one day, a file written 25 hours ago counts as
					// stale.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = storage.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (storage.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Return the current/most recent status of the worker thread
	 * 
	 * @param context 	The application context.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		SharedPreferences sharedPrefs;
		PlaylistStatus current;

		current = PlaylistStatus.UNKNOWN;

		// Status goes through private preferences so other components can query it with only a
		// Context. The file name has to match the one used in setStatus.
		sharedPrefs = context.getSharedPreferences("com.draletro.dosendev.Audio190658.PlaylistManager", Context.MODE_PRIVATE);

		// valueOf throws if the stored string does not name a constant of PlaylistStatus.
		if ((sharedPrefs != null) && sharedPrefs.contains("STATUS"))
			current = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
					 PlaylistStatus.UNKNOWN.name()));

		return current;
	}

	/**
	 * Sets the loaded playlist to be returned via
	 * {@link Audio190658_PlaylistManager#getLoadedPlaylist()}. For example, a
	 * loaded playlist can be cleared by setting it to <code>null</code>.
	 * 
	 * @param playlist
	 *		The loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Save a playlist to the specified file.
	 * 
	 * @param playlist
	 *		The playlist to save.
	 * 
	 * @param filename
	 * 		The filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty playlist or filename goes to the ERROR_SAVING path below.
		if ((playlist != null) && (filename != null) && (!""
				.equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			storage = new PlaylistLoader(playlist);
			if (storage != null)
			{
				try
				{
					storage.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();

					intent.setAction("com.draletro.dosendev.Audio190658.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							"com.draletro.dosendev.PlaylistManager.extra.FILENAME",
							 filename);
					sendBroadcast(intent);

					return;
				}
				catch (IOException e) { e.printStackTrace(); }
			}
			else
				return;
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the worker thread's private status variable and the persistent status
	 * value saved to preferences as well.
	 * 
	 * @param newStatus The new status.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		SharedPreferences sharedPrefs;
		Editor sharedPrefsEditor;

		status = newStatus;

		sharedPrefs = getSharedPreferences("com.draletro.dosendev.Audio190658.PlaylistManager",
				 Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null)
			{
				sharedPrefsEditor.putString("STATUS", status.name());
				sharedPrefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts a "playlist error" notification for the current status
	 * (which should indicate an error) and the specified filename.
	 * <p>
	 * Uses an action of
	 * <code>"com.draletro.dosendev.Audio190658.PlaylistManager.broadcast.ERROR"</code>
	 * <p>
	 * Extras passed along in the broadcast intent:
	 * <p>
	 * <code>"com.draletro.dosendev.PlaylistManager.extra.STATUS"</code>
	 * <p>
	 * <code>"com.draletro.dosendev.PlaylistManager.extra.FILENAME"</code>
	 * 
	 * @param filename The filename related to the error
	 * @param playlistId The playlist ID related to the error
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction("com.draletro.dosendev.Audio190658.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.draletro.dosendev.PlaylistManager.extra.STATUS",
				 status.name());
		
		// Extras are only attached when non-null, so receivers must allow for either one being
		// missing.
		if (filename != null)
			intent.putExtra(
					"com.draletro.dosendev.PlaylistManager.extra.FILENAME",
					 filename);
		if (playlistId != null)
			intent.putExtra(
					"com.draletro.dosendev.PlaylistManager.extra.PLAYLIST_ID",
					 playlistId);
		
		sendBroadcast(intent);
	}

	/**
	 * Returns <code>true</code> if playlist expansion is in progress.
	 * @param context 	The application Context.
	 * @return 			The result of the check.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns <code>true</code> if playlist loading or expansion is in progress.
	 * @param context 	The application Context.
	 * @return 			The result of the check.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status;
	
		status = getStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns <code>true</code> if playlist saving or expansion is in progress.
	 * @param context 	The application Context.
	 * @return 			The result of the check.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status;
	
		status = getStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Playlist saving cannot be stopped gracefully at present, but loading,
		// if in progress, can be.		
		if ((status != PlaylistStatus.SAVING))
		{
			if ((storage != null) && (storage.isPending() || storage.isRunning()))
				storage.mode = LoaderMode.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action;

			action = intent.getAction();
			
			if ("com.draletro.dosendev.Audio190658.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day.
				final long maxAge = intent.getLongExtra("com.draletro.dosendev.PlaylistManager.extra.MAX_AGE_MILLISECS",
						 DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// The cancel check runs before the result is looked at, so a playlist read
					// before the cancel is thrown away rather than published.
					if (cancelled
							 || ((storage != null) && storage.isCancelled())
							 || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
						return;
					}
					
					if (playlist != null)
					{
						if (playlist != null)
						{
							// broadcast that the playlist is ready
							Intent start = new Intent();

							start
									.setAction("com.draletro.dosendev.Audio190658.PlaylistManager.broadcast.PLAYLIST_LOADED");
							start.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast is sent, so receivers
							// calling getLoadedPlaylist get the new playlist.
							loadedPlaylist = playlist;
							start
									.putExtra(
											"com.draletro.dosendev.PlaylistManager.extra.FILENAME",
											 filename);
							sendBroadcast(start);
						}
					}
					else
					{
						// broadcast that the playlist was not obtained
						Intent errorIntent = new Intent();

						errorIntent
								.setAction("com.draletro.dosendev.Audio190658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carried here is whichever one loadPlaylist left: STALE,
						// NOT_FOUND or ERROR_LOADING.
						errorIntent
								.putExtra(
										"com.draletro.dosendev.PlaylistManager.extra.STATUS",
										 status.name());
						errorIntent
								.putExtra(
										"com.draletro.dosendev.PlaylistManager.extra.FILENAME",
										 filename);
						sendBroadcast(errorIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.draletro.dosendev.Audio190658.PlaylistManager.action.EXPAND"
					.equals(action))
			{
				Playlist playlist;

				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				
				// This local shadows the static field for the rest of the EXPAND branch.
				final Playlist loadedPlaylist = Audio190658_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					/*
					 * Extras for the info resources.
					 */
					final String playlistId = loadedPlaylist.id;
					// A resource ID of 0 is passed straight on to getStringArray, which throws
					// Resources.NotFoundException for an ID that does not exist.
					final int filesResId = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent
							.getIntExtra(
									"com.draletro.dosendev.PlaylistManager.extra.TITLES_RES_ID",
									 0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.draletro.dosendev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									 0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.draletro.dosendev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									 0);

					/*
					 * Extras for the save action.
					 */
					final String filename = intent
						.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");
					// A null filename still reads the flag; savePlaylist then rejects the null and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename))
							? false
							: intent.getBooleanExtra(
									"com.draletro.dosendev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									 false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while the expansion runs.
							expander = new PlaylistExpander(
									loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null)
							{
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.category = loadedPlaylist.category;
								expander.comment = loadedPlaylist.comment;

								playlist = expander
										.expand(files, titles, descriptions,
												 trackTypes).build();
							}
						}
					}

					// The expander field can still hold one from an earlier intent if this one was
					// cancelled before a new expander was created.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null)
							{
								final Intent newInfoIntent = new Intent();
								
								newInfoIntent.setAction("com.draletro.dosendev.Audio190658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								newInfoIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The expanded playlist replaces the loaded one before the
								// broadcast, so receivers read the expanded version.
								Audio190658_PlaylistManager.setLoadedPlaylist(playlist);
								
								newInfoIntent
										.putExtra(
												"com.draletro.dosendev.PlaylistManager.extra.PLAYLIST_ID",
												 playlist.id);
								
								sendBroadcast(newInfoIntent);
							}
						
							// Saving runs only after a successful expansion that was not
							// cancelled.
							if (saveAfterExpanding)
								savePlaylist(playlist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.draletro.dosendev.Audio190658.PlaylistManager.action.SAVE"
					.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// This reads the static field directly, so whatever playlist was last loaded or
				// expanded is the one saved.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME"));

			}
			else if ("com.draletro.dosendev.Audio190658.PlaylistManager.action.CANCEL"
					.equals(action))
			{
				// This handler is empty because onStartCommand already set the cancel flags on the
				// calling thread. Those flags are in place before any queued work looks at them.
				; // Nothing to do here, we handle the cancel in
					// onStartCommand
					// because that will be executed before this is
					// asynchronously queued up to be run.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags,
			 int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.draletro.dosendev.Audio190658.PlaylistManager.action.CANCEL".equals(action))
			{
				// The cancelled flag is never cleared. Every later intent handled by this service
				// instance is treated as cancelled until the instance is destroyed.
				cancelled = true;

				if (storage != null)
					storage.mode = LoaderMode.CANCELLED;
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		
		// A CANCEL intent still goes to the superclass, which queues it; onHandleIntent then
		// ignores it.
		return super.onStartCommand(intent, flags,
				 startId);
	}
}
