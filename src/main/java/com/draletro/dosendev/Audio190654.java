/*
 * Shows a list of audio tracks and lets the user play them through a bound AudioService, while a
 * bound AudioCacheService tracks which tracks are downloaded, queued or playing. The playlist
 * comes from one of two places. onCreate either builds it directly from resource arrays or asks
 * the Audio190654_PlaylistManager service to load or expand it. In the second case the result
 * returns as broadcasts to PlaylistManagerReceiver, which reads the manager's static current
 * playlist. onStart binds both services and registers the broadcast receivers, and onStop undoes
 * all of it, so service callbacks and broadcasts only reach the activity between those two calls.
 * Shuffle and repeat modes live in SharedPreferences and are copied onto both the local playlist
 * and the service's playlist. Context menu actions set a track as ringtone, notification or alarm
 * sound after permission steps, share it, show its metadata in dialogs filled by background tasks,
 * or manage its cached download.
 */
package com.draletro.dosendev;

import android.Manifest;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio190654 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean sInitialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen is reachable, passing the "material" argument.
     */
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();
    /**
     * Background colour taken from onToolbarSwatchReady and painted behind the music controls; it
     * keeps its default of 0 until a swatch arrives with a colour other than -1.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved in
     * instance state, and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;

    /**
     * Assigned in onServiceConnected and set back to null only in onDestroy, so between an unbind
     * and the next connect it can still point at the last service; code that must know the binding
     * is live checks serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects; cacheServiceBound turns false again on disconnect or in
     * onStop.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The reconciliation task started on each cache-service connect; onStop cancels it and drops
     * the reference.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Root of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState to fill the fields and capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields below are written by showTrackInfo or the TrackInfoCallback in
     * onPrepareDialog, read when TRACK_INFO_DIALOG is prepared, and carried across recreation
     * through instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched. The context menu sets it before showing
     * GET_TRACK_INFO_DIALOG, onPrepareDialog reads it to start the fetch, and it is saved as a
     * parcelable so a recreated activity can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of a live stream whose fetch reported error code -3 or -1. isNewTrackInfo returns false
     * for that URL, so the next request for the same stream shows the dialog without fetching
     * again.
     */
    volatile String lastTrackInfoHtml;

    /**
     * True when the resource track arrays need expanding by the playlist manager. It gates the
     * initial load, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean initialLaunch; // for auto-playing the first track
    private boolean retainingInstance;
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item exists only after onCreateOptionsMenu. When showRefreshProgress is called
     * earlier, startProgressPending records the request, and onCreateOptionsMenu applies it once
     * the item is found.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item; set in onCreate when the playlist is
     * expandable and carried through instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is on screen; the dialog's OK button and cancel listener
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * These three keys go into the activity's own getPreferences file, separate from
     * SETTINGS_NAME: the list scroll offset, the player state name and the current track index.
     */
    private static final String LISTINDEX_KEY = "listIndex";
    private static final String PLAYLIST_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Preferences file for the shuffle and repeat modes, stored as enum names so getShuffleMode
     * and getRepeatMode can rebuild them with valueOf.
     */
    private static final String SETTINGS_NAME = "com.draletro.dosendev.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Keys for the state that onSaveInstanceState writes and onCreate reads back; each pair must
     * use the same key on both sides.
     */
    private static final String INSTANCE_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String INSTANCE_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String INSTANCE_NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String INSTANCE_START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String INSTANCE_PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String INSTANCE_STATUS_TEXT_KEY = "StatusText";
    private static final String INSTANCE_LAST_HTML_KEY = "LastBad7Html";

    /**
     * The broadcast, extra and action names are built from this prefix; they must equal the
     * strings the audio, cache and playlist manager services send and expect, or receivers and
     * extras silently miss.
     */
    private static final String BROADCAST_PREFIX = "com.draletro.dosendev.";
    private static final String AUDIO_BROADCAST_PREFIX = BROADCAST_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = BROADCAST_PREFIX + "extra.";
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = BROADCAST_PREFIX + "Audio190654.PlaylistManager.broadcast.";
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = BROADCAST_PREFIX + "PlaylistManager.extra.";

    private static final String PLAYLIST_MANAGER_INTENT_PREFIX = BROADCAST_PREFIX + "Audio190654.PlaylistManager.action.";
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_INTENT_PREFIX + "LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_INTENT_PREFIX + "EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_INTENT_PREFIX + "SAVE";

    private static final String AUDIO_CACHE_ACTION_PREFIX = BROADCAST_PREFIX + "AudioCache.action.";

    /**
     * EXTERNAL_FOLDER and PLAYLIST_RES_FILE are joined with "/" to form the playlist id that both
     * playlist expanders use.
     */
    private static final String EXTERNAL_FOLDER = "Audio190654";

    private static final String PLAYLIST_RES_FILE = "playlist_664850_417767_190654";

    private Playlist playlist;
    /**
     * File the playlist manager loads from and saves to; CACHE_STORAGE_FILENAME is passed to
     * switchCache so this activity's cache entries are kept in their own file.
     */
    private static final String PLAYLIST_STORAGE_FILENAME = "Audio190654_playlist.json";
    private static final String CACHE_STORAGE_FILENAME = "Audio190654_cache.dat";

    private static final String SET_RINGTONE_PREFIX = BROADCAST_PREFIX + "SetRingtoneService.";
    /**
     * Broadcasts from SetRingtoneService that SetRingtoneReceiver is registered for in onStart.
     */
    private static final String RINGTONE_SET_BROADCAST = SET_RINGTONE_PREFIX + "RINGTONE_SET";
    private static final String RINGTONE_ERROR_BROADCAST = SET_RINGTONE_PREFIX + "ERROR";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000, the max age passed when loading the saved
     * playlist on a fresh start or after a restart.
     */
    private static final long A_DAY_IN_MILLISECS = 86400000L;

    /**
     * Ids passed to showDialog; onCreateDialog builds the matching dialog and onPrepareDialog
     * fills it.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // WRITE_EXTERNAL_STORAGE
    private static final int PERMISSION_RINGTONE = 1;
    /**
     * Together with PERMISSION_RINGTONE these values do three jobs: they are the permission
     * request codes, the context menu group ids for the sound actions, and the values stored in
     * pendingRequestType.
     */
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    private CacheLoader pendingCacheHandle;

    /**
     * The view fields below are looked up lazily on first use; onStop clears seekBar and
     * trackTitleView so they are looked up again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once through
     * AppInfo.
     */
    int appNameResId = -1;

    /**
     * A ringtone request waiting on a permission dialog, the write-settings screen or the
     * permission callback; -1 in either field means nothing is pending, and every path that
     * finishes or abandons the request resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so each new message replaces the text of the toast already shown
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Both colours keep these defaults until applyThemeColors replaces them from the toolbar theme
     * or the toolbar swatch.
     */
    private int defaultTextColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * serviceBindPending is set when bindService is called and stays set until onStop, so onStart
     * does not bind a second time while a connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Switches checked by the context menu and the options menu before offering or carrying out
     * the matching action; all start enabled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;

    /**
     * Flipped on each BlinkTimer tick so the elapsed time alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is this program's ServiceBinder, and its serviceReference yields the
            // AudioService instance that the activity then calls directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The seek bar is brought up to date before the playlists are reconciled, so it shows
            // the service's current track at once.
            updateSeekBar();
            // A service that is already paused on connect gets the blinking elapsed time, matching
            // what the PAUSED broadcast would have done.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist remotePlaylist = audioService.getPlaylist();
                if (remotePlaylist == null || remotePlaylist.size() == 0) {
                    // the service has no usable playlist, so hand it the local one
                    audioService.setPlaylist(playlist);
                    // A handed-over playlist starts from position 0 without auto resume, so
                    // connecting never restarts some old position.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When both sides hold the same playlist, the activity adopts the service's
                    // copy, which carries the current index and state, and points the adapter at
                    // it so the list shows them.
                    if (playlist.isSamePlaylist(remotePlaylist)) {
                        // same playlist - switch to the service's copy, which has the current track info
                        playlist = remotePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(remotePlaylist);
                        }
                    }
                }
                // The first track may be auto-played here when the service connects after the
                // playlist is ready. refreshPlaylistView handles the opposite order.
                if (initialLaunch) {
                    // && binds tighter than ||, so this reads "stopped, or paused on a different
                    // playlist". A paused service already on this playlist is left alone, while
                    // one paused on another playlist is taken over by track 0.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    initialLaunch = false;
                }
            }
            // Icons come from the stored preferences, not from the service, so they match what the
            // menus show.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the cache service is switched to this activity's cache file before the
            // refresh task starts, so the task checks entries from that file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache(CACHE_STORAGE_FILENAME);
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio190654.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheHandle = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view; callers that stop the blinker set the view back to
     * VISIBLE themselves, because it may have stopped in the hidden phase.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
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
     * Polls the service once a second and reposts itself only while the service reports playing,
     * so the loop ends by itself after a pause or stop. A position of -1 means none is known, and
     * the time then reads "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track. A title with any of album, artist or year gets them in
     * brackets in that order, comma separated. For example, title "Song", artist "Band" and year
     * text Y with no album give "Song (Band, Y)". A remote item then has a space and its uri
     * appended. Without a title the uri alone is used. A non-empty result is wrapped in the
     * listening_to string, and an empty one stays empty so callers can fall back to the app name.
     */
    private String formatTrackText(AudioItem item) {
        String trackText;
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                if (item.uri == null || item.uri.length() <= 0) {
                    trackText = "";
                } else {
                    trackText = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    String components = title + " (";
                    if (haveAlbum) {
                        components += album;
                        if (haveArtist) {
                            components += ", " + artist;
                        }
                        if (haveYear) {
                            components += ", " + year;
                        }
                    } else if (haveArtist) {
                        components += artist;
                        if (haveYear) {
                            components += ", " + year;
                        }
                    } else if (haveYear) {
                        components += year;
                    }
                    title = components + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackText = title;
            }
        } else {
            trackText = "";
        }
        String message = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : trackText;
        return message;
    }

    /**
     * Ringtone flow, second stage, after any write-settings check. The request is stored first.
     * Without storage permission, the user either sees a rationale dialog whose OK button asks for
     * the permission, or is asked at once. In both cases the request code is the PERMISSION_*
     * type, so onRequestPermissionsResult can tell which sound to set. With permission already
     * granted, the sound is set now.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Negative, any other button and cancel all drop the pending request, so a later
                // permission result cannot act on a stale track index.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio190654.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // pendingRequestType was just set to type, so this switch acts on the caller's type;
            // any other value sets nothing, but the pending fields are still cleared.
            switch (pendingRequestType) {
                case PERMISSION_RINGTONE:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing the allowed age as
     * MAX_AGE_MILLISECS. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to a fresh expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null,
                this, Audio190654_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_STORAGE_FILENAME);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream and opens the dialog. The fetch state is
     * cleared at once. The dialog work is posted to the handler, so callbacks from the fetch task
     * also end up on the UI thread. For an item titled "Radio" with song title "Tune", the title
     * becomes "Radio", two line separators, then "Tune".
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // Both null and the StreamInfo.empty() instance mean no stream data: only the
                    // item's own title is shown, and the trackInfoShoutcast section is left empty
                    // so onPrepareDialog hides it.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + lineSeparator +
                                    lineSeparator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // Five lines: online if streamStatus is non-zero, otherwise offline, then
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each formatted by its string resource.
                        String shoutcast = ((streamInfo.streamStatus != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners,
                                        streamInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    // Streams carry no artist, album or year here; they are blanked so values from
                    // an earlier track don't show, and the scroll offset is reset to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewTrackInfo(trackItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, then stores
     * it. Choosing SHUFFLE reorders the local list and redraws it. The service's copy is
     * reshuffled only when hasSameOrder says it differs from the local order, so the two keep one
     * order. SEQUENTIAL only sets the field, with no reordering in this method.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist remotePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (remotePlaylist != null) {
            remotePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !remotePlaylist.hasSameOrder(playlist)) {
                    remotePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
        if (editor != null) {
            editor.putString(PLAYLIST_MODE_KEY, mode.name());
            // commit writes synchronously, so getShuffleMode called right after reads the new
            // value.
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * With shuffle on, the icon takes the full text colour. Off or unknown resets the drawable and
     * uses the dimmer accent colour, so the state shows by tint alone.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then the local playlist, so whichever playlist ends up
     * playing repeats the same way; the mode is then stored and the toast shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
        if (editor != null) {
            String modeText = mode.name();
            editor.putString(REPEAT_MODE_KEY, modeText);
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
     * drawable and differ only in tint, text colour versus accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * False for a null uri and for the uri stored in lastTrackInfoHtml; onPrepareDialog uses it to
     * decide whether a live stream needs a new fetch.
     */
    private boolean isNewTrackInfo(String trackUri) {
        return trackUri != null && !trackUri.equals(lastTrackInfoHtml);
    }

    /**
     * True only with a connected cache service, a non-empty uri and a file at the path the cache
     * service gives for that uri.
     */
    private boolean cachedFileExists(String trackUri) {
        return audioCacheService != null && trackUri != null && trackUri.length() > 0
                && new File(audioCacheService.getPath(trackUri)).exists();
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playback is running and the service is playing this
     * activity's playlist; in every other case, including another playlist playing, the play
     * button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ringtone flow, first stage, for platforms where writing system settings needs a grant. The
     * request is stored, and OK opens the system write-settings screen for this package.
     * onActivityResult then resumes with the stored values, while refusing or cancelling clears
     * them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRequestType = ringtoneType;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.draletro.dosendev"));
                                startActivityForResult(i, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are dropped; a message is only sent to the toast when it has text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * -1 means no swatch colour: the text colour then comes from the toolbar theme attribute, when
     * it resolves, or keeps its current value. The accent is the theme's secondary text colour,
     * falling back to the text colour. Transport buttons, title and times use the text colour; the
     * shuffle and repeat indicators use the accent.
     */
    private void applyThemeColors(int backgroundColor) {
        if (backgroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            defaultTextColor = backgroundColor;
        }
        accentColor = defaultTextColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), defaultTextColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultTextColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(defaultTextColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(defaultTextColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream, and telephony is present for the ringtone type. The
     * first failed check shows a toast. When all pass, SetRingtoneService does the work with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setItemAsSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds need no telephony; only TYPE_RINGTONE is
                        // refused on a device without a phone radio.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(SET_RINGTONE_PREFIX + "AUDIO_ITEM", trackItem);
                            intent.putExtra(SET_RINGTONE_PREFIX + "AUDIO_FOLDER", playlist.folder);
                            intent.putExtra(SET_RINGTONE_PREFIX + "RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track. The local current index is set first. The item comes from the adapter, so
     * nothing plays before the list has an adapter. The playlist is handed to the service, and a
     * play action with TRACK_INDEX goes through startService, so the service runs apart from the
     * binding. If not yet bound, a bind is started and onServiceConnected later updates the seek
     * bar.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(index) : null;
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                trackIntent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
                startService(trackIntent);
                // the title view is looked up again on the next update
                trackTitleView = null;
                // Binding with the same play intent marks the bind as pending, so onStart will not
                // start a second one before the connection arrives.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(trackIntent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the manager's current playlist to an expander-built playlist with this id, the stored
     * modes and this class as owner. The manager then gets the resource array ids for files,
     * titles, descriptions and types, plus the storage file name and a request to save after
     * expanding. The spinner stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or
     * onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND, null,
                getApplicationContext(), Audio190654_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = EXTERNAL_FOLDER + "/" + PLAYLIST_RES_FILE;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        expander.ownerClassName = getClass().getName();
        Audio190654_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio190654_track_files);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio190654_track_titles);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio190654_track_descriptions);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio190654_track_types);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_STORAGE_FILENAME);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches instance
     * state and can be shown after recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types the callers use have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * The first call creates the adapter, and later calls give the existing adapter the new
     * playlist. The list then scrolls to the row saved by savePlaybackPosition. Last comes the
     * auto-play check also done in onServiceConnected. Whichever of the two runs with both
     * playlist and service present plays track 0 under the same rule and clears initialLaunch, so
     * only one of them acts.
     */
    private void refreshPlaylistView() {
        if (playlistRecycler != null) {
            if (playlistRecycler.getAdapter() == null) {
                playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio190654));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int offset = prefs.getInt(LISTINDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(offset);
                }
            }

            if (initialLaunch && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
                initialLaunch = false;
            }
        }
    }

    /**
     * Reads the stored name, defaulting to OFF. valueOf either returns a constant or throws
     * IllegalArgumentException for an unknown name, so the fallback to the playlist, then the
     * service, then OFF only runs when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for shuffle, with SEQUENTIAL as the default stored name and
     * the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, so
     * refreshPlaylistView can scroll back to it. With a playlist present it also stores the player
     * state name and the current track index.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int currentItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentItem == RecyclerView.NO_POSITION) {
                currentItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
            if (editor != null) {
                editor.putInt(LISTINDEX_KEY, currentItem);
                if (playlist != null) {
                    editor.putString(PLAYLIST_STATE_KEY, playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is known and holds the same playlist as the activity; most
     * controls and broadcasts act only in that case.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) apps could write system settings without a separate grant, so only newer
     * platforms need the Settings.System.canWrite check.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the spinner in place of the refresh item, or records the request in
     * startProgressPending when the menu has not been built yet.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears any pending request as well, so a later onCreateOptionsMenu will not show the spinner
     * again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Looks up the seek bar again on every call. It is enabled only while the service plays this
     * playlist. With a track loaded it sets maximum, progress and both times, starts the
     * once-a-second polling while playing, installs a seek listener and updates the play and pause
     * buttons. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when the view is not cached, which
                    // is after onStop or playTrackAt cleared it, so the title is set once per new
                    // layout or new track.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only drags by the user seek, and only while this playlist is the one
                        // playing; setProgress calls from the code also arrive here, with fromUser
                        // false.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormat.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // ignore
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // ignore
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Gives the service a newly loaded or expanded playlist and keeps its current track. isEqualTo
     * compares with the playlist field, which callers have just set to newPlaylist. If the
     * service's playlist differs and is not the same playlist, the method returns and the service
     * is left alone. Otherwise the track index carries over, and the player state is copied before
     * handing over. For example, if the service's index is -1 but its current item sits at row 5
     * of the new list, the new list's index becomes 5.
     */
    private void handOverPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist remotePlaylist = audioService.getPlaylist();
            if (remotePlaylist != null) {
                Playlist.prepareCompare();
                if (!remotePlaylist.isEqualTo(playlist)) {
                    if (!remotePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // if we had a track loaded, make sure to continue with the
                    // same one in the new playlist
                    int trackIndex = remotePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item at that index matches
                    // the service's current item. Otherwise the current item is searched for in
                    // the new list, first as an item and then by uri, and -1 means it was not
                    // found.
                    if (trackIndex == -1 || !AudioItem.areSame(remotePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's replies. Load and expand results replace the local playlist,
     * apply the stored modes, hand the playlist to the service and redraw. A failed load starts an
     * expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean underRemoteControl;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();
            if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED").equals(action)) {
                // Worked out before the local playlist is replaced. The service counts as
                // following this activity when it has no playlist, or when it holds the same
                // playlist as the old local one. In that case it is given the new playlist
                // outright after handOverPlaylist.
                underRemoteControl = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio190654_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    handOverPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only a freshly loaded playlist is saved back here; the expand request
                    // already asked the manager to save after expanding.
                    savePlaylist();
                    if (underRemoteControl) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // A service already paused on this playlist gets the blinking elapsed time, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist could be loaded, so the manager builds a new one from the
                // resource arrays.
                expandPlaylist();
            } else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED").equals(action)) {
                underRemoteControl = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio190654_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    handOverPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (underRemoteControl) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED").equals(action)) {
                // nothing to do once a playlist has been saved
            } else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR").equals(action)) {
                String statusName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus; only ERROR_EXPANDING changes the screen, by ending the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns service broadcasts into screen updates. Every broadcast is ignored unless the service
     * is playing this activity's playlist, so another screen's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ((AUDIO_BROADCAST_PREFIX + "STATE_CHANGED").equals(action)) {
                    String stateName = intent.getStringExtra(EXTRA_PREFIX + "STATE");
                    intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new now-playing text, switches to the pause button,
                        // stops the blinker with the time visible, and resets the bar and time to
                        // zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked unless it already reads the no_track
                            // string, so that message stays on screen.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing calls updateSeekBar, which reads the new duration and starts
                            // the once-a-second polling that Preparing had no duration for.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list, so rows that show the playing track
                    // pick up the new state.
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ((AUDIO_BROADCAST_PREFIX + "POSITION_CHANGED").equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(EXTRA_PREFIX + "SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ((AUDIO_BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                    // This local variable hides the field of the same name, which is why the field
                    // is reached through Audio190654.this below.
                    String statusText = intent.getStringExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While the service is stopped, any
                    // text is replaced by "" unless the title already reads no_track.
                    if (statusText == null || statusText.length() == 0) {
                        statusText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Audio190654.this.statusText != null &&
                                !Audio190654.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                    setTrackTitle(statusText);
                } else if ((AUDIO_BROADCAST_PREFIX + "TRACK_CHANGED").equals(action)) {
                    // nothing to do
                } else if ((AUDIO_BROADCAST_PREFIX + "ERROR").equals(action)) {
                    String error = intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache entries in line with the playlist and the service.
     * Downloaded flags are cleared for missing files or unavailable storage. Queued items start
     * downloading when auto download is on. Items that show PLAYING or STREAMING but are no longer
     * current are reset to STOPPED. The current item gets its state from the service. It reads the
     * activity's fields through activity, which must be set before execute, and returns whether
     * any entry changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio190654 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isStorageAvailable();
                boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // whether the local playlist is also the service playlist
                    boolean localIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist an empty item is used; isCurrentItem
                    // is then ignored below, because every use also needs localIsCurrent.
                    AudioItem currentItem = localIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.audioCacheService.contains(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                // a download is only kept while its file is still on disk
                                if (cacheItem.downloaded && !(cachingEnabled && activity.cachedFileExists(audioUri))) {
                                    activity.audioCacheService.setDownloaded(audioUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto download only starts queued items that are downloadable and
                                // not live streams; download is called with both flags false, the
                                // same as the context-menu download without autoplay.
                                if (autoDownloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!localIsCurrent || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs whether or not the uri was already in the cache, so the
                            // current item always gets a status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change when
                            // stopped.
                            if (localIsCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service connected there is no current track, so only the downloaded
                    // flags are checked against the files on disk.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (activity.audioCacheService.contains(audioUri)
                                    && activity.audioCacheService.getItem(audioUri).downloaded
                                    && !(cachingEnabled && activity.cachedFileExists(audioUri))) {
                                activity.audioCacheService.setDownloaded(audioUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when an entry changed and the task was not cancelled, which
            // onStop does before unbinding.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistRecycler != null) {
                RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET_BROADCAST.equals(action)) {
                RINGTONE_ERROR_BROADCAST.equals(action);
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static current playlist, then sends the SAVE
     * action with the file name; the manager reads that static, so the order of these two steps
     * matters.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_SAVE, null,
                this, Audio190654_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_STORAGE_FILENAME);
        Audio190654_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Builds a track's menu. Each item's id is the track position and its group id selects the
     * action, which onContextItemSelected switches on: 6 for track info, the PERMISSION_* values
     * for the three sound types, and 4 for share. The ringtone entry also needs telephony. An item
     * that cannot be read gets the generic header and no info entry, but still the sound and share
     * entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(PERMISSION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(PERMISSION_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(PERMISSION_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared reachability helper whether the parent activity can be reached, passing
        // this activity and "material".
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen. With the grant and a request still pending, the flow
     * resumes through setRingtoneWithPermission, which may still ask for storage permission;
     * otherwise the request is dropped. Other request codes go straight to super, which is called
     * in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSystemSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and sends the play action with the current
     * index (0 without a playlist), so it also takes over from another playlist. Pause and stop go
     * to the service as they are. Prev and next go to the service only when it plays this
     * playlist; otherwise they only move the local current index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast at each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position, and -1 goes straight to super. Groups 1 to 3 set sounds,
     * 4 shares, 6 shows info, 11 and 12 download with and without autoplay, 13 cancels a download,
     * 14 and 15 play, 16 and 17 pause or stop the current track, 18 rewinds, and 19 deletes the
     * cached copy. Unknown groups return super's result directly, skipping handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean handled;
        if (index != -1) {
            switch (item.getGroupId()) {
                case PERMISSION_RINGTONE:
                    if (ringtoneAllowed) {
                        // Sound groups first need the write-settings grant;
                        // setRingtoneWithPermission then handles storage permission and finally
                        // sets the sound.
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(PERMISSION_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
                        }
                    }
                    break;
                case PERMISSION_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(PERMISSION_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION, index);
                        }
                    }
                    break;
                case PERMISSION_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(PERMISSION_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM, index);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                String trackText = formatTrackText(item1);
                                // Empty track text falls back to the listening_to text with the
                                // app's name, so the share never sends an empty message.
                                if (trackText.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appNameResId);
                                    trackText = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            pendingTrackItem = item1;
                            // showDialog leads to onPrepareDialog, which starts the metadata fetch
                            // for pendingTrackItem; the field must be set first.
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (item1.isDownloadable()) {
                                if (!item1.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item1.uri, false, true);
                                    } else {
                                        // With no bound cache service the request goes to
                                        // AudioCacheService as a DOWNLOAD intent carrying the uri
                                        // and AUTOPLAY true; the service is not asked to play
                                        // here.
                                        Intent intent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra(EXTRA_PREFIX + "FROM_URI", item1.uri);
                                        intent.putExtra(EXTRA_PREFIX + "AUTOPLAY", true);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (item1.isDownloadable()) {
                                if (!item1.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item1.uri, false, false);
                                    } else {
                                        Intent intent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra(EXTRA_PREFIX + "FROM_URI", item1.uri);
                                        intent.putExtra(EXTRA_PREFIX + "AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(index);
                    break;
                case 15:
                    playTrackAt(index);
                    break;
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {
                        // Pause and stop act only on the current track of the playlist the service
                        // is playing; other rows are ignored.
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        // Rewind seeks the service to 0 when the row is the playing track, and
                        // also resets the stored progress when the cache service is bound; for any
                        // other row only the stored progress is reset, which needs the cache
                        // service. The list is redrawn only when something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item1.uri);
                            } else {
                                Intent intent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_PREFIX + "FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the screen, then picks where the playlist comes from. When the manager is busy, its
     * current playlist is reused and the spinner shown if it is expanding. Otherwise, expandable
     * resource arrays are loaded from the saved file, and plain ones are built directly and shown
     * at once. Volume keys, the content ad, the rotation and the colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio190654_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout already has, rather than giving the view
            // a new one.
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);

        playlistRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    INSTANCE_SHOWING_TRACK_INFO_KEY);
            lastTrackInfoHtml = savedInstanceState.getString(INSTANCE_LAST_HTML_KEY);
            pendingTrackItem = savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO_KEY);
            // Track info counts as being restored when a fetch was pending or the dialog was open;
            // either one lowers the max age for the load below.
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE_KEY);
            trackInfoAlbum =
                    savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM_KEY);
            trackInfoArtist =
                    savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST_KEY);
            trackInfoYear =
                    savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast =
                    savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription =
                    savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY =
                    savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_EXPANDABLE_KEY);
        } else {
            restoringTrackInfo = false;
        }

        // Auto-play of the first track is allowed only on a fresh start, never after recreation.
        initialLaunch = savedInstanceState == null;
        if (!Audio190654_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio190654_track_types,
                    R.array.Audio190654_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to a day old (86400000 ms); restoring
                // track info passes 0 instead.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ?
                        A_DAY_IN_MILLISECS : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = EXTERNAL_FOLDER + "/" + PLAYLIST_RES_FILE;
                // addTracks reads the four resource arrays right away, so this playlist is
                // complete without the manager.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio190654_track_files,
                        R.array.Audio190654_track_titles,
                        R.array.Audio190654_track_descriptions,
                        R.array.Audio190654_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();

                resourceExpander.ownerClassName = getClass().getName();
                Playlist directPlaylist = resourceExpander.build();

                playlist = directPlaylist;
                refreshPlaylistView();
            }
        } else {
            Playlist held = Audio190654_PlaylistManager.getCurrentPlaylist();
            if (held != null && held.size() > 0) {
                playlist = held;
                refreshPlaylistView();
            }
            // The expandable flag and refresh item are worked out only when there is no saved
            // state, because onCreate already read both from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio190654_track_types,
                        R.array.Audio190654_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio190654_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, contentAdLayout);

        // getRotation returns one of the Surface rotation constants.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView, so onPrepareDialog and
     * onSaveInstanceState can reach it; OK and cancel both clear showingTrackInfo. The progress
     * dialog's cancel listener stops a running fetch, clears the pending item and removes the
     * dialog; with no running fetch it does nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GET_TRACK_INFO_DIALOG:
                String title = getString(R.string.getting_track_info);

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(title);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * With share enabled, the share item is pinned to the action bar with its own icon. The
     * refresh item stays only when needRefreshAction is set, and a spinner request made before the
     * menu existed is applied now. The inflated menu is then passed to the base class's
     * three-argument handler.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (!shareInActionBar) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops the pending item and the service reference, so callbacks
     * arriving later find nothing to act on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                // Share text prefers the service's now-playing text when it has a track, plus the
                // uri for a remote item. Without a service track it uses formatTrackText on the
                // local current item. Still empty, it falls back to the app name.
                String trackText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playerTrackText = audioService.getNowPlayingText();
                    if (playerTrackText != null && playerTrackText.length() > 0 &&
                            !playerTrackText.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, playerTrackText);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += nowPlaying.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem sharedItem = playlist.getCurrentItem();
                        trackText = formatTrackText(sharedItem);
                    }
                }
                if (trackText.length() == 0) {
                    String appName = AppInfo.getAppName(Audio190654.this, appNameResId);
                    trackText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView can return to the
                // same row once the expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle items leave handled false, so super also sees them; the repeat items
            // count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll row, player state and current index even if the process is
        // killed while in the background.
        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * Fills the info dialog each time it is shown. The title falls back to track_has_no_title.
     * Artist, album, year, trackInfoShoutcast and description each have a heading, a divider and a
     * text view, all three hidden when the value is empty. The GET_TRACK_INFO branch starts the
     * fetch that later fills these fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading),
                        line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // restore the scroll position once laid out
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView finalScrollView = scrollView;
                            // Posting waits until the new text is laid out; a scroll before layout
                            // would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Picks the metadata source. Live streams use RemoteTrackInfoTask; a stream whose URI
            // equals lastTrackInfoHtml is shown without a new fetch. Asset tracks use
            // AssetInfoTask, and every other track uses FileInfoTask.
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewTrackInfo(trackItem.uri)) {
                        // Set again here so that onSaveInstanceState keeps the item while the
                        // fetch runs and a recreated activity starts it again.
                        pendingTrackItem = trackItem;
                        RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.DataListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                pendingTrackItem = null;
                                metadataTask = null;
                                showTrackInfo(trackItem, streamInfo);
                            }

                            // Only codes -3 and -1 keep the URL in lastTrackInfoHtml; all other
                            // codes are ignored.
                            @Override
                            public void onError(String url, int code) {
                                // These two codes keep the URL in lastTrackInfoHtml;
                                // isNewTrackInfo then turns that URL away, so the next request
                                // shows the dialog without fetching.
                                if (code == -3 || code == -1) {
                                    lastTrackInfoHtml = url;
                                }
                            }
                        });
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    } else {
                        // For a stream whose URL is in lastTrackInfoHtml, the dialog shows the
                        // item's title and description only.
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoCallback resultListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            pendingTrackItem = null;
                            metadataTask = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                            // The callback fills the file fields from the fetched TrackInfo,
                            // closes the progress dialog and opens the info dialog; stream lines
                            // do not apply to files and are left empty.
                            trackInfoTitle = trackItem.title;
                            // A null info shows the dialog with empty artist, album and year.
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(resultListener);
                        metadataTask = assetTask;
                        try {
                            String relativePath = trackItem.uri;
                            // Assets sit under the playlist folder when it is set: folder "f" and
                            // uri "a.mp3" give "f/a.mp3"; with no folder, or an empty one, the uri
                            // is used as it is.
                            String presetPodcastFolder = playlist != null ? playlist.folder : null;
                            if (presetPodcastFolder != null &&
                                    !"".equals(presetPodcastFolder)) {
                                relativePath = presetPodcastFolder + "/" + relativePath;
                            }
                            // AssetManager.openFd throws IOException when the asset cannot be
                            // opened as a file descriptor, which leads to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The dialog then shows the item's own title and description.
                                        showTrackInfo(trackItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any track that is neither a live stream nor an asset is read by its uri
                        // through FileInfoTask.
                        FileInfoTask fileTask = new FileInfoTask(resultListener);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no pending item, for example after a restore that had nothing to fetch, the
                // progress dialog is closed and a toast tells that no track info could be got.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                            Toast.makeText(Audio190654.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus that match the stored modes, each
     * time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the PERMISSION_* type passed when asking, and it selects the sound type;
     * the track comes from pendingTrackIndex. The pending values are cleared after every result,
     * granted or not, and also for codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return. A status of EXPANDED expands again,
        // and SAVED reloads the saved file with the one-day max age.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio190654_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(A_DAY_IN_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate reads the default 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(INSTANCE_GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        savedInstanceState.putString(INSTANCE_LAST_HTML_KEY, lastTrackInfoHtml);
        savedInstanceState.putBoolean(INSTANCE_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(INSTANCE_TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(INSTANCE_START_PROGRESS_KEY, startProgressPending);
        savedInstanceState.putBoolean(INSTANCE_NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(INSTANCE_PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(INSTANCE_STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindPending prevents a second bind while one is still waiting to connect. onStop
        // unbinds and clears it even when the connection never came.
        if (!serviceBound && !serviceBindPending) {
            // The START action intent carries PLAYER_TYPE 0; binding with BIND_AUTO_CREATE creates
            // the service if it is not running.
            serviceBindPending = true;
            Intent audioIntent = new Intent(BROADCAST_PREFIX + "audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; each connect switches its cache file and runs
        // a new CacheRefreshTask.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets the field back to null, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_BROADCAST_PREFIX + "STATE_CHANGED");
            filter.addAction(AUDIO_BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(AUDIO_BROADCAST_PREFIX + "POSITION_CHANGED");
            filter.addAction(AUDIO_BROADCAST_PREFIX + "TRACK_CHANGED");
            filter.addAction(AUDIO_BROADCAST_PREFIX + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_BROADCAST);
            filter.addAction(RINGTONE_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED");
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED");
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs at the end of onStart, so the controls already show the service's state when
        // audioService survives from an earlier bind.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist only when the manager is neither loading nor expanding. It then
     * cancels the cache task, unbinds both services, unregisters the receivers, drops the cached
     * views so the next start looks them up again, and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio190654_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // serviceBindPending also counts, since a bind that never connected still has to be
        // released before the next onStart binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A real swatch colour (not -1) paints the control strip; keyColor then sets the text and icon
     * tints, and -1 there falls back to the toolbar theme in applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int keyColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlContainer != null) {
                controlContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(keyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout for the activity's content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
