/*
 * Handles load, expand and save requests for playlists, one at a time on the IntentService worker
 * thread, and reports each result as a broadcast named by the incoming action. A static field
 * holds the playlist produced by the last successful load or expand, and later expand or save
 * requests start from it. Progress is stored as a PlaylistStatus in a volatile field and in
 * private shared preferences, which readStatus and the status helpers read from outside the
 * service. A CANCEL intent is handled in onStartCommand on the main thread, so it can reach the
 * active loader or expander during a long request.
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

public class Audio190655_PlaylistManager extends IntentService
{
  
  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
   * Broadcasts copy its name, so each branch sets it before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Each load creates a new loader here, and savePlaylist swaps in a writing one. The main thread
   * cancels whichever is current by setting its mode.
   */
  private volatile Playlist.PlaylistLoader reader;
  /**
   * Holds the expander of the latest EXPAND request even after that request ends; the LOAD branch
   * also checks whether it was cancelled.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * onStartCommand sets this to true on CANCEL, and no code in this class clears it, so all
   * requests this instance handles afterwards see it.
   */
  private volatile boolean cancelled;

  
  /**
   * Gives null until some call to setCurrentPlaylist has stored a playlist.
   */
  static Playlist getCurrentPlaylist()
  {
    return Audio190655_PlaylistManager.currentPlaylist;
  } // END - getCurrentPlaylist.


  /**
   * Kept static because each service instance stops once its queue empties, while the playlist
   * must remain for later EXPAND and SAVE requests.
   */
  private static Playlist currentPlaylist;

  
  public Audio190655_PlaylistManager()
  {
    // Names the IntentService worker thread.
    super("Audio190655_PlaylistManager");
  }


  /**
   * Returns a playlist only for a read that neither failed nor was cancelled and whose file passes
   * the age test; otherwise it returns null and status holds the reason. The age is the load start
   * time minus lastModified. With maxAgeMillis above zero, a negative age or one above the limit
   * is STALE; zero or less turns the test off. Example: with a limit of 3,600,000 ms, a file
   * 7,200,000 ms old is STALE and one 600,000 ms old is FRESH.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist result = null;
    
    this.reader = new Playlist.PlaylistLoader();
    
    if (this.reader != null)
    {
      try
      {
        // Captured before the read, so the read's own duration does not add to the age.
        long loadTimeMillis = System.currentTimeMillis();
        
        this.reader.read(this, filename);
        
        if (!this.reader.isCancelled() &&
            !this.reader.hasFailed())
        {
          long lastModifiedAgeMillis = (loadTimeMillis - this.reader.lastModified);
        
          if ((maxAgeMillis > 0) &&
              ((lastModifiedAgeMillis < 0) ||
               (lastModifiedAgeMillis > maxAgeMillis)))
          {
            this.setStatus(PlaylistStatus.STALE);
          }
          
          else
          {
            // A cancelled read leaves the status at its previous value; the caller checks for
            // cancellation afterwards.
            result = this.reader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (this.reader.hasFailed())
        {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      
      catch (FileNotFoundException e)
      {
        // Must precede the IOException catch, since FileNotFoundException extends it; this is what
        // separates NOT_FOUND from ERROR_LOADING.
        this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      
      catch (IOException e)
      {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
      
    return (result);
  } // END - loadPlaylist.


  /**
   * Uses the same preferences file as setStatus, so any context can read the last committed status
   * without a running service. Without the key it returns UNKNOWN; a stored name matching no
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences statusPrefs = context.getSharedPreferences(
        "com.draletro.dosendev.Audio190655.PlaylistManager",
        Context.MODE_PRIVATE);

    if ((statusPrefs != null) &&
        (statusPrefs.contains("STATUS")))
    {
      result = PlaylistStatus.valueOf(
          statusPrefs.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
    }

    return (result);
  }
  

  /**
   * The LOAD and EXPAND branches call this ahead of their broadcast, so receivers querying
   * getCurrentPlaylist find the new playlist.
   */
  static void setCurrentPlaylist(Playlist newCurrentPlaylist)
  {
    Audio190655_PlaylistManager.currentPlaylist = newCurrentPlaylist;
  } // END - setCurrentPlaylist.


  /**
   * Writes the playlist and announces PLAYLIST_SAVED with the filename. A null playlist, a null or
   * empty filename, or a write that throws IOException leads to ERROR_SAVING and an error
   * broadcast. The writer replaces reader, and onDestroy does not cancel it while status is
   * SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) &&
        (filename != null) &&
        (!"".equals(filename)))
    {
      // Needed here because the EXPAND branch reaches this method with status still EXPANDED.
      this.setStatus(PlaylistStatus.SAVING);

      this.reader = new Playlist.PlaylistLoader(playlist);
      
      if (this.reader != null)
      {
        try 
        {
          this.reader.write(this, filename);
          // Recorded only once write has returned normally, ahead of the broadcast.
          this.setStatus(PlaylistStatus.SAVED);
          
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(
              "com.draletro.dosendev.Audio190655.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(
              "com.draletro.dosendev.PlaylistManager.extra.FILENAME",
              filename);
          
          this.sendBroadcast(broadcastIntent);
        } 
        
        catch (IOException e)
        {
          e.printStackTrace();
          this.setStatus(PlaylistStatus.ERROR_SAVING);
          this.broadcastError(filename, null);
        }
      }
    }
    
    else
    {
      // With a null filename, the error broadcast carries no filename extra.
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
    }
  } // END - savePlaylist.


  /**
   * The field feeds this instance's broadcasts, and the STATUS key feeds readStatus. commit writes
   * synchronously, so the stored value is up to date before the caller continues.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    // Save locally.
    status = newStatus;
    
    // Save in shared preferences, too.
    SharedPreferences statusPrefs = this.getSharedPreferences(
        "com.draletro.dosendev.Audio190655.PlaylistManager",
        Context.MODE_PRIVATE);
    
    if (statusPrefs != null)
    {
      SharedPreferences.Editor statusEditor = statusPrefs.edit();
      
      if (statusEditor != null)
      {
        statusEditor.putString("STATUS", newStatus.name());
        statusEditor.commit();
      }
    }
  } // END - setStatus.


  /**
   * Reads status at send time, so every caller sets it just before calling. The filename and ID
   * extras appear only when their arguments are non-null.
   */
  private void broadcastError(String playlistFilename, String playlistID)
  {
    Intent errorBroadcastIntent = new Intent();
    errorBroadcastIntent.setAction(
        "com.draletro.dosendev.Audio190655.PlaylistManager.broadcast.ERROR");
    errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Include the status.
    errorBroadcastIntent.putExtra(
        "com.draletro.dosendev.PlaylistManager.extra.STATUS",
        this.status.name());
    if (playlistFilename != null)
    {
      // Include the filename.
      errorBroadcastIntent.putExtra(
          "com.draletro.dosendev.PlaylistManager.extra.FILENAME",
          playlistFilename);
    }
    if (playlistID != null)
    {
      // Include the ID.
      errorBroadcastIntent.putExtra(
          "com.draletro.dosendev.PlaylistManager.extra.PLAYLIST_ID",
          playlistID);
    }
    this.sendBroadcast(errorBroadcastIntent);
  } // END - broadcastError.


  /**
   * Like the two helpers below, this reads the persisted status, so it answers for any
   * ContextWrapper without access to a service instance.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return (Audio190655_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * UNKNOWN and every finished state give false; only LOADING and EXPANDING give true.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = Audio190655_PlaylistManager.readStatus(context);
    return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Counts EXPANDING because an expand request can finish with a save.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = Audio190655_PlaylistManager.readStatus(context);
    return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
  }


  @Override
  public void onCreate()
  {
    // Call the superclass onCreate() method.
    super.onCreate();
  }


  /**
   * A running or pending loader is cancelled unless a save is in progress, which lets a write
   * finish. The expander is cancelled in every status. All of this happens before super.onDestroy.
   */
  @Override
  public void onDestroy()
  {
    if (this.status != PlaylistStatus.SAVING)
    {
      // This causes the loader to stop loading.
      if ((this.reader != null) &&
          (this.reader.isRunning() ||
           this.reader.isPending()))
      {
        this.reader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
      }
    }
      
    // This causes the expander to stop expanding.
    if (this.expander != null)
    {
      if (this.expander.isRunning() ||
          this.expander.isPending())
      {
        this.expander.cancel();
      }
    }
    
    super.onDestroy();
  }


  /**
   * Every branch records its in-progress status first, so the status helpers show it for as long
   * as the request runs.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      
      if ("com.draletro.dosendev.Audio190655.PlaylistManager.action.LOAD".equals(action))
      {
        this.setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");
        // Without the extra, the limit is one day, 86,400,000 ms; a value of 0 or below accepts
        // any age.
        final long maxAgeMillis = intent.getLongExtra(
                                              "com.draletro.dosendev.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                              DateUtils.DAY_IN_MILLIS);
        
        // An absent extra sends an error broadcast without a filename, and an empty string sends
        // an empty filename.
        if ((filename == null) ||
            ("".equals(filename)))
        {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
        }
        
        else
        {

          // Load the playlist (or broadcast that a playlist is needed because
          // one could not be loaded or is stale.)
          final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
          
          // Tested before the result, so a cancel during the read gives CANCELLED_LOADING even
          // when a playlist was returned. The expander part refers to the one left by an earlier
          // EXPAND.
          if (this.cancelled ||
              ((this.reader != null) &&
               this.reader.isCancelled()) ||
              ((this.expander != null) &&
               this.expander.isCancelled()))
          {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
          }
  
          else if (loadedPlaylist == null)
          {
            // Send a broadcast that the requested playlist was not loaded.
            final Intent notLoadedBroadcastIntent = new Intent();
            // loadPlaylist left the reason in status, which goes into the status extra below:
            // STALE, NOT_FOUND, ERROR_LOADING, or FRESH if getPlaylist gave null.
            notLoadedBroadcastIntent.setAction(
                "com.draletro.dosendev.Audio190655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Include the status.
            notLoadedBroadcastIntent.putExtra(
                "com.draletro.dosendev.PlaylistManager.extra.STATUS",
                this.status.name());
            notLoadedBroadcastIntent.putExtra(
                                            "com.draletro.dosendev.PlaylistManager.extra.FILENAME",
                                            filename);
    
            this.sendBroadcast(notLoadedBroadcastIntent);
          }
          
          else if (loadedPlaylist != null)
          {
            // Update the current playlist value.
            final Intent loadedBroadcastIntent = new Intent();
            loadedBroadcastIntent.setAction(
                "com.draletro.dosendev.Audio190655.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so the broadcast never arrives ahead of the new playlist.
            Audio190655_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
            // Include the filename.
            loadedBroadcastIntent.putExtra(
                "com.draletro.dosendev.PlaylistManager.extra.FILENAME",
                filename);
            
            this.sendBroadcast(loadedBroadcastIntent);
          }
        }
      } // END - Handle "com.draletro.dosendev.Audio190655.PlaylistManager.action.LOAD".
      
      
      else if ("com.draletro.dosendev.Audio190655.PlaylistManager.action.EXPAND".equals(action))
      {
        this.setStatus(PlaylistStatus.EXPANDING);

        // This reference is used for the whole expansion, even if another call replaces the static
        // field meanwhile.
        Playlist playlistToExpand = Audio190655_PlaylistManager.currentPlaylist;
        Playlist expandedPlaylist = null;
        String playlistID = null;
        boolean saveAfterExpanding = false;
        
        if (playlistToExpand != null)
        {
          playlistID = playlistToExpand.id;
          // An absent resource-ID extra yields 0, which no resource uses, so getStringArray
          // further down throws Resources.NotFoundException.
          final int filesResID = intent.getIntExtra(
                              "com.draletro.dosendev.PlaylistManager.extra.FILES_RES_ID",
                              0);
          final int titlesResID = intent.getIntExtra(
                              "com.draletro.dosendev.PlaylistManager.extra.TITLES_RES_ID",
                              0);
          final int descriptionsResID = intent.getIntExtra(
                              "com.draletro.dosendev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              0);
          final int trackTypesResID = intent.getIntExtra(
                              "com.draletro.dosendev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              0);
          final String filename = intent.getStringExtra(
              "com.draletro.dosendev.PlaylistManager.extra.FILENAME");
          // Only an empty filename disables the save. A null filename passes this test, and
          // savePlaylist then fails it with ERROR_SAVING.
          saveAfterExpanding = ((!"".equals(filename)) &&
                                (intent.getBooleanExtra(
                                    "com.draletro.dosendev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false)));
          
          // A cancel already raised stops the request here, before any expander is built.
          if (this.cancelled)
          {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistToExpand.id);
            return;
          }
          
          else if (playlistToExpand != null)
          {
      
            final Resources playlistResources = this.getResources();
          
            if (playlistResources != null)
            {
              // Built for each request and kept in the field, so a cancel from the main thread can
              // reach it while expand runs.
              this.expander = new Playlist.PlaylistExpander(
                                      playlistToExpand.id,
                                      playlistToExpand.title);

              if (this.expander != null)
              {
                final String[] playlistTrackFilesToExpand = playlistResources.getStringArray(filesResID);
                final String[] playlistTrackTitlesToExpand = playlistResources.getStringArray(titlesResID);
                final String[] playlistTrackDescriptionsToExpand = playlistResources.getStringArray(descriptionsResID);
                final String[] playlistTrackTypesToExpand = playlistResources.getStringArray(trackTypesResID);

                // Hand the playlist's file settings to the expander.
                this.expander.extension = playlistToExpand.extension;
                this.expander.baseFilename = playlistToExpand.baseFilename;
                this.expander.typeBaseFilename = playlistToExpand.typeBaseFilename;
                this.expander.savedFileIntro = playlistToExpand.savedFileIntro;

                // Expand the playlist.
                expandedPlaylist = this.expander.expand(
                    playlistTrackFilesToExpand,
                    playlistTrackTitlesToExpand,
                    playlistTrackDescriptionsToExpand,
                    playlistTrackTypesToExpand).build();
              }
            }
          }
    
          // Cancellation is checked first: a cancelled expander reports CANCELLED_EXPANDING even
          // when build produced a playlist.
          if ((this.expander != null) &&
              (this.expander.isCancelled()))
          {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistID);
          }
          
          else if (expandedPlaylist != null)
          {
            // The playlist becomes current and PLAYLIST_EXPANDED is sent before any save, so the
            // request can end with EXPANDED followed by SAVED or ERROR_SAVING.
            this.setStatus(PlaylistStatus.EXPANDED);

            if (expandedPlaylist != null)
            {
              final Intent expandedBroadcastIntent = new Intent();
              expandedBroadcastIntent.setAction(
                  "com.draletro.dosendev.Audio190655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              Audio190655_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
              // Include the ID.
              expandedBroadcastIntent.putExtra(
                  "com.draletro.dosendev.PlaylistManager.extra.PLAYLIST_ID",
                  expandedPlaylist.id);
      
              this.sendBroadcast(expandedBroadcastIntent);
            }
            
            if (saveAfterExpanding)
            {
              this.savePlaylist(expandedPlaylist, filename);
            }
          }

          else if (expandedPlaylist == null)
          {
            // Reached if getResources returned null or build returned null.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistID);
          }
        }
        
        else // if (playlistToExpand == null)
        {
          // There was no current playlist, so the error broadcast has neither a filename nor an
          // ID.
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      } // END - Handle "com.draletro.dosendev.Audio190655.PlaylistManager.action.EXPAND".

      
      else if ("com.draletro.dosendev.Audio190655.PlaylistManager.action.SAVE".equals(action))
      {
        // Recorded before savePlaylist checks its input, so isSavingOrExpanding holds from the
        // start of the request.
        this.setStatus(PlaylistStatus.SAVING);

        // Takes the playlist the last load or expand stored; if it is null, savePlaylist reports
        // ERROR_SAVING.
        final Playlist playlistToSave = Audio190655_PlaylistManager.currentPlaylist;
        final String filename = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME");

        this.savePlaylist(playlistToSave, filename);
      }

      else if ("com.draletro.dosendev.Audio190655.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand().
      }
    }
  }
  

  /**
   * Called on the main thread for every intent before it is queued, which lets a CANCEL act while
   * an earlier request is still running on the worker. The CANCEL intent still goes to super, so
   * it later reaches onHandleIntent and is ignored there.
   */
  @Override
  public int onStartCommand (Intent intent, int flags, int startId)
  {
    // Check if the action requests a cancellation.
    if ((intent != null) &&
        ("com.draletro.dosendev.Audio190655.PlaylistManager.action.CANCEL".equals(
              intent.getAction())))
    {
      // Raise a flag to indicate that the action should be cancelled.
      this.cancelled = true;
      
      if (this.reader != null)
      {
        // This causes the loader to stop loading.
        this.reader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
      }
      
      if (this.expander != null)
      {
        // This causes the expander to stop expanding.
        this.expander.cancel();
      }
      
      // Attempt to stop service.  Can't tell if successful.
      this.stopSelf();
    }
    
    // Call the super-class method.
    return (super.onStartCommand(intent, flags, startId));
  }
  

} // END - Audio190655_PlaylistManager.
