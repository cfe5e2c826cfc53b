/*
 * Shows one playlist screen with play, pause, previous, next, seek, shuffle and repeat controls.
 * It binds to AudioService for playback and to AudioCacheService for per-track cache states, and
 * it listens for broadcasts that keep the controls and rows in step with the service. The playlist
 * is built directly from resource arrays, or, when those need expanding, it is loaded, expanded
 * and saved by the Audio190653_PlaylistManager service, which reports back through broadcasts.
 * Shuffle and repeat choices are stored in shared preferences, which all mode reads go through.
 * Per-track context menus can set a track as ringtone, notification or alarm sound after
 * permission checks, share it, or show a track info dialog filled by background tasks. onCreate
 * builds views and the playlist, onStart binds the services and registers the receivers, and
 * onStop undoes both.
 */
package com.draletro.dosendev;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements audio playlist UI and service connection.
 *
 * Actual playback is handled by AudioService.
 */
public class Audio190653 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    ///////////////////////////////////////////////////////////////////////////
    // class fields
    ///////////////////////////////////////////////////////////////////////////

    /** Dialog ID for track info. */
    private static final int TRACK_INFO_DIALOG = 2;

    /** Dialog ID for getting track info. */
    private static final int INFO_PROGRESS_DIALOG = 3;

    /** Request code for setting a ringtone. */
    private static final int REQUEST_RINGTONE = 1;

    /** Request code for setting a notification sound. */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;

    /** Request code for setting an alarm sound. */
    private static final int REQUEST_ALARM_SOUND = 3;

    /** Activity request code for the write settings screen. */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /** First launch indicator. */
    private static boolean firstLaunch = true;

    /** Helper class for checking for hierarchy support. */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    ///////////////////////////////////////////////////////////////////////////
    // instance fields
    ///////////////////////////////////////////////////////////////////////////

    int appNameResId = -1;

    /**
     * Remembers which sound type (one of the REQUEST_ constants) and which track a pending
     * permission flow is for, so onRequestPermissionsResult and onActivityResult can finish it
     * later; -1 in both means nothing is pending, and each finishing or cancelling path puts -1
     * back.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True only when onCreate ran without saved state. Whichever of refreshPlaylistView or
     * onServiceConnected first sees both a playlist and a bound service may start track 0, then
     * clears it, so a rotation never restarts playback.
     */
    private boolean needsRefresh;

    /**
     * Both tints start equal and are replaced by applyToolbarTint; the play, pause, previous, next
     * and time controls and "on" indicators use activeTint, while idle shuffle and repeat
     * indicators use inactiveTint.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * Background colour from onToolbarSwatchReady, painted onto the controls bar; it stays 0 if no
     * swatch colour other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * True when the track resources need expanding by the playlist manager; then loading in
     * onCreate, saving in onStop and reloading in onRestart all go through that service. Saved in
     * the instance state so a recreated screen keeps the same path.
     */
    private boolean playlistExpandable;

    /** Toast used for mode change messages. */
    private Toast toast = null;

    ///////////////////////////////////////////////////////////////////////////
    // instance fields - settings
    ///////////////////////////////////////////////////////////////////////////

    /** Show ringtone item? */
    private boolean showRingtoneOption = true;

    /** Show notification item? */
    private boolean showNotificationOption = true;

    /** Show alarm item? */
    private boolean showAlarmOption = true;

    /** Show share track item? */
    private boolean showShareOption = true;

    /** Show share action? */
    private boolean showShareAction = true;

    ///////////////////////////////////////////////////////////////////////////
    // instance fields - indicators and labels
    ///////////////////////////////////////////////////////////////////////////

    /** Status text. */
    private String statusText;

    ///////////////////////////////////////////////////////////////////////////
    // instance fields - controller view
    ///////////////////////////////////////////////////////////////////////////

    /** ImageButton for play */
    private ImageButton playButton;

    /** ImageButton for pause */
    private ImageButton pauseButton;

    /** SeekBar */
    private SeekBar seekBar;

    /** TextView for displaying the track title */
    private TextView trackTitleView;

    /** TextView for displaying the current time */
    private TextView currentTimeView;

    /** TextView for displaying the total time */
    private TextView totalTimeView;

    /** Whether the current time is shown in the next blink step */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean blinkVisible = false;

    /** Refresh MenuItem instance. */
    private MenuItem refreshItem;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * progressIndicatorPending records a spinner request made before that item existed, which
     * onCreateOptionsMenu then replays. Both survive recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean progressIndicatorPending;

    ///////////////////////////////////////////////////////////////////////////
    // instance fields - content view
    ///////////////////////////////////////////////////////////////////////////

    /** RecyclerView for playlist. */
    protected RecyclerView recyclerView;
    /** Layout manager for playlist. */
    protected LinearLayoutManager layoutManager;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /** Playlist instance. */
    private Playlist playlist;

    ///////////////////////////////////////////////////////////////////////////
    // instance fields - service support
    ///////////////////////////////////////////////////////////////////////////

    /** Player type. */
    private PlayerType streamMode = PlayerType.STREAM;

    /** Service status receiver instance. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Set ringtone receiver instance. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Playlist manager receiver instance. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Audio Service instance. */
    private AudioService audioService;

    /** Audio Cache Service instance. */
    private AudioCacheService audioCacheService;
    /**
     * True from the cache service's onServiceConnected until it disconnects or onStop unbinds it.
     */
    private boolean cacheServiceBound;

    /**
     * cacheRequest is only cleared here, on cache service disconnect. cacheStatusTask is the
     * current reconcile pass, started on each cache connect and cancelled in onStop.
     */
    private CacheLoader cacheRequest;
    private CacheStatusTask cacheStatusTask;

    ///////////////////////////////////////////////////////////////////////////
    // instance fields - track info
    ///////////////////////////////////////////////////////////////////////////

    /** Track info layout */
    private View trackInfoView;

    /** Scroll Y position of track info layout. */
    int trackInfoScrollY;

    /**
     * Contents of the track info dialog: filled by the showTrackInfo overloads, read by
     * onPrepareDialog, and saved and restored with the instance state so the dialog can be
     * refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingTrackInfoItem is the track whose info is being fetched; if it is non-null at save
     * time, onCreate treats a fetch as in flight. infoTask is the running fetch, kept so the
     * progress dialog's cancel and onDestroy can cancel it.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask infoTask;

    /**
     * URL of the last stream whose info query failed with code -1 or -3; hasNewBadHtml compares
     * against it so that URL is not queried again. It is written from a runnable on the main
     * handler and read elsewhere, and volatile makes each write visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog is up; its OK and cancel handlers clear it, and onPrepareDialog
     * refills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    ///////////////////////////////////////////////////////////////////////////
    // instance fields - UI state variables
    ///////////////////////////////////////////////////////////////////////////

    /** Is currently bound to the AudioService instance? */
    private boolean serviceBound = false;

    /** Is currently binding to the AudioService instance? */
    private boolean serviceBinding = false;

    ///////////////////////////////////////////////////////////////////////////
    // local classes
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Updates the cache states of the playlist items in the background.
     */
    final class CacheStatusTask extends AsyncTask {

        /**
         * Back-reference to the screen, assigned by the creator before execute(); doInBackground
         * dereferences it without a check, so it must be set first.
         */
        Audio190653 activity;

        /**
         * A cancelled pass does nothing more; any cache states it already changed stay changed,
         * and the list is not refreshed.
         */
        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread after doInBackground and refreshes all rows only when the pass
         * reported a change and was not cancelled meanwhile.
         */
        @Override
        protected final void onPostExecute(Object aResult) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean changed = (Boolean)aResult;

            if ((!isCancelled()) && (changed)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Walks the playlist on a worker thread, reconciling the cache service's records with the
         * files on disk and, when the audio service is bound, with what it is playing. Returns
         * whether any record changed, so the rows are redrawn only then.
         */
        @Override
        protected final Object doInBackground(Object[] aParams) {
            boolean changed = false;

            // Without both a playlist and a bound cache service nothing is checked and the result
            // is false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // When storage is unavailable, keepDownloads is false and every downloaded flag
                // met below is cleared. autoDownload decides whether queued items start
                // downloading.
                boolean keepDownloads = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, playing, streaming and paused states are
                // reconciled too; otherwise only the downloaded-flag check runs, in the second
                // loop.
                if (activity.audioService != null) {
                    // The service's current item is used for matching only if the service plays
                    // this same list; otherwise the empty item is used, so an item that merely
                    // shares a uri with another list's track is not marked as playing.
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem =
                        (sameList) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {

                        // Checked on each item so onStop's cancel(true) ends the pass early; items
                        // already handled keep their new states.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean nowPlaying = item.matches(nowPlayingItem);

                            // Only uris the cache service tracks are reconciled here; the
                            // playing-state update further down runs for every item.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag is cleared when storage is unavailable or the
                                // file at the cache path is gone. Example: a cached file deleted
                                // outside the app yields downloaded false and changed true.
                                if (cacheItem.downloaded) {
                                    if ((!keepDownloads) || (!activity.cachedFileExists(uri))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with auto-download on, and
                                // only if downloadable and not a live stream. The third argument
                                // is false here, as in the Cache context item, while the Download
                                // item passes true.
                                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record left on an item that is not
                                    // the service's current item of this list is reset to STOPPED,
                                    // so a stale "now playing" mark disappears after the track
                                    // changes.
                                    if ((!sameList) || (!nowPlaying)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The item being played gets its state from the service on every pass:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the record as it is, and each of these writes counts
                            // as a change.
                            if ((sameList) && (nowPlaying)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only downloaded flags are checked; playing states
                    // are left untouched until a pass runs with the service bound.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if ((!keepDownloads) || (!activity.cachedFileExists(uri))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can read it through the untyped AsyncTask result.
            return new Boolean(changed);
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    // local classes - service and broadcast receiver
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Define a connection to the {@code AudioService} instance.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        /**
         * Receives an {@link AudioService} instance when bound to it.
         *
         * @param className The name of the bound component.
         * @param service A reference to the bound component.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is the app's ServiceBinder, which carries a reference to the service
            // object itself, so calls below go straight to the service instance.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            // serviceBinding is not reset here; it stays true until onStop, and onStart checks
            // both flags, so no second bind is made while connected.
            serviceBound = true;

            // Runs after audioService is set, because updateSeekBar reads duration and position
            // from it.
            updateSeekBar();

            // If the service was already paused when this screen connects, no Paused broadcast
            // will come, so the time display starts blinking here.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles the two lists: an empty service gets this screen's list; a service
            // holding the same content lends its own instance so rows show its current index and
            // states; a service playing a different non-empty list is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist playlistOnService = audioService.getPlaylist();

                if ((playlistOnService == null) || (playlistOnService.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(playlistOnService)) {
                    // Use the playlist from the service so we get its state
                    playlist = playlistOnService;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // The adapter must get the service's instance too, or rows would keep showing
                    // the replaced list.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistOnService);
                    }
                }

                // needsRefresh is true only on a fresh create, so track 0 starts at most once
                // after binding and not again after a rotation.
                if (needsRefresh) {
                    if (audioService.isStopped() || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())))) {
                        playTrackAt(0);
                    }
                    needsRefresh = false;
                }
            }

            // Indicators are redrawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Called when the bound component goes away.
         *
         * @param className The name of the bound component.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it, and most callers test audioService rather than serviceBound.
            serviceBound = false;
        }

    };

    /**
     * Define a connection to the {@code AudioCacheService} instance.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        /**
         * Receives an {@link AudioCacheService} instance when bound to it.
         *
         * @param className The name of the bound component.
         * @param service A reference to the bound component.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The cache service is switched to the cache file named for this screen before any
            // status pass, so the states read below belong to this playlist.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio190653_cache.dat");

            // A fresh reconcile pass starts on every connect; the previous one was cancelled in
            // onStop, which also unbinds this connection.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio190653.this;
            cacheStatusTask.execute();
        }

        /**
         * Called when the bound component goes away.
         *
         * @param className The name of the bound component.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the connection flag and cacheRequest; audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;
            cacheRequest = null;
        }

    };

    /**
     * Receives broadcasts from the {@link AudioService} instance with updates about playback status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays the list shown here, so playback
            // started from another list does not move these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.draletro.dosendev.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.draletro.dosendev.extra.STATE");
                    intent.getIntExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold the exact name of a PlaybackState constant, since
                    // Enum.valueOf rejects anything else.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is loading: show its title, show the pause button, stop
                        // blinking with the time visible, and reset progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;

                        // updateSeekBar reloads duration and position and schedules
                        // progressUpdater while playing; blinking from a pause is stopped.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again before being reset to
                            // zero.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared unless it already shows the no-track text,
                            // which stays visible.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }

                            break;

                        // Paused: the play button returns and the time text blinks until playback
                        // resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;

                        default:
                            break;
                    }

                    // Row appearance depends on playback state, so every state change redraws the
                    // list; recyclerView is set in onCreate and assumed present.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.draletro.dosendev.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update progress info
                    if (seekBar != null) {
                        // The seek bar's maximum was set from the service's duration, so this
                        // position is in the same unit; the text is formatted by TimeFormat.
                        int position = intent.getIntExtra("com.draletro.dosendev.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.draletro.dosendev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.draletro.dosendev.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text falls back to the no-track string; a text arriving
                    // after playback stopped is blanked instead, unless the title already shows
                    // no-track.
                    if ((message == null) || (message.length() == 0)) {
                        message = getString(R.string.no_track);
                    } else if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        // Clear the title once playback has stopped
                        message = "";
                    }

                    setTrackTitle(message);
                } else if ("com.draletro.dosendev.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.draletro.dosendev.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title; a broadcast without a message leaves
                    // the title unchanged.
                    String message = intent.getStringExtra("com.draletro.dosendev.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the {@link AudioCacheService} instance.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives broadcasts from {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone-service results are received but no action is taken on either.
            String action = intent.getAction();

            if ("com.draletro.dosendev.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.draletro.dosendev.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receives broadcasts with status information about playlist loading/expansion/saving.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The manager loaded a saved copy of the playlist.
            if ("com.draletro.dosendev.Audio190653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist; true also when the service holds no list yet.
                boolean isPlaying = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read from preferences before the swap so the loaded list takes the
                // user's current choices rather than whatever the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through its static current playlist; a null here
                // means nothing is applied at all.
                Playlist currentPlaylist = Audio190653_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current index pointing at the same track within the new
                    // list before rows are drawn from it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving writes the just-applied modes back through the manager.
                    savePlaylist();

                    // When the service had no list or played the old one, it takes the new
                    // instance and restarts from position 0.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // As in onServiceConnected, a service already paused on this list gets the
                    // blinking time display.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.draletro.dosendev.Audio190653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is expanded from resources instead;
                // expandPlaylist shows the spinner until PLAYLIST_EXPANDED or an expand error
                // arrives.
                expandPlaylist();
            } else if ("com.draletro.dosendev.Audio190653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that no save is requested here, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean isPlaying = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio190653_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when no expanded list was delivered.
                hideProgressIndicator();
            } else if ("com.draletro.dosendev.Audio190653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.draletro.dosendev.Audio190653.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs handling, to stop the spinner; other statuses are
                // ignored. The STATUS extra must be an exact PlaylistStatus name for valueOf.
                String status = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;

                        default:
                    }
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // methods
    ///////////////////////////////////////////////////////////////////////////

    private String describeItem(AudioItem aItem) {
        // Builds "title (artist, album, year)" with each part optional, then the uri when the item
        // marks it visible, and wraps a non-empty result in the listening-to string. Example: title
        // "Song", artist "Band", year "1999" gives "Song (Band, 1999)".
        String result = "";

        if (aItem != null) {
            String title = aItem.title;
            if ((title != null) && (title.length() > 0)) {
                result = title;

                String artist = aItem.artist;
                String album = aItem.album;
                String year = aItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    result += " (";

                    if (hasArtist) {
                        result += artist;

                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                }

                // Remote items also carry their uri after a space, so shared text points at the
                // source: "Song (Band)" becomes "Song (Band) " followed by the uri.
                if (aItem.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += aItem.uri;
                }
            } else {
                // An item with no title is described by its uri alone; with neither, the result
                // stays empty.
                String uri = aItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    result = aItem.uri;
                }
            }
        }

        // Only non-empty text is wrapped; an empty result lets callers substitute the app-name
        // message.
        result = (result.length() > 0) ? getString(R.string.listening_to, result) : result;

        return result;
    }

    /**
     * A single Toast is reused, so rapid mode changes replace its text instead of queuing several
     * toasts; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the repeat mode to the service, the local list and the indicator, then stores its
     * enum name under REPEAT_MODE, where getRepeatMode reads it first. commit writes synchronously
     * and its result is not checked.
     */
    private void setRepeatMode(Playlist.RepeatMode aMode, String aMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(aMode);
        }
        if (playlist != null) {
            playlist.repeatMode = aMode;
        }

        updateRepeatIndicator(aMode);

        SharedPreferences prefs = getSharedPreferences("com.draletro.dosendev.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", aMode.name());

                editor.commit();
            }
        }

        if ((aMessage != null) && (aMessage.length() > 0)) {
            showToast(aMessage);
        }
    }

    /**
     * Turning shuffle on reshuffles the local list and redraws rows; turning it off only changes
     * the flag, with no reordering here.
     */
    private void setShuffleMode(Playlist.ShuffleMode aMode, String aMessage) {
        if (playlist != null) {
            playlist.shuffleMode = aMode;
            if (aMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // The service's list is shuffled only when it does not already share the local list's
        // order, so a list just reshuffled above is not shuffled a second time.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = aMode;
            if ((aMode == Playlist.ShuffleMode.SHUFFLE)
                && ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(aMode);

        SharedPreferences prefs = getSharedPreferences("com.draletro.dosendev.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode reads back
                // with valueOf.
                editor.putString("PLAYLIST_MODE", aMode.name());

                editor.commit();
            }
        }

        if ((aMessage != null) && (aMessage.length() > 0)) {
            showToast(aMessage);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while a track plays and the service
     * plays this list, otherwise play. The buttons are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean isCurrentTrackPlaying) {
        boolean showPause = (isCurrentTrackPlaying) && (isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
     * differ only in tint (inactive versus active).
     */
    private void updateRepeatIndicator(Playlist.RepeatMode aMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (aMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and only switches to the active tint; the other modes reset
     * the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode aMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (aMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons go to the same listener, which tells them apart by the which argument;
     * dismissing with back or outside the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(
        String aMessage,
        DialogInterface.OnClickListener aListener,
        DialogInterface.OnCancelListener aCancelListener)
    {
        android.support.v7.app.AlertDialog dialog =
            new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(aMessage)
                .setPositiveButton(android.R.string.ok, aListener)
                .setNegativeButton(android.R.string.cancel, aListener)
                .setOnCancelListener(aCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for a ringtone, that the device has telephony. Each failing
     * check shows a long toast; only when all pass is SetRingtoneService started with the item,
     * the playlist folder and the sound type.
     */
    private void setAudioAsSound(int aTrackIndex, int aType) {
        Boolean isSdCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isSdCard) {
            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(aTrackIndex)) {
                    item = playlist.getItem(aTrackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for unknown types; the callers here pass only
                        // the three RingtoneManager types it knows.
                        Toast toast = Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(aType)),
                            Toast.LENGTH_LONG);
                        toast.show();

                    } else if ((!hasTelephony()) && (aType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast toast = Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.draletro.dosendev.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.draletro.dosendev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.draletro.dosendev.SetRingtoneService.RINGTONE_TYPE", aType);
                        startService(intent);
                    }
                } else {
                    Toast toast =
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(aType)),
                Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Looks the view up on first use and keeps it; a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String aTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(aTime);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total duration text.
     */
    private void setTotalTimeText(String aTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(aTime);
        }
    }

    /**
     * Called from the stream-info listener, possibly off the main thread, so the dialog work is
     * posted to mainHandler. The pending fields are cleared first so a save during the post does
     * not restart the fetch.
     */
    private void showTrackInfo(final AudioItem aItem, final StreamInfo aInfo) {
        pendingTrackInfoItem = null;
        infoTask = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(INFO_PROGRESS_DIALOG);

                    // With no info, or the empty info object, the dialog shows just the track
                    // title and no stream section.
                    if ((aInfo == null) || (aInfo == StreamInfo.empty())) {
                        trackInfoTitle = aItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String newline = System.getProperty("line.separator");
                        // A stream's current song goes after a blank line: title "Radio" and song
                        // "Tune" become "Radio", an empty line, then "Tune".
                        if (aInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = aItem.title + newline
                                + newline + aInfo.getSongTitle();
                        } else {
                            trackInfoTitle = aItem.title;
                        }

                        // A non-zero stream status is shown as online and zero as offline,
                        // followed by listener counts and bitrate, one per line.
                        String status = (aInfo.streamStatus != 0)
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline);

                        trackInfoShoutcast = status + newline
                            + getString(R.string.metadata_current_listeners,
                                aInfo.currentListeners, aInfo.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners, aInfo.peakListeners)
                            + newline
                            + getString(R.string.metadata_max_listeners, aInfo.maxListeners)
                            + newline
                            + getString(R.string.metadata_bitrate, aInfo.bitrate);
                    }

                    // Streams have no artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = aItem.description;
                    // A new dialog starts at the top; onSaveInstanceState records the real scroll
                    // offset if the screen is recreated.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewBadHtml(aItem.uri);
                }
            });
        }
    }

    /**
     * Main-thread variant for tag info from files and assets, whose callbacks post here; it
     * dismisses the progress dialog and fills every field before showing.
     */
    private void showTrackInfo(AudioItem aItem, TrackInfo aInfo) {
        removeDialog(INFO_PROGRESS_DIALOG);

        trackInfoTitle = aItem.title;
        trackInfoArtist = aInfo.artist;
        trackInfoAlbum = aInfo.album;
        trackInfoYear = aInfo.year;
        // The Shoutcast field is always cleared, so a previous stream's value never lingers.
        trackInfoShoutcast = "";
        trackInfoDescription = aItem.description;
        trackInfoScrollY = 0;

        showingTrackInfo = true;
        showDialog(TRACK_INFO_DIALOG);
    }

    /**
     * True when the uri is non-null and is not the last one that failed; while lastBadHtml is
     * null, any non-null uri qualifies.
     */
    private boolean hasNewBadHtml(String aUri) {
        return (aUri != null) && (!aUri.equals(lastBadHtml));
    }

    /**
     * Checks whether the cached file for the given uri exists.
     */
    private boolean cachedFileExists(String aUri) {
        // False without a cache service or with an empty uri; otherwise checks for a file at the
        // path the cache service gives for that uri.
        return (audioCacheService != null) && (aUri != null) && (aUri.length() > 0)
            && new File(audioCacheService.getPath(aUri)).exists();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean result = true;

        // Before API 23 the system-settings write needs no runtime grant, so the result stays
        // true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    @SuppressWarnings("MissingPermission")
    private boolean hasTelephony() {
        // Assumes telephony when the TelephonyManager is unavailable; a device reporting
        // PHONE_TYPE_NONE, such as one without a phone radio, yields false.
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private String getSoundTypeName(int aType) {
        String result = "";

        // Maps a RingtoneManager type to its display name for messages; any other value throws
        // IllegalArgumentException.
        switch (aType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + aType);
        }

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // methods - layout
    ///////////////////////////////////////////////////////////////////////////

    private void refreshPlaylistView() {
        // The first call creates the adapter, with this screen as both click and context-menu
        // listener; later calls only swap its list, keeping the scroll state.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter.TrackClickListener clickListener = this;
                PlaylistAdapter.TrackMenuListener menuListener = this;
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                    clickListener, menuListener, playlist, R.layout.audio_list_row_audio190653);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the first visible row saved by savePlaylistPosition, defaulting to 0.
            // getPreferences is this screen's own file, separate from the shared mode preferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // The same start-up check also runs in onServiceConnected, so playback starts
            // whichever of list or service becomes ready second.
            if ((needsRefresh)
                && (playlist != null) && (audioService != null)) {
                boolean sameContent = playlist.isSamePlaylist(audioService.getPlaylist());
                // On a fresh create playback restarts at track 0 only if the service is stopped,
                // or is paused on a different list.
                if (audioService.isStopped() || ((audioService.isPaused()) && (!sameContent))) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    private void updateSeekBar() {
        // Always looked up again, because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is disabled when no service is bound or the service plays another list, so
            // drags cannot seek someone else's track.
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);

                // With a track loaded, the maximum is the service's duration; a position or
                // duration of -1 is shown as 0:00.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means the title has not been set since playTrackAt or
                    // onStop cleared it, so the service's now-playing text is used.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress loop, which keeps rescheduling itself while
                    // the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list is playing; the time text follows
                // the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar aBar) {}

                    @Override
                    public void onStartTrackingTouch(SeekBar aBar) {}

                    @Override
                    public void onProgressChanged(SeekBar aBar, int aProgress, boolean aFromUser) {
                        if ((aFromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(aProgress);
                            }

                            setCurrentTimeText(TimeFormat.format(aProgress));
                        }
                    }
                });

                // audioService is known non-null inside this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Swaps the refresh item for a spinner; if the menu has not been built yet, the request is
     * remembered and replayed by onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressIndicatorPending = false;
        } else {
            progressIndicatorPending = true;
        }
    }

    /**
     * Also clears the pending flag, so a later menu build does not bring the spinner back.
     */
    private void hideProgressIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View)null);
        }
        progressIndicatorPending = false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // methods - tasks
    ///////////////////////////////////////////////////////////////////////////

    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display, captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Saves the first fully visible row (0 when none is), and with a playlist its player state and
     * current index; runs in onPause and before a refresh.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands a newly loaded or expanded list to the service, first moving its current index onto
     * the track the service is playing. The callers here pass the playlist field itself, so the
     * equality test and the index search use the same list.
     */
    private void syncServicePlaylist(Playlist aPlaylist) {
        if ((audioService != null) && (aPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service plays a different list altogether: it keeps its own, and the new
                    // list is not given to it.
                    if (!servicePlaylist.isSamePlaylist(aPlaylist)) {
                        return;
                    }

                    int currentServiceIndex = servicePlaylist.getCurrentIndex();
                    int currentIndexOnNewPlaylist = -1;

                    // Try to use the current index of the playlist running on the service
                    if (currentServiceIndex != -1) {
                        // The service's index is trusted only if its list still holds the playing
                        // item there. Example: index 3 holds track A and A is playing, so the new
                        // list's index becomes 3.
                        AudioItem serviceItem = servicePlaylist.getItem(currentServiceIndex);
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (AudioItem.areSame(serviceItem, currentItem)) {
                            currentIndexOnNewPlaylist = currentServiceIndex;
                        }
                    }

                    // Otherwise, try to match the track on the service by item or uri
                    if (currentIndexOnNewPlaylist == -1) {
                        // Otherwise the playing item is searched for by item, then by uri; if A
                        // moved to row 5 in the new list, the index becomes 5.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndexOnNewPlaylist = aPlaylist.indexOf(currentItem);
                            if (currentIndexOnNewPlaylist == -1) {
                                currentIndexOnNewPlaylist = aPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    // If that succeeded, use the found index
                    if (aPlaylist.isValidIndex(currentIndexOnNewPlaylist)) {
                        // When nothing matched (-1), the new list keeps its own current index.
                        aPlaylist.setCurrentIndex(currentIndexOnNewPlaylist);
                    }
                }

                // Use the playlist state on the service
                aPlaylist.playerState = audioService.getState();
            }

            // Use the passed-in playlist on the service
            audioService.setPlaylist(aPlaylist);
            // Playback of the handed-over list resumes from position 0 rather than a stale start
            // position.
            audioService.startPosition = 0;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // methods - model
    ///////////////////////////////////////////////////////////////////////////

    private boolean isPlayingCurrentPlaylist() {
        // Compares by content through isSamePlaylist, not by identity, so a reloaded copy of the
        // same list still counts.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Second step of setting a sound: needs WRITE_EXTERNAL_STORAGE. With it already granted the
     * sound is set at once and the pending state cleared; otherwise the system request, possibly
     * after a rationale dialog, ends in onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void requestAudioSetPermission(int aRequestCode, int aTrackIndex) {
        pendingRequestCode = aRequestCode;
        pendingTrackIndex = aTrackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored request code so onRequestPermissionsResult
                                    // picks the right sound type.
                                    ActivityCompat.requestPermissions(Audio190653.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    aRequestCode);
            }
        } else {
            // Request codes map to sound types: REQUEST_RINGTONE to ringtone,
            // REQUEST_NOTIFICATION_SOUND to notification, REQUEST_ALARM_SOUND to alarm; any other
            // code does nothing.
            switch (aRequestCode) {
                case REQUEST_RINGTONE:
                    setAudioAsSound(aTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setAudioAsSound(aTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setAudioAsSound(aTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when the app may not write system settings: asks for confirmation, then opens the
     * system screen for this package. The outcome comes back to onActivityResult as
     * REQUEST_WRITE_SETTINGS, which re-checks and continues to the storage permission.
     */
    private void requestWriteSettingsPermission(int aRequestCode, int aTrackIndex) {
        pendingRequestCode = aRequestCode;
        pendingTrackIndex = aTrackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.draletro.dosendev"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Asks the manager to load the saved playlist file, passing the given maximum age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long aMaxAgeInMs) {
        Intent intent = new Intent("com.draletro.dosendev.Audio190653.PlaylistManager.action.LOAD",
                null, this, Audio190653_PlaylistManager.class);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", "Audio190653_playlist.json");
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAgeInMs);
        startService(intent);
    }

    /**
     * Stores a list shell with the playlist id and the current modes as the manager's current
     * playlist, then asks the manager to fill it from the track resource arrays and save it. No
     * tracks are added here; the arrays travel by resource id.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.draletro.dosendev.Audio190653.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio190653_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The same id string is used by the direct build in onCreate.
        String id = "Audio190653/playlist_664850_417767_190653";
        expander.playlistId = id;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist expandedPlaylist = expander.build();
        Audio190653_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio190653_track_files);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio190653_track_titles);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio190653_track_descriptions);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio190653_track_types);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME",
            "Audio190653_playlist.json");
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showProgressIndicator();
    }

    /**
     * The intent carries only the file name; the list itself reaches the manager through its
     * static current playlist, set just before the service starts. Its PLAYLIST_SAVED reply is
     * received but needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.draletro.dosendev.Audio190653.PlaylistManager.action.SAVE",
            null, this, Audio190653_PlaylistManager.class);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", "Audio190653_playlist.json");

        Audio190653_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The stored name is read first with OFF as default, so whenever preferences exist the result
     * is non-null; the playlist and service are consulted only if preferences are unavailable. A
     * stored name that is not a constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.draletro.dosendev.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: stored PLAYLIST_MODE name first with SEQUENTIAL as default,
     * then playlist, service and a fixed default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.draletro.dosendev.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Marks the index as current, then plays it only if the adapter has an item there and a
     * service is bound; otherwise just the current index moves.
     */
    private void playTrackAt(int aIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(aIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(aIndex) : null;

        if ((item != null) && (audioService != null)) {
            // The service gets this list and a play intent with the track index; the title view is
            // dropped so updateSeekBar refreshes the title from the service.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.draletro.dosendev.extra.TRACK_INDEX", aIndex);
            startService(intent);

            trackTitleView = null;

            // When not yet bound, the play intent is also used to bind, and the connection
            // callback updates the seek bar later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * statusText is kept even when the view is missing; it is saved with the instance state and
     * compared with the no-track text elsewhere.
     */
    private void setTrackTitle(String aTitle) {
        statusText = aTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(aTitle);
        }
    }

    /**
     * -1 means no palette colour arrived, so the toolbar theme's text colour becomes the active
     * tint. The inactive tint is the theme's secondary text colour, or the active tint when no
     * toolbar theme resolves.
     */
    private void applyToolbarTint(int aPaletteTint) {
        if (aPaletteTint != -1) {
            activeTint = aPaletteTint;
        } else {
            int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, style));
            }
        }
        inactiveTint = activeTint;

        int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, style), activeTint);
        }

        ImageView s;

        s = (ImageView)findViewById(R.id.play);
        if (s != null) {
            s.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        s = (ImageView)findViewById(R.id.pause);
        if (s != null) {
            s.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeTint);
        }

        s = (ImageView)findViewById(R.id.prev);
        if (s != null) {
            s.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        s = (ImageView)findViewById(R.id.next);
        if (s != null) {
            s.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat indicators start inactive; the update indicator methods switch them
        // to active per mode.
        s = (ImageView)findViewById(R.id.indicator_shuffle);
        if (s != null) {
            s.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        s = (ImageView)findViewById(R.id.indicator_repeat);
        if (s != null) {
            s.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeTint);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // methods - blinking
    ///////////////////////////////////////////////////////////////////////////

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick toggles the current time's visibility. blinkVisible starts false, so the first
        // tick hides the text and the next shows it; the tick rate is set by BlinkTimer.
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text once a second while the service plays. The loop ends when
     * playback stops, when no service is bound, or after onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // overrides - PlaylistAdapter listeners
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Called when a track in the playlist is clicked.
     *
     * @param aPosition The position of the track.
     */
    @Override
    public final void onTrackClick(int aPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (aPosition >= 0) {
            playTrackAt(aPosition);
        }
    }

    /**
     * Called to fill the context menu of a track in the playlist.
     *
     * @param aMenu The context menu.
     * @param aPosition The position of the track.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu aMenu, int aPosition) {
        // Each item's group selects the action and its item id carries the track index;
        // onContextItemSelected reads both back. The ringtone entry is added only on devices with
        // telephony.
        if ((playlist != null) && (playlist.isValidIndex(aPosition))) {
            AudioItem item = playlist.getItem(aPosition);
            if (item != null) {
                aMenu.setHeaderTitle(item.title);
                aMenu.add(6, aPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                aMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((showRingtoneOption) && (hasTelephony())) {
                aMenu.add(1, aPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                aMenu.add(2, aPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                aMenu.add(3, aPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                aMenu.add(4, aPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // overrides - AndromoActivity
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int aBgColor, int aTextColor) {
        // -1 means no background colour, so the controls bar keeps its own background; the text
        // colour is always passed on to applyToolbarTint.
        if (aBgColor != -1) {
            toolbarColor = aBgColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTint(aTextColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The theme name "material" is passed to the parent-reachability check.
        String theme = "material";
        return parentChecker.isReachable(this, theme);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    ///////////////////////////////////////////////////////////////////////////
    // overrides - Activity
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Called when the user is about to leave the activity.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing unless overriding default behavior
    }

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState The saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls are inflated before buttons are looked up, and the recycler
        // is set up before any code path below calls refreshPlaylistView.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio190653_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady looks up.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Assumed present: many methods use recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is looked up once and used by the share fallbacks.
        if (appNameResId == -1) {
            appNameResId = com.draletro.dosendev.AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved fetch in progress marks trackInfoPending, which changes the maximum age used
            // when loading below.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the last title text, including the no-track or error text.
                setTrackTitle(statusText);
            }

            progressIndicatorPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh create may auto-start track 0; see needsRefresh.
        needsRefresh = (savedInstanceState == null);

        // When the manager is idle this screen starts the work itself; otherwise it waits for the
        // manager's broadcasts.
        if (!Audio190653_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio190653_track_types, R.array.Audio190653_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age is 0 while track info is shown or being fetched, otherwise one day.
                long maxAge = ((showingTrackInfo) || (trackInfoPending)) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String id = "Audio190653/playlist_664850_417767_190653";
                expander.playlistId = id;

                // A list that needs no expanding is built right here from the resource arrays and
                // shown at once, with no manager round trip.
                expander = expander.addTracks(this,
                    R.array.Audio190653_track_files, R.array.Audio190653_track_titles,
                    R.array.Audio190653_track_descriptions, R.array.Audio190653_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy its broadcast will deliver the list; a list it already
            // holds is shown now.
            Playlist held = Audio190653_PlaylistManager.getCurrentPlaylist();
            if (held != null && held.size() > 0) {
                playlist = held;
                refreshPlaylistView();
            }
            // On a fresh create the expandable flag is recomputed so the refresh action and later
            // saves follow the right path.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio190653_track_types, R.array.Audio190653_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the spinner for an expand still running.
            if (Audio190653_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colours are used until onToolbarSwatchReady supplies palette colours.
        applyToolbarTint(-1);
    }

    /**
     * Called when the activity is being destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels an info fetch so its callbacks find nothing pending; clearing audioService makes
        // later calls guarded by it do nothing.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The decision uses canWriteSettings rather than resultCode. With the grant and a pending
        // request, the flow continues to the storage permission; without it, the pending request
        // is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestAudioSetPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Called when the back key is pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a view is clicked.
     *
     * @param aView The clicked view.
     */
    @Override
    public void onClick(View aView) {
        if (aView != null) {
            int id = aView.getId();

            if (id == R.id.play) {
                // Hands this list to the service and plays its current index, or 0 with no
                // playlist; nothing happens before the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.draletro.dosendev.extra.TRACK_INDEX", index);
                    intent.putExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it skips back itself; otherwise only the local
                // current index moves and rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast naming the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                }
            }
        }
    }

    /**
     * Called when a context menu item is clicked.
     *
     * @param aItem The menu item.
     *
     * @return Should we return true and do nothing else?
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // The item id is the track index and the group the action, as set in
        // onCreateTrackContextMenu; an id of -1 or an unknown group goes to the superclass.
        boolean handled = false;
        int id = aItem.getItemId();

        if (id != -1) {
            int track;

            switch (aItem.getGroupId()) {
                // Setting a sound first needs the system write-settings grant, then the storage
                // permission; each step resumes the next through the pending fields.
                case 1: // ringtone
                    if (showRingtoneOption) {
                        track = id;
                        if (canWriteSettings()) {
                            requestAudioSetPermission(REQUEST_RINGTONE, track);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, track);
                        }
                    }
                    handled = true;
                    break;

                case 2: // notification sound
                    if (showNotificationOption) {
                        track = id;
                        if (canWriteSettings()) {
                            requestAudioSetPermission(REQUEST_NOTIFICATION_SOUND, track);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, track);
                        }
                    }
                    handled = true;
                    break;

                case 3: // alarm sound
                    if (showAlarmOption) {
                        track = id;
                        if (canWriteSettings()) {
                            requestAudioSetPermission(REQUEST_ALARM_SOUND, track);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, track);
                        }
                    }
                    handled = true;
                    break;

                // Share text comes from describeItem, or the app-name message when the item yields
                // nothing.
                case 4: // share
                    if (showShareOption) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);

                            if (item != null) {
                                String shareText = describeItem(item);
                                String shareBody = (shareText.length() > 0)
                                    ? shareText
                                    : getString(R.string.listening_to, com.draletro.dosendev.AppInfo.getAppName(this, appNameResId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            } else {
                                Toast toast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast =
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    handled = true;
                    break;

                // Stores the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog for INFO_PROGRESS_DIALOG.
                case 6: // Track Info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackInfoItem = item;
                            showDialog(INFO_PROGRESS_DIALOG);
                        }
                    }
                    handled = true;
                    break;

                // Download (group 11) and Cache (group 12) differ only in autoplay: true for
                // Download, false for Cache. When the cache service is unbound, the request goes
                // out as a start intent instead.
                case 11: // Download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);

                        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.draletro.dosendev.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.draletro.dosendev.extra.FROM_URI", item.uri);
                                intent.putExtra("com.draletro.dosendev.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12: // Cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);

                        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.draletro.dosendev.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.draletro.dosendev.extra.FROM_URI", item.uri);
                                intent.putExtra("com.draletro.dosendev.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13: // Cancel Download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(id);

                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Both play-now and play-next start the selected track immediately.
                case 14: // play now
                    playTrackAt(id);
                    handled = true;
                    break;

                case 15: // play next
                    playTrackAt(id);
                    handled = true;
                    break;

                // Pause and Stop act only when the chosen track is the service's current one from
                // this list; otherwise nothing is sent.
                case 16: // Pause or Resume
                    if (audioService != null) {
                        boolean isInService = (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(id));
                        if (isInService) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                                startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 17: // Stop
                    if (audioService != null) {
                        boolean isInService = (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(id));
                        if (isInService) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                                startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 18: // Reset
                    if (audioService != null) {
                        boolean changed = false;

                        if (playlist != null) {
                            // Reset moves the service to 0 only when it is playing this list and
                            // the track is its current one; otherwise only the saved cache progress is
                            // reset.
                            boolean isInService = (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(id));
                            if (isInService) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                changed = true;

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(id), 0);
                                }
                            } else {
                                if (audioCacheService != null) {
                                    changed = true;
                                    audioCacheService.setProgress(playlist.getUri(id), 0);
                                }
                            }
                        }

                        // Rows are redrawn only if a position was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Deletes the cached copy, through the bound service or, when unbound, a start
                // intent.
                case 19: // Actions/Delete
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);

                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item.uri);
                            } else {
                                Intent intent = new Intent("com.draletro.dosendev.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.draletro.dosendev.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(aItem);
        }

        return handled;
    }

    /**
     * Called to create a dialog to be shown.
     *
     * @param id The dialog ID to create.
     *
     * @return The dialog to show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog drops them, so the
        // progress dialog is removed after each fetch for a fresh one next time.
        Dialog result = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater li = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case INFO_PROGRESS_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface aDialog) {
                        // Cancelling stops a running fetch and clears the pending item; with no
                        // task, the dialog is simply dismissed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Called to prepare a dialog that is being shown.
     *
     * @param id The dialog ID.
     * @param dialog The dialog to prepare for being shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called on each showDialog; the TRACK_INFO_DIALOG branch fills the view, and the
        // INFO_PROGRESS_DIALOG branch starts the fetch.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the no-title text rather than a blank line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section (artist, album, year, stream info, description) shows its
                    // heading, divider and text only when its value is non-empty, and hides all
                    // three otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied after layout via post, and only
                            // when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == INFO_PROGRESS_DIALOG) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams query stream statistics from the network; files and assets read
                // their tags through a local task.
                boolean isLiveStream = item.type.isLiveStream();
                if (isLiveStream) {
                    // A URL that last failed is not queried again; empty stream info is shown at
                    // once.
                    if (hasNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        RemoteTrackInfoTask.DataListener listener = new RemoteTrackInfoTask.DataListener() {
                            @Override
                            public void onStreamInfo(StreamInfo aInfo) {
                                showTrackInfo(item, aInfo);
                            }

                            @Override
                            public void onError(
                                final String aUrl, final int aCode)
                            {
                                // On error the dialog is removed on the main thread and no info is
                                // shown; codes -1 and -3 also record the URL.
                                infoTask = null;
                                pendingTrackInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(INFO_PROGRESS_DIALOG);

                                            // Only a bad page (-1) or a bad URL (-3) is not queried
                                            // again; onStreamInfo then shows the empty info.
                                            if ((aCode == -1) || (aCode == -3)) {
                                                lastBadHtml = aUrl;
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(
                            final TrackInfo aInfo)
                        {
                            infoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A null info shows empty artist, album and year.
                                        showTrackInfo(item, (aInfo != null) ? aInfo : TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths get the playlist folder as prefix: folder "audio" and uri
                    // "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                filename = folder + "/" + filename;
                            }
                            AssetManager manager = getAssets();
                            AssetFileDescriptor descriptor = manager.openFd(filename);
                            task.execute(descriptor);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An unreadable asset shows only its title and description.
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other local tracks are read by uri on the file task.
                        FileInfoTask task = new FileInfoTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item the fetch cannot start, so the dialog is removed and a
                // toast explains.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog goes first so it does not stay behind the toast.
                            removeDialog(INFO_PROGRESS_DIALOG);
                            Toast.makeText(Audio190653.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Called to initialize the options menu.
     *
     * @param menu The menu to initialize.
     *
     * @return Whether the menu should be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action when room allows, with its icon; otherwise it is
        // removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a remembered spinner request is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressIndicatorPending) {
                showProgressIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Set the options menu.
     *
     * @param menu The menu to set.
     *
     * @return Whether the menu should be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                } else {
                    shuffleId = R.id.shuffle_mode_on;
                }

                item = submenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatId = R.id.repeat_mode_off;
                }

                item = submenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when a menu item is selected.
     *
     * @param aItem The menu item.
     *
     * @return Should we return true, doing nothing else?
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        // Starts as handled; branches that clear it also pass the item to the superclass.
        boolean handled = true;

        switch (aItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Prefers the service's now-playing text, with the uri for remote items; otherwise
            // describes the playlist's current item; otherwise falls back to the app-name message.
            case R.id.share:
                String shareBody = "";

                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareBody = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && (item.isRemote())) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += item.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareBody = describeItem(playlist.getCurrentItem());
                }

                shareBody = (shareBody.length() > 0)
                    ? shareBody
                    : getString(R.string.listening_to, com.draletro.dosendev.AppInfo.getAppName(this, appNameResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(shareIntent);
                break;

            // Saves the scroll position, then re-expands from resources with the spinner shown.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                break;

            // Shuffle entries set the mode without a toast, then also pass the item to the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat entries apply only with a playlist; without one they go to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(aItem);
        }

        return handled;
    }

    /**
     * Called when the activity is going into the background.
     */
    @Override
    protected void onPause() {
        // The scroll position is saved each time the screen leaves the front, so
        // refreshPlaylistView can restore it.
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Called with the result of a permission request.
     *
     * @param requestCode The request code.
     * @param permissions The requested permissions.
     * @param grantResults The grant results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant for one of the three sound codes sets that sound for the pending track; a denial
        // does nothing. The pending fields are cleared in every case.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called after {@link #onStop} when the activity is being re-displayed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists refresh here: re-expand if the manager last expanded, or reload a
        // copy up to a day old if it last saved.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio190653_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Called to restore the saved instance state.
     *
     * @param aBundle The saved instance state bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle aBundle) {
        super.onRestoreInstanceState(aBundle);
    }

    /**
     * Called when the activity starts interacting with the user.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the instance is retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the
     * state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle)
     * (the Bundle populated by this method will be passed to both).
     *
     * @param aBundle The saved instance state bundle to store values in.
     */
    @Override
    public void onSaveInstanceState(Bundle aBundle) {
        super.onSaveInstanceState(aBundle);

        // The pending item is written only when present, so onCreate's trackInfoPending reflects a
        // fetch in flight.
        if (pendingTrackInfoItem != null) {
            aBundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        aBundle.putString("LastBad7Html", lastBadHtml);

        aBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog, so a recreated dialog opens where the
        // user left it.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                aBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        aBundle.putString("TrackInfoTitle", trackInfoTitle);
        aBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        aBundle.putString("TrackInfoArtist", trackInfoArtist);
        aBundle.putString("TrackInfoYear", trackInfoYear);
        aBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        aBundle.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner, refresh-action, expandable and title state are restored in onCreate under the
        // same keys.
        aBundle.putBoolean("StartProgressWhenActionReady", progressIndicatorPending);
        aBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        aBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        aBundle.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on each start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // The audio service is bound once; the flags stop a second bind while one is pending or
        // connected.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;

            Intent intent = new Intent("com.draletro.dosendev.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start because onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only if not already present; onStop unregisters it and nulls
        // the field for the next start.
        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.draletro.dosendev.broadcast.STATE_CHANGED");
            filter.addAction("com.draletro.dosendev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.draletro.dosendev.broadcast.POSITION_CHANGED");
            filter.addAction("com.draletro.dosendev.broadcast.TRACK_CHANGED");
            filter.addAction("com.draletro.dosendev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.draletro.dosendev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.draletro.dosendev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.draletro.dosendev.Audio190653.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.draletro.dosendev.Audio190653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.draletro.dosendev.Audio190653.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.draletro.dosendev.Audio190653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.draletro.dosendev.Audio190653.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is not yet bound the bar is disabled here, until onServiceConnected
        // updates it.
        updateSeekBar();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved on leaving, unless the manager is already saving or
        // expanding.
        if ((playlistExpandable) && (!Audio190653_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // Stops the reconcile pass before the cache service it uses is unbound.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        // Unbinds the audio service whether connected or still binding, resetting both flags so
        // onStart binds again.
        if ((serviceBound) || (serviceBinding)) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the next start looks them up again and updateSeekBar refreshes the
        // title.
        trackTitleView = null;
        seekBar = null;

        hideProgressIndicator();
    }

}
