/*
 * Runs playlist jobs on a background worker thread, one intent at a time: LOAD reads a playlist
 * file, EXPAND builds a new playlist from the stored one plus four string-array resources, and
 * SAVE writes the stored playlist to a file. The current playlist lives in a static field that
 * LOAD and EXPAND replace and that EXPAND and SAVE read. Every stage records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so the static query methods can check
 * progress from any context. Outcomes go out as broadcasts carrying the file name, the playlist id
 * or the status. CANCEL acts in onStartCommand on the main thread, setting flags that the worker
 * checks after each stage.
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

public class Audio190662_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives any one service instance for as long as the process lives; LOAD and
    * EXPAND set it before broadcasting, and EXPAND and SAVE take their input from it.
    */
   private static Playlist playlist;
   /**
    * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
    * hence volatile; it is only ever set to true.
    */
   private volatile boolean cancelled;
   /**
    * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
    * broadcast read their status extra from here.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Hold the current job's loader and expander so that onStartCommand and onDestroy can cancel
    * them from another thread.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;

   public Audio190662_PlaylistManager() {
      super("Audio190662_PlaylistManager");
   }

   static Playlist getPlaylist() {
      return playlist;
   }

   /**
    * Returns a playlist only when the read neither failed nor was cancelled and the file is young
    * enough; otherwise it returns null with the status set. For example, with a one-day limit of
    * 86,400,000 ms, a file modified two hours before the read began has age 7,200,000 and is
    * FRESH. A future timestamp gives a negative age and is STALE, and a limit of zero or less
    * skips the age check. A cancelled read sets no status here, so LOADING stays.
    */
   private Playlist loadPlaylist(String playlistFileName, long playlistFileMaxAgeMs) {
      Playlist lePlaylist = null;
      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader != null) {
         try {
            // Age is measured from the moment the read started, not from when it finished.
            long begin = System.currentTimeMillis();
            playlistLoader.read(this, playlistFileName);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
               long playlistFileAge = begin - playlistLoader.lastModified;
               if (playlistFileMaxAgeMs <= 0 || (playlistFileAge >= 0 && playlistFileAge <= playlistFileMaxAgeMs)) {
                  lePlaylist = playlistLoader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               } else {
                  setStatus(PlaylistStatus.STALE);
               }
            } else if (playlistLoader.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return lePlaylist;
   }

   /**
    * Reads the status persisted by setStatus and falls back to UNKNOWN when no key is stored;
    * valueOf throws if the stored text is not the name of a constant.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.draletro.dosendev.Audio190662.PlaylistManager", MODE_PRIVATE);
      if (prefs != null) {
         if (prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   static void setPlaylist(Playlist playlist) {
      Audio190662_PlaylistManager.playlist = playlist;
   }

   /**
    * A null playlist, or a null or empty file name, skips the write and goes straight to
    * ERROR_SAVING plus an error broadcast. A successful write broadcasts PLAYLIST_SAVED and
    * returns early so it never reaches the error path, while an IOException falls through to it.
    */
   private void savePlaylist(Playlist playlist, String playlistFileName) {
      if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
         setStatus(PlaylistStatus.SAVING);
         // Replacing the shared loader field lets onDestroy see this writer; while the status is
         // SAVING, onDestroy leaves it alone.
         playlistLoader = new Playlist.PlaylistLoader(playlist);
         if (playlistLoader == null) {
            return;
         }
         try {
            playlistLoader.write(this, playlistFileName);
            setStatus(PlaylistStatus.SAVED);

            // broadcast
            Intent bcasti = new Intent();
            bcasti.setAction("com.draletro.dosendev.Audio190662.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bcasti.addCategory(Intent.CATEGORY_DEFAULT);
            bcasti.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", playlistFileName);
            sendBroadcast(bcasti);

            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFileName, null);
   }

   /**
    * commit writes synchronously, so a getStatus call made from another component right after this
    * returns already sees the new value.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences("com.draletro.dosendev.Audio190662.PlaylistManager", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null) {
            edit.putString("STATUS", status.name());
            edit.commit();
         }
      }
   }

   /**
    * The status extra comes from the field, so every caller sets the status before calling this;
    * the file name and id extras are added only when non-null.
    */
   private void broadcastError(String playlistFileName, String playlistId) {
      Intent bcasti = new Intent();
      bcasti.setAction("com.draletro.dosendev.Audio190662.PlaylistManager.broadcast.ERROR");
      bcasti.addCategory(Intent.CATEGORY_DEFAULT);
      bcasti.putExtra("com.draletro.dosendev.PlaylistManager.extra.STATUS", status.name());
      if (playlistFileName != null) bcasti.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", playlistFileName);
      if (playlistId != null) bcasti.putExtra("com.draletro.dosendev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      sendBroadcast(bcasti);
   }

   /**
    * These predicates read the persisted status rather than the field, so they work without a
    * reference to the running service.
    */
   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override public void onCreate() {
      super.onCreate();
   }

   /**
    * A running or pending read is marked cancelled but a write in progress is not, and a running
    * or pending expansion is cancelled.
    */
   @Override public void onDestroy() {
      if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
         playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
      }
      if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   /**
    * IntentService calls this on its worker thread for each queued intent in turn.
    */
   @Override protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.draletro.dosendev.Audio190662.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String playlistFileName = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");
            // default maximum age is one day
            final long maxAge = intent.getLongExtra("com.draletro.dosendev.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (playlistFileName == null || "".equals(playlistFileName)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(playlistFileName, null);
               return;
            }

            Playlist lePlaylist = loadPlaylist(playlistFileName, maxAge);

            // if cancelled, report it and stop
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(playlistFileName, null);
               return;
            }

            // broadcast
            if (lePlaylist != null) {
               if (lePlaylist != null) {
                  // store playlist
                  Intent bcasti = new Intent();
                  bcasti.setAction("com.draletro.dosendev.Audio190662.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  bcasti.addCategory(Intent.CATEGORY_DEFAULT);
                  // The playlist is stored before the broadcast goes out, so receivers that call
                  // getPlaylist see the new one.
                  setPlaylist(lePlaylist);
                  bcasti.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", playlistFileName);
                  sendBroadcast(bcasti);
               }
            } else {
               Intent bcasti = new Intent();
               bcasti.setAction("com.draletro.dosendev.Audio190662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               bcasti.addCategory(Intent.CATEGORY_DEFAULT);
               // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, or
               // LOADING when the read stopped without setting one.
               bcasti.putExtra("com.draletro.dosendev.PlaylistManager.extra.STATUS", status.name());
               bcasti.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", playlistFileName);
               sendBroadcast(bcasti);
            }

         } else if ("com.draletro.dosendev.Audio190662.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = Audio190662_PlaylistManager.getPlaylist();
            if (playlist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }

            final String playlistId = playlist.id;
            // Each id defaults to 0, and getStringArray below is called with all four ids, so
            // senders must supply every one of them.
            final int playlistFilesResourceId = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.FILES_RES_ID", 0);
            final int playlistTitlesResourceId = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int playlistDescriptionsResourceId = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int playlistTrackTypesResourceId = intent.getIntExtra("com.draletro.dosendev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String playlistFileName = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");
            // A null file name passes this check; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(playlistFileName)
                && intent.getBooleanExtra("com.draletro.dosendev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist lePlaylist = null;

            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            } else if (playlist != null) {
               Resources res = getResources();
               if (res != null) {
                  playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                  if (playlistExpander != null) {
                     String[] files = res.getStringArray(playlistFilesResourceId);
                     String[] titles = res.getStringArray(playlistTitlesResourceId);
                     String[] descriptions = res.getStringArray(playlistDescriptionsResourceId);
                     String[] trackTypes = res.getStringArray(playlistTrackTypesResourceId);
                     // Copies the source playlist's metadata so the expanded playlist keeps its
                     // path, format, base URL and version.
                     playlistExpander.sourcePath = playlist.sourcePath;
                     playlistExpander.format = playlist.format;
                     playlistExpander.baseUrl = playlist.baseUrl;
                     playlistExpander.version = playlist.version;
                     lePlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                  }
               }
            }

            // Checked after expand returns, because a cancel may arrive while expansion is
            // running.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
               // cancelled, report it and leave
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }

            if (lePlaylist != null) {
               setStatus(PlaylistStatus.EXPANDED);

               // store playlist and broadcast
               if (lePlaylist != null) {
                  Intent bcasti = new Intent();
                  bcasti.setAction("com.draletro.dosendev.Audio190662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  bcasti.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before broadcasting, as in LOAD; the broadcast carries the new
                  // playlist's id.
                  setPlaylist(lePlaylist);
                  bcasti.putExtra("com.draletro.dosendev.PlaylistManager.extra.PLAYLIST_ID", lePlaylist.id);
                  sendBroadcast(bcasti);
               }

               // save playlist?
               if (saveAfterExpanding) savePlaylist(lePlaylist, playlistFileName);

            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }

         } else if ("com.draletro.dosendev.Audio190662.PlaylistManager.action.SAVE".equals(action)) {
            // With no stored playlist, savePlaylist reports ERROR_SAVING and an error broadcast.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = Audio190662_PlaylistManager.getPlaylist();
            final String playlistFileName = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, playlistFileName);

         } else if ("com.draletro.dosendev.Audio190662.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
    * may still be busy. stopSelf ends the service, which triggers onDestroy; super still queues
    * the CANCEL intent, and onHandleIntent does nothing with it.
    */
   @Override public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.draletro.dosendev.Audio190662.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (playlistLoader != null) playlistLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

}
