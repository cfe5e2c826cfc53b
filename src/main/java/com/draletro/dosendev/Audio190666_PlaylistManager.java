package com.draletro.dosendev;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager loads/expands/saves playlists in a service,
 * so that the UI doesn't block.
 *
 * As an IntentService, actions are handled sequentially in the order received.
 *
 * External interface:
 *      actions:
 *          load(filename, maxAgeMillis)
 *          expand()
 *          save(filename)
 *          cancel()
 *      notifications:
 *          after an action is finished one of the following broadcasts is sent.
 *
 *          * PLAYLIST_SAVED
 *          * PLAYLIST_LOADED
 *          * PLAYLIST_NOT_LOADED
 *          * PLAYLIST_EXPANDED
 *          * ERROR
 */
public class Audio190666_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, read and cancel these
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never reset, so once set every later LOAD or EXPAND on this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This is global state, needed by the service to hand off the loaded
     * playlist to be expanded.
     */
    private static Playlist lastPlaylist = null;

    /**
     * The name passed here names the IntentService worker thread.
     */
    public Audio190666_PlaylistManager() {
        super(Audio190666_PlaylistManager.class.getSimpleName());
    }

    /**
     * Get the last read playlist.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Load the playlist named by <code>filename</code>.
     *
     * This does NOT change <code>lastPlaylist</code>, which
     * is the responsibility of the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh loader for each call, so a cancel from onStartCommand always targets the current
        // load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long timeNow = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age is measured from the time taken before loading, so load time does
                    // not count toward staleness.
                    long millisAge = timeNow - loader.lastModified;
                    // A maxAgeMillis of zero or less turns the age check off. A negative age,
                    // meaning a save time in the future, also counts as stale. Example: maxAge
                    // 86400000 with an age of 90000000 gives STALE and returns null.
                    if (maxAgeMillis > 0L && (millisAge < 0L || millisAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                // The two catch blocks give different statuses, NOT_FOUND or ERROR_LOADING. When
                // the load is cancelled without throwing, the status stays LOADING and null is
                // returned.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The status is updated by the manager and used for determining whether it is saving.
     */
    @SuppressWarnings("boxing")
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Other processes read this preference, so the in-memory status field cannot be used for
        // the check.
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences("com.draletro.dosendev.Audio190666.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws if a stored name no longer matches a PlaylistStatus constant.
            returnValue = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }

    /**
     * Replace the last playlist.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Save the given playlist to <code>filename</code>.
     *
     * This does NOT change <code>lastPlaylist</code>.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.draletro.dosendev.Audio190666.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // The return on success skips the error status and broadcast that run after the if
                // block.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Update the internal state variable and systemwide setting so that it can be checked later
     * by a separate client.
     */
    @SuppressWarnings("boxing")
    private void setStatus(PlaylistStatus newStatus) {
        // commit() is used rather than apply() so the status is on disk before the caller goes on
        // to broadcast.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.draletro.dosendev.Audio190666.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS",
                        newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Handle an error condition from the manager.
     * Broadcast an intent to the outside world so that users can handle it.
     * Normally there is either a filename for the playlist file or a playlist id,
     * but not both.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.draletro.dosendev.Audio190666.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes in the broadcast so receivers can tell which error happened.
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.STATUS", status.name());
        // fill in the filename if provided
        if (filename != null) {
            intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", filename);
        }
        // fill in the playlist id if provided
        if (playlistID != null) {
            intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(intent);
    }

    /**
     * Simple static access to check whether the service is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Simple static access to check whether the service is loading a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving below, because an expand may end
        // with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Simple static access to check whether the service is saving a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @SuppressWarnings("boxing")
    @Override
    public void onDestroy() {
        // A running save is not cancelled when the service is destroyed, so the file is not left
        // half written. Loads and expands are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {

            loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the service's background thread.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {
        // Intents are handled one at a time on the worker thread, so status moves through each
        // action in order.
        String action;
        long maxAgeMillis;
        Playlist playlist = null;

        if ( intent != null ) {
            action = intent.getAction();

            /**************************************************
             * The load action should always include a filename,
             * or an error is broadcast.
             */
            if ("com.draletro.dosendev.Audio190666.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");
                // If no maximum age is given it defaults to one day, 86400000 ms.
                maxAgeMillis = intent.getLongExtra("com.draletro.dosendev.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // be sure that we have a filename
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // check whether the status is OK to return the loaded playlist
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.draletro.dosendev.Audio190666.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is replaced only on success, so EXPAND can reuse it
                            // afterwards.
                            lastPlaylist = playlist;
                            newIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(newIntent);
                        }
                    } else {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.draletro.dosendev.Audio190666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // NOT_LOADED carries the status that loadPlaylist set, such as STALE or
                        // NOT_FOUND, so the client can tell the cause.
                        newIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.STATUS", status.name());
                        newIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(newIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            /**************************************************
             * The expand action uses the last loaded playlist.
             * The filename is only used for saving after expanding.
             */
            } else if ("com.draletro.dosendev.Audio190666.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING );
                // reuse the existing playlist definition
                playlist = lastPlaylist;
                if (playlist != null) {
                    // The id is kept here because playlist may be set to null below and the error
                    // broadcasts still need the id.
                    String id = playlist.id;
                    int filesResource = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResource = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResource = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResource = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String filename = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.draletro.dosendev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        // Expand the item id's into a full playlist using the given arrays.
                        Resources resources = getResources();
                        if (resources != null) {
                            // get the new playlist expander
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // A resource id of 0, the default when the extra is missing, makes
                                // getStringArray throw Resources.NotFoundException.
                                String[] files = resources.getStringArray(filesResource);
                                String[] titles = resources.getStringArray(titlesResource);
                                String[] descriptions = resources.getStringArray(descriptionsResource);
                                String[] trackTypes = resources.getStringArray(trackTypesResource);
                                // copy the other values from the previous playlist
                                expander.selectedIndex = playlist.selectedIndex;
                                expander.scrollIndex = playlist.scrollIndex;
                                expander.playPosition = playlist.playPosition;
                                expander.scrollOffset = playlist.scrollOffset;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                // no expander
                                playlist = null;
                            }
                        } else {
                            // no resources were found
                            playlist = null;
                        }
                    } else {
                        // the playlist must have already been loaded
                        playlist = null;
                    }
                    // check if the status is OK to return an expanded playlist
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.draletro.dosendev.Audio190666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces lastPlaylist before the save, so SAVE
                            // or EXPAND intents later see the expanded version.
                            lastPlaylist = playlist;
                            newIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(newIntent);
                        }
                        // if this should be saved after expanding then do it
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            /**************************************************
             * The save action uses the given filename
             * for the playlist.
             */
            } else if ("com.draletro.dosendev.Audio190666.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before the save starts so isSavingOrExpanding reports true straight away.
                // savePlaylist sets it again.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");
                savePlaylist(lastPlaylist, filename);
            } else if ("com.draletro.dosendev.Audio190666.PlaylistManager.action.CANCEL".equals(action)) {
                // the cancel action is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // check for a cancel action
        if ( intent != null ) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent would only reach it
            // after the actions queued ahead of it.
            if ("com.draletro.dosendev.Audio190666.PlaylistManager.action.CANCEL".equals(action)) {
                // flag as stopping, then stop the current actions
                cancelled = true;
                if (loader != null) {
                    // cancel the loader
                    loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (expander != null) {
                    // cancel the expander
                    expander.cancel();
                }
                // stop the service
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }
}
