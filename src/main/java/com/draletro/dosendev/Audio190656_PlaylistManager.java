/*
 * Runs playlist loading, expanding and saving as a queued background service driven by action
 * intents, and reports each outcome by broadcast. onHandleIntent sends LOAD to loadPlaylist,
 * EXPAND to a Playlist.PlaylistExpander fed from string-array resources, and SAVE to savePlaylist,
 * which EXPAND may also call. The playlist produced by LOAD or EXPAND is kept in a static field
 * that SAVE and EXPAND read and that other code reaches through the static getter and setter.
 * Every status change goes through setStatus, which also persists it to shared preferences so the
 * static status checks can see it from other components. CANCEL is caught in onStartCommand on the
 * main thread and flags the running loader or expander through the volatile fields.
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

public class Audio190656_PlaylistManager extends IntentService{
    /**
     * Shared across instances and threads; inside this service it is replaced only after a
     * successful, uncancelled load or expand, so a failed or cancelled job leaves the previous
     * playlist in place.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. It is only ever set to true, so once a CANCEL arrives every later
     * LOAD or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio190656_PlaylistManager(){
        super("Audio190656_PlaylistManager");
    }
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }
    /**
     * Reads the status persisted by setStatus, so it works from any component without a running
     * service instance. Returns UNKNOWN when nothing is stored; Enum.valueOf throws if the stored
     * name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.draletro.dosendev.Audio190656.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            storedStatus = PlaylistStatus.valueOf(statusName);
        }
        return storedStatus;
    }

     /**
      * Returns the playlist only when it was read without failure or cancellation and is fresh
      * enough; otherwise it returns null with the reason in the status. A cancelled read that did
      * not fail sets no status here, leaving LOADING for the caller to replace after it checks the
      * loader.
      */
     private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliseconds){
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
            if (this.loader != null) {
                try {
                    // Taken before the read, so the age is measured from when loading began.
                    long now = System.currentTimeMillis();
                    this.loader.read(this, playlistFileName);
                    if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                        long age = now - this.loader.lastModified;
                        boolean ageCheckEnabled;
                        // A max age of zero or less turns the age check off, so any successfully
                        // read playlist counts as fresh.
                        if (maxAgeMilliseconds > 0){
                            ageCheckEnabled = true;
                        }
                        else ageCheckEnabled = false;
                        // a saved time in the future counts as too old as well
                        boolean ageExceedsMax;
                        if ((age < 0) || (age > maxAgeMilliseconds))ageExceedsMax = true;
                        else ageExceedsMax = false;
                        // Example: with the one-day default of 86,400,000 ms and a playlist saved
                        // 25 hours ago, age is 90,000,000, which exceeds the maximum, so the
                        // status becomes STALE and null is returned.
                        if (!ageCheckEnabled || !ageExceedsMax) {
                            playlist = this.loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }else setStatus(PlaylistStatus.STALE);
                    } else if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }  catch (FileNotFoundException ex) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException ie) {
                    ie.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        return playlist;
    }
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a
     * null or empty name, or an IOException from the write all fall through to ERROR_SAVING and an
     * error broadcast that carries the name.
     */
    private void savePlaylist(Playlist playlist, String fileName){
        if (playlist != null) if ((fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try {
                this.loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.draletro.dosendev.Audio190656.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(savedIntent);
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.draletro.dosendev.Audio190656.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                String statusName = newStatus.name();
                editor.putString("STATUS", statusName);
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as an extra, so callers set the failure status first; file
     * name and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.draletro.dosendev.Audio190656.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        String statusName = this.status.name();
        errorIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.STATUS", statusName);
        if (filename != null)
        {
            errorIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These checks read only the persisted status, so they reflect the last status stored by any
     * instance, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = getStatus(context);
        boolean result = false;
        if (currentStatus == PlaylistStatus.EXPANDING)
        {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = getStatus(context);
        boolean result = false;
        if ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING))
        {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = getStatus(context);
        boolean result = false;
        if ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING))
        {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    @Override
    public void onDestroy()
    {
        // A loader is left alone while the status is SAVING so a write in progress is not
        // interrupted; otherwise only a pending or running loader is marked cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))this.loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;

        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) this.expander.cancel();

        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent){
    if (intent != null){
        String action = intent.getAction();
        // LOAD reads the named file, with MAX_AGE_MILLISECS defaulting to one day, and publishes
        // either the playlist or the reason it was not loaded.
        if ("com.draletro.dosendev.Audio190656.PlaylistManager.action.LOAD".equals(action)){
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.draletro.dosendev.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((fileName != null) && (!"".equals(fileName))){
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked after the load because CANCEL can arrive on the main
                    // thread while loadPlaylist runs; any of the three flags turns the result into
                    // CANCELLED_LOADING and discards the playlist.
                    boolean isCancelled = cancelled;
                    boolean loaderNotCancelled = (loader == null) || (!loader.isCancelled());
                    boolean expanderNotCancelled = (expander == null) || (!expander.isCancelled());
                    if (!isCancelled && (loaderNotCancelled) && (expanderNotCancelled)){
                        if (loadedPlaylist != null){
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.draletro.dosendev.Audio190656.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(loadedIntent);
                        }
                        else{
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.draletro.dosendev.Audio190656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status here is the one loadPlaylist set: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                 else{
                     setStatus(PlaylistStatus.CANCELLED_LOADING);
                     broadcastError(fileName, null);
                 }
                }
                else{
                    // A missing or empty file name is reported as a load error without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
        }else if ("com.draletro.dosendev.Audio190656.PlaylistManager.action.EXPAND".equals(action)){
            setStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                String playlistId = sourcePlaylist.id;
                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");
                // A null file name passes the empty check, so with SAVE_AFTER_EXPANDING set the
                // save is still attempted and savePlaylist then reports ERROR_SAVING.
                boolean shouldSave = (!"".equals(fileName)) && (intent.getBooleanExtra("com.draletro.dosendev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist expandedPlaylist = null;
                // A CANCEL that arrived before expansion started ends the job here without
                // building anything.
                if (cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }else if (sourcePlaylist != null){
                    Resources res = getResources();
                    if (res != null){
                        expander = new Playlist.PlaylistExpander(playlistId, sourcePlaylist.title);
                        if (expander != null){
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = sourcePlaylist.description;
                            expander.source = sourcePlaylist.source;
                            expander.category = sourcePlaylist.category;
                            expander.lastModified = sourcePlaylist.lastModified;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expand because cancel() may be called from the main thread during
                // it; a cancelled expansion is reported as cancelled even if it produced a
                // playlist.
                if ((this.expander != null) && (this.expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,  playlistId);
                }else if (expandedPlaylist != null){
                    setStatus(PlaylistStatus.EXPANDED);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.draletro.dosendev.Audio190656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist get the expanded one.
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(expandedIntent);
                    // Saving runs after the EXPANDED broadcast, so SAVING and then SAVED or
                    // ERROR_SAVING replace EXPANDED in the stored status.
                    if (shouldSave)
                        savePlaylist(expandedPlaylist, fileName);
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }else{
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
       else{
        // SAVE writes whatever playlist is current, and a null current playlist yields
        // ERROR_SAVING. Other actions, including CANCEL, which super.onStartCommand still queues,
        // match no branch and are ignored here.
        if ("com.draletro.dosendev.Audio190656.PlaylistManager.action.SAVE".equals(action)){
            setStatus(PlaylistStatus.SAVING);
            Playlist playlistToSave = currentPlaylist;
            String fileName = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");
            savePlaylist(playlistToSave, fileName);
            }
        }
    }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null){
            String action = intent.getAction();
            if ("com.draletro.dosendev.Audio190656.PlaylistManager.action.CANCEL".equals(action)){
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                stopSelf();
        }
    }
    return super.onStartCommand(intent, flags, startId);
}}
