/*
 * IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome by broadcast. onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions. A loaded
 * or expanded playlist goes into a static field that SAVE and outside callers share through the
 * static accessors. Every status change is kept in a field and also written to private shared
 * preferences, so other components can poll progress with getStatus. CANCEL is acted on in
 * onStartCommand, which flags the running loader or expander and stops the service.
 */
package com.draletro.dosendev;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio190649_PlaylistManager extends IntentService {

    // Constructor(s)
    public Audio190649_PlaylistManager() {
        // The name passed to the superclass is used for the worker thread.
        super("Audio190649_PlaylistManager");
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while the worker thread writes them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance; LOAD and EXPAND replace it, and SAVE
     * writes it to a file.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.draletro.dosendev.Audio190649.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // Returns UNKNOWN when there are no preferences or no STATUS key; valueOf throws
            // IllegalArgumentException for a stored string that names no PlaylistStatus.
            playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;

        SharedPreferences sharedPrefs = getSharedPreferences("com.draletro.dosendev.Audio190649.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                // commit blocks the worker thread until the write has finished.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        // An in-progress load is marked cancelled, but one that is writing is left alone, because
        // during SAVING the loader field holds the writer.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @SuppressWarnings("resource")
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field so that onStartCommand and onDestroy can cancel this read.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.read(this, filename);

                // A cancelled read sets no status here; onHandleIntent sets CANCELLED_LOADING for
                // it.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed; nothing to load. A failed read is an error; a
                    // cancelled one is reported by the caller.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check the saved playlist's age
                    long age = now - loader.lastModified;

                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so that a missing file gets NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Stays null unless the read succeeded and the file was within its age limit.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.write(this, playlistFilename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastPlaylistSaved = new Intent();
                broadcastPlaylistSaved.setAction("com.draletro.dosendev.Audio190649.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastPlaylistSaved.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", playlistFilename);

                sendBroadcast(broadcastPlaylistSaved);

                return; // This is the only non-error execution path
            } catch (IOException e) {
                e.printStackTrace();

            }
        }

        // Reached on invalid input or when write throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastPlaylistError = new Intent();
        broadcastPlaylistError.setAction("com.draletro.dosendev.Audio190649.PlaylistManager.broadcast.ERROR");
        broadcastPlaylistError.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        broadcastPlaylistError.putExtra("com.draletro.dosendev.PlaylistManager.extra.STATUS", status.name());

        if (playlistFilename != null) {
            broadcastPlaylistError.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", playlistFilename);
        }

        if (playlistId != null) {
            broadcastPlaylistError.putExtra("com.draletro.dosendev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastPlaylistError);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.draletro.dosendev.Audio190649.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the caller gives no max age.
                long maxAgeMillis = intent.getLongExtra("com.draletro.dosendev.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel overrides even a read
                    // that has finished.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastPlaylistLoaded = new Intent();
                            broadcastPlaylistLoaded.setAction("com.draletro.dosendev.Audio190649.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting so that receivers can fetch it with
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;

                            broadcastPlaylistLoaded.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", playlistFilename);

                            sendBroadcast(broadcastPlaylistLoaded);
                        }
                    } else {
                        Intent broadcastPlaylistNotLoaded = new Intent();
                        broadcastPlaylistNotLoaded.setAction("com.draletro.dosendev.Audio190649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status left by loadPlaylist, for example STALE, NOT_FOUND or
                        // ERROR_LOADING, tells receivers why nothing was loaded.
                        broadcastPlaylistNotLoaded.putExtra("com.draletro.dosendev.PlaylistManager.extra.STATUS", status.name());
                        broadcastPlaylistNotLoaded.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", playlistFilename);

                        sendBroadcast(broadcastPlaylistNotLoaded);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if ("com.draletro.dosendev.Audio190649.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Needs a playlist put there earlier by LOAD, EXPAND or setCurrentPlaylist.
                Playlist parentPlaylist = getCurrentPlaylist();

                String parentPlaylistId = null;
                Playlist expandedPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String expandedPlaylistFilename = "";
                boolean saveAfterExpanding = false;

                if (parentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    parentPlaylistId = parentPlaylist.id;
                    filesResId = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    expandedPlaylistFilename = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");
                    // Requires the SAVE_AFTER_EXPANDING flag and a filename that is not the empty
                    // string.
                    saveAfterExpanding = (
                            !"".equals(expandedPlaylistFilename) &&
                                    intent.getBooleanExtra("com.draletro.dosendev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                    );

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                        return;

                    } else {
                        if (parentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.description = parentPlaylist.description;
                                    expander.artwork = parentPlaylist.artwork;
                                    expander.category = parentPlaylist.category;
                                    expander.source = parentPlaylist.source;

                                    expandedPlaylist = (
                                            expander.expand(files, titles, descriptions, trackTypes)
                                                    .build()
                                    );
                                }
                            }
                        }
                    }

                    // A cancel that arrives during expand wins over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcastPlaylistExpanded = new Intent();
                            broadcastPlaylistExpanded.setAction("com.draletro.dosendev.Audio190649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the parent as the current playlist before broadcasting, so
                            // that a later SAVE writes the expanded playlist.
                            currentPlaylist = expandedPlaylist;

                            broadcastPlaylistExpanded.putExtra("com.draletro.dosendev.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            sendBroadcast(broadcastPlaylistExpanded);
                        }

                        if (saveAfterExpanding) {
                            // Runs on the same worker thread after the EXPANDED broadcast;
                            // savePlaylist moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    }
                }

            } else if ("com.draletro.dosendev.Audio190649.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever playlist the static field holds; savePlaylist sets SAVING again
                // and treats a null playlist as an error.
                setStatus(PlaylistStatus.SAVING);

                String playlistFilename = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, playlistFilename);
            } else if ("com.draletro.dosendev.Audio190649.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.draletro.dosendev.Audio190649.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so this flag
                // reaches work already running on the worker thread.
                cancelled = true;

                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which repeats the loader and expander cancellation.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed to the superclass and queued, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
