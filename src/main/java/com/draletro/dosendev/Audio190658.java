/*
 * Shows a playlist of audio tracks in a list with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives a playback service and a cache service through bindings, start
 * intents and broadcasts. onCreate builds the playlist straight from resource arrays, or, for an
 * expandable playlist, asks the playlist-manager service to load or expand it and waits for its
 * broadcast. onStart binds both services and registers the receivers, and onStop removes them
 * again. When the playback service connects, or a new playlist arrives, the activity and the
 * service are reconciled so both work on the same playlist and current track. Shuffle and repeat
 * modes live in a shared preferences file and are reapplied to every playlist that is built or
 * loaded. Setting a track as a ringtone, notification or alarm sound passes a write-settings check
 * and then a storage permission check, and carries the request code and track index across those
 * asynchronous steps in two fields.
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
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for the playlist adapter, which receives this instance in refreshAdapter.
 */
@SuppressWarnings("deprecation")
public class Audio190658 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Static seed for the four per-instance enable flags below; with true, every sound and share
     * entry appears in the track context menu.
     */
    private static boolean defaultEnabled = true;
    /**
     * True while the track info dialog (id 2) is up. The info callbacks set it and the dialog's OK
     * and cancel listeners clear it. It is kept across recreation, and onCreate then loads the
     * playlist with a zero maximum age instead of a day.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
     * the share fallbacks use it.
     */
    int appNameResId = -1;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and compared with the no_track
     * string so that later broadcasts don't blank a placeholder.
     */
    private String statusText;
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Vertical scroll of the track info dialog, read from its scroll view on save and reapplied
     * after onPrepareDialog fills the text.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what dialog 2 shows. They are filled by the info callbacks and
     * showTrackInfo and survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup runs while the progress dialog (id 3) is up. It is parcelled into the
     * bundle, so a recreated activity restarts the lookup in onPrepareDialog, and it is cleared
     * when a result, a cancel or an error arrives.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose lookup reported code -1 or -3; hasChangedHtml compares against
     * it so that stream gets empty info instead of a new fetch. Volatile, so a write from another
     * thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept while the permission
     * dialogs or the settings screen are pending, because the later callbacks only get a request
     * code back; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Whether the track list comes from the playlist manager (true) or straight from resource
     * arrays; it also decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only when the activity was created without saved state. The first time both a playlist
     * and the service are present (in the connection or in refreshAdapter), track 0 starts if the
     * service is stopped, or paused on another playlist, and the flag is cleared so this happens
     * once.
     */
    private boolean pendingRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null before the menu is built or when the refresh
     * action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress runs before the refresh item exists; onCreateOptionsMenu shows
     * the spinner later. Saved in the bundle.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it for expandable
     * playlists.
     */
    private boolean needsRefreshAction;
    private Playlist playlist;
    /**
     * Set on connection and cleared in onDestroy; nearly every handler checks it for null before
     * sending the service a command.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Root view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its text and scroll views.
     */
    private View trackInfoView;
    /**
     * Cached title view. playTrack and onStop reset it to null, which makes the next updateSeekBar
     * set the title again from the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * A single toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Starts false, so the first tick hides the label and each later tick flips it.
        private boolean blinkVisible = false;

        public void run() {
            if(Audio190658.this.currentTimeView != null) {
                if(this.blinkVisible) {
                    Audio190658.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio190658.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                this.blinkVisible = !this.blinkVisible;
            }

        }
    });
    /**
     * Created on the activity's thread, so the runnables that the info callbacks post run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation; it is only recorded here.
     */
    private int lastRotation = -1;
    /**
     * Placeholder tint until applyToolbarColors, which onCreate calls, replaces both colors from
     * the theme or the accent color.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;
    /**
     * serviceBound is true from connection until onStop. serviceBindRequested marks a bind in
     * progress, so onStart and playTrack don't bind twice. onStop unbinds if either flag is set
     * and clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Per-instance copies of defaultEnabled. They gate both the entries added in
     * onCreateTrackContextMenu and the handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    /**
     * Whether the share action stays in the options menu as an always-shown action; otherwise it
     * is removed.
     */
    private boolean showShareItemFlag = true;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so non-null means registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Bound cache service and its task. cacheService is nulled in onStop after unbinding, and the
     * refresh task is cancelled there first.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoader cacheListener;
    private Audio190658.CacheRefreshTask cacheRefreshTask;
    /**
     * Connection to the playback service, bound from onStart or playTrack; the callbacks run on
     * the main thread.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceReference holds an AudioService;
            // any other binder fails the cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Seek bar, time labels and buttons are brought up to date as soon as the service is
            // reachable.
            updateSeekBar();
            // A service that is already paused gets the blinking time label at once, because the
            // receiver starts the blink only on a Paused broadcast.
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists; nothing is reconciled until the activity has a
            // playlist of its own.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that is the same as the local
                // one, the activity adopts the service's object so its current index and order
                // match what plays. A different non-empty playlist in the service is left alone.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        // Start position 0 and auto-resume off are set whenever the activity
                        // adopts or hands over a playlist.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it gets the local playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // One-time autostart armed in onCreate on a fresh start.
                if(pendingRefresh) {
                    // && binds tighter than ||, so this reads "stopped, or paused on a different
                    // playlist". Example: paused on this same playlist, no restart; paused on
                    // another playlist, track 0 starts.
                    if(audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }

            // The icons follow the saved modes, not the service's modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it selects this screen's cache file and starts a
     * CacheRefreshTask that brings the cache entries in line with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache file is named after this activity, so its entries are kept apart from
            // those of other screens.
            cacheService.switchCache("Audio190658_cache.dat");
            cacheRefreshTask = new CacheRefreshTask();
            // The task reads the playlist and both services through this field, so the field must
            // be set before execute.
            cacheRefreshTask.activity = Audio190658.this;
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    // Updates the seek bar once a second while the track plays.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null && seekBar != null) {
                // Polls the service instead of waiting for broadcasts, which keeps the bar moving
                // between POSITION_CHANGED events.
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the label then reads 0:00.
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Reposts itself only while playing, so the loop ends on its own when playback
                // pauses or stops; updateSeekBar starts it again.
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(Audio190658.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", artist "Ann", no album and year
     * "1999" give "Song (Ann, 1999)"; a remote item then gets a space and its uri appended. An
     * item without a title falls back to its uri. The result is wrapped in the listening_to
     * string, but an empty result (null item, or no title and no uri) stays "" so callers can
     * substitute the app name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        final String nowPlayingText;
        {
            String trackTitle = "";
            String artist = "";
            String album = "";
            String year = "";
            if(audioItem != null) {
                trackTitle = audioItem.title;
                // Artist, album and year are used only when the title is non-empty.
                if(trackTitle != null && trackTitle.length() > 0) {
                    artist = audioItem.artist;
                    album = audioItem.album;
                    year = audioItem.year;
                    boolean haveArtist = (artist != null && artist.length() > 0);
                    boolean haveAlbum = (album != null && album.length() > 0);
                    boolean haveYear = (year != null && year.length() > 0);
                    // Only the fields present go inside the parentheses, joined by ", "; album
                    // "Live" and year "2001" alone give " (Live, 2001)".
                    if(haveArtist || haveAlbum || haveYear) {
                        trackTitle += " (";
                        if(haveArtist) {
                            trackTitle += artist;
                            if(haveAlbum) {
                                trackTitle += ", " + album;
                            }
                            if(haveYear) {
                                trackTitle += ", " + year;
                            }
                        } else if(haveAlbum) {
                            trackTitle += album;
                            if(haveYear) {
                                trackTitle += ", " + year;
                            }
                        } else if(haveYear) {
                            trackTitle += year;
                        }
                        trackTitle += ")";
                    }
                    // Remote items also carry their address, so the shared text points at the
                    // source.
                    if(audioItem.isRemote()) {
                        if(trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                } else {
                    // Without a title, the uri alone is used, and a null uri becomes "".
                    trackTitle = audioItem.uri;
                    if(trackTitle == null || trackTitle.length() <= 0) {
                        trackTitle = "";
                    }
                }
            }
            // Empty text is not wrapped, so callers can test length 0 and fall back to the app
            // name.
            nowPlayingText = trackTitle.length() > 0 ? this.getString(R.string.listening_to, new Object[]{trackTitle}) : trackTitle;
        }
        return nowPlayingText;
    }

    /**
     * Second step of setting a sound, reached once WRITE_SETTINGS is allowed: it checks the
     * storage write permission. If the permission is missing, either a rationale dialog or the
     * system request follows, and onRequestPermissionsResult finishes the job with the stored
     * index. If it is granted, the sound is set at once and the pending pair is cleared.
     */
    private void setSoundWithPermission(int permissionRequestCode, int trackIndex) {
        // Stored first because the rationale dialog, the system request and
        // onRequestPermissionsResult all continue from these fields.
        this.pendingRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field, not the parameter, because the listener runs
                                // later; the request code comes back in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio190658.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // The same listener serves OK and Cancel; cancelling by back or by touching
                // outside the dialog clears the pending pair through the cancel listener.
                showPermissionDialog(this.getString(R.string.file_save_permission_request), onClickListener, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is requested directly with the
                // sound's code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // Codes outside 1 to 3 set nothing but still clear the pending pair.
            switch (permissionRequestCode) {
                case 1:
                    this.setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio190658_activity_title);
        // The control bar comes from a stub replaced by the music_controls layout; NO_ID leaves
        // the inflated root with the id from its own layout, and if nothing is inflated the stub
        // is hidden.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if(viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached, and every control routes its clicks
        // to onClick.
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat are wired only when the layout has them.
        ImageButton ic;
        if((ic = (ImageButton) this.findViewById(R.id.prev)) != null) {
            ic.setOnClickListener(this);
        }

        if((ic = (ImageButton) this.findViewById(R.id.next)) != null) {
            ic.setOnClickListener(this);
        }

        if((ic = (ImageButton) this.findViewById(R.id.indicator_shuffle)) != null) {
            ic.setOnClickListener(this);
        }

        if((ic = (ImageButton) this.findViewById(R.id.indicator_repeat)) != null) {
            ic.setOnClickListener(this);
        }

        // The layout must contain the recycler view: it is used here, in playTrack and in the
        // receivers without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending = false;
        // Resolved only once per instance, even across recreation within the same object.
        if(this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restores the dialog, track info and menu state that onSaveInstanceState writes under the
        // same keys; a restored status text is shown at once.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a lookup was running; it makes the playlist load below
            // use a zero maximum age, as an open info dialog does.
            trackInfoPending = this.pendingTrackItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A fresh start (no bundle) arms the one-time autostart of track 0.
        this.pendingRefresh = savedInstanceState == null;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON, with the
        // result coming by broadcast; otherwise the playlist is built here synchronously and shown
        // at once.
        if(!Audio190658_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio190658_track_types, R.array.Audio190658_track_files);
            if(this.playlistExpandable) {
                this.needsRefreshAction = true;
                // The day is the maximum age sent with the load request; 0 is sent instead while
                // track info is shown or pending.
                this.loadPlaylist(this.showingTrackInfo || trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Built from the four resource arrays with a fixed playlist id, automatic
                // expansion and the saved shuffle and repeat modes; the owner class name records
                // this activity.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio190658/playlist_664850_417767_190658";
                playlistExpander = playlistExpander.addTracks(this, R.array.Audio190658_track_files, R.array.Audio190658_track_titles, R.array.Audio190658_track_descriptions, R.array.Audio190658_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.loadShuffleMode();
                playlistExpander.repeatMode = this.loadRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshAdapter();
            }
        } else {
            // An empty or missing held playlist leaves the list without an adapter until the
            // broadcast arrives.
            Playlist held = Audio190658_PlaylistManager.getLoadedPlaylist();
            if(held != null && held.size() > 0) {
                this.playlist = held;
                this.refreshAdapter();
            }
            // On a fresh start the refresh action is decided here, since no saved flag exists.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio190658_track_types, R.array.Audio190658_track_files);
                this.needsRefreshAction = this.playlistExpandable;
            }
            // A running expansion shows the spinner, deferred until the menu exists if needed.
            if(Audio190658_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display may be missing, in which case lastRotation stays -1.
        WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 means no accent color yet, so the colors come from the toolbar theme;
        // onToolbarSwatchReady applies them again with the real accent.
        this.applyToolbarColors(-1);
    }

    /**
     * Cancels a running info lookup and drops references; the service bindings are released in
     * onStop, not here.
     */
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling with true allows the lookup thread to be interrupted; the task is nulled so
        // the dialog's cancel listener won't touch it again.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Options menu handling. Stop sends the service its stop action as a start intent. Refresh
     * saves the list position and re-expands. Share picks, in order, the service's now-playing
     * text plus a remote uri, then the local current item, then the app name. The shuffle entries
     * return whatever the base class returns, the repeat entries count as handled only with a
     * playlist, and "go to current track" only shows a toast.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                String subject = "";
                String text;
                // Service text is used only when the service has a track, and the no_track
                // placeholder is never shared as a title.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    text = this.audioService.getNowPlayingText();
                    if(text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                        subject = this.getString(R.string.listening_to, new Object[]{text});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(subject.length() > 0) {
                            subject = subject + " ";
                        }

                        subject = subject + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    subject = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // Last fallback, so the shared text is never empty.
                if(subject.length() == 0) {
                    subject = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                }

                // A plain text ACTION_SEND intent lets the system offer any app that accepts text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                this.startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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

    /**
     * The menu item id carries the track index and the group id the action, as set by
     * onCreateTrackContextMenu, which adds groups 1 to 4 and 6. Groups: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info, 11 and 12 download with and without autoplay,
     * 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 restart from zero, 19 delete the
     * cached file.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int index = menuItem.getItemId();
        if(index != -1) {
            // Any known group makes the item handled, even when its branch did nothing; only
            // unknown groups fall through to the base class. At the end this flag replaces the
            // handled value computed in groups 16 to 18.
            boolean syncAndFinish = true;
            Intent intent;
            switch (menuItem.getGroupId()) {
                case 1:
                    if(ringtoneEnabled) {
                        // Setting a sound takes two steps: WRITE_SETTINGS first (system screen,
                        // result code 50), then the storage permission in setSoundWithPermission.
                        if(canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    if(shareEnabled) {
                        if(this.playlist != null) {
                            // An out-of-range index or an empty slot shows an error toast instead
                            // of sharing.
                            AudioItem audioItem = this.playlist.getItem(index);
                            if(audioItem != null) {
                                String text = this.buildNowPlayingText(audioItem);
                                if(text.length() == 0) {
                                    text = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingTrackItem = audioItem;
                            // Showing dialog 3 triggers onPrepareDialog, which starts the lookup
                            // for pendingTrackItem.
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        // Live streams and items not marked downloadable are never downloaded.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A bound cache service takes the request directly; otherwise the
                            // download starts with an intent carrying the uri and the autoplay
                            // flag, which needs no binding.
                            if(this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                            } else {
                                // The application context is used so the started service is not
                                // tied to this activity instance.
                                intent = new Intent("com.draletro.dosendev.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.draletro.dosendev.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.draletro.dosendev.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.draletro.dosendev.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.draletro.dosendev.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.draletro.dosendev.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; without it nothing happens.
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(index);
                    break;
                case 15:
                    this.playTrack(index);
                    break;
                case 16:
                    if(this.audioService != null && this.playlist != null) {
                        Playlist audioServicePlaylist = this.audioService.getPlaylist();
                        // Pause and stop apply only when the service is on this same playlist and
                        // the chosen row is its current track.
                        if(this.playlist.isSamePlaylist(audioServicePlaylist) && this.playlist.isCurrentIndex(index)) {
                            // Start position 0 and auto-resume off are set before the command, as
                            // in the other playback paths.
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            handled = true;
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        Playlist audioServicePlaylist = this.audioService.getPlaylist();
                        if(this.playlist.isSamePlaylist(audioServicePlaylist) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            handled = true;
                        }
                    }
                    break;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        Playlist audioServicePlaylist = this.audioService.getPlaylist();
                        // Restart: the current track seeks to 0 in the service. Any other track
                        // only has its saved cache progress reset to 0, which needs the cache
                        // service.
                        handled = this.playlist.isSamePlaylist(audioServicePlaylist) && this.playlist.isCurrentIndex(index);
                        if(handled) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                // The cache progress of the current track is reset too, so its row
                                // and a later resume agree with the seek.
                                this.cacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                        } else if(this.cacheService != null) {
                            String url = this.playlist.getUri(index);
                            this.cacheService.setProgress(url, 0);
                            handled = true;
                        }

                        if(handled) {
                            // Rows are redrawn so the reset progress shows.
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteCached(audioItem.uri);
                            } else {
                                intent = new Intent("com.draletro.dosendev.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.draletro.dosendev.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    syncAndFinish = false;
            }

            handled = syncAndFinish;
        }

        return handled || super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the options menu. The share action is forced into the bar with its icon, or removed.
     * The refresh action is kept, together with any deferred spinner, only when needsRefreshAction
     * is set.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the flag off, the share action is removed from the menu completely.
        if(this.showShareItemFlag) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needsRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now through
            // showRefreshProgress.
            if(this.progressPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if(item != null && (subMenu = item.getSubMenu()) != null) {
            // Any saved mode other than SEQUENTIAL checks the "on" entry.
            MenuItem selectedItem = subMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(selectedItem != null) {
                selectedItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null && (subMenu = item.getSubMenu()) != null) {
            Playlist.RepeatMode mode = this.loadRepeatMode();
            int selectedItemId;
            // Unknown repeat values check "off", matching how updateRepeatIcon treats them.
            switch (mode) {
                case OFF:
                    selectedItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    selectedItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedItemId = R.id.repeat_mode_all;
                    break;
                default:
                    selectedItemId = R.id.repeat_mode_off;
            }

            MenuItem selectedItem = subMenu.findItem(selectedItemId);
            if(selectedItem != null) {
                selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Control bar clicks. Play hands the local playlist to the service and starts its current
     * index, or 0 without a playlist. Previous and next go through the service only when it holds
     * this playlist; otherwise the local current index moves and the rows redraw. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // The service always receives the local playlist before play, even if it held
                    // another one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.draletro.dosendev.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // With the service on this playlist, it moves the track itself and its broadcasts
                // update the screen.
                if(this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    // Without service playback, only the local highlight moves; nothing starts
                    // playing.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    // MANUAL tells the playlist that the user asked for the next track.
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist's field, so the two stay
                // consistent with the preferences.
                if(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.loadRepeatMode();
                // Each press advances to the next repeat mode and shows a toast naming it.
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }

    }

    /**
     * Negative indices are ignored.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if(trackIndex >= 0) {
            this.playTrack(trackIndex);
        }

    }

    /**
     * Builds a row's context menu, encoding the track index as each item's id and the action as
     * its group id; invalid indices get no items.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            int groupId;
            if(audioItem != null) {
                // The info entry appears only when the row has an item; otherwise a generic title
                // is used.
                contextMenu.setHeaderTitle(audioItem.title);
                groupId = 6;
                contextMenu.add(groupId, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            groupId = 1;
            // The ringtone entry also requires telephony.
            if(this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(groupId, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            groupId = 2;
            if(this.notificationEnabled) {
                contextMenu.add(groupId, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            groupId = 3;
            if(this.alarmEnabled) {
                contextMenu.add(groupId, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            groupId = 4;
            if(this.shareEnabled) {
                contextMenu.add(groupId, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Final step of setting a sound, after both permissions. It requires mounted external storage,
     * a playlist and a valid index. Live streams are refused for any type, and ringtones are
     * refused without telephony, each with a toast naming the sound type. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setSoundFromTrack(int trackIndex, int soundType) {
        String storageStatus = Environment.getExternalStorageState();
        // The storage state must be exactly MEDIA_MOUNTED; read-only or missing storage gets the
        // no-storage toast.
        if(Environment.MEDIA_MOUNTED.equals(storageStatus)) {
            if(this.playlist == null) {
                Toast.makeText(this, this.getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem audioItem = null;
            if(this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            }

            if(audioItem != null) {
                // Live streams can't be stored as a sound.
                if(audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                } else if(!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                } else {
                    // The work is handed off to a service; its result broadcasts go to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.draletro.dosendev.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.draletro.dosendev.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.draletro.dosendev.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, this.getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Makes trackIndex current and asks the service to play it. The item is looked up through the
     * adapter, so nothing plays before refreshAdapter has run or when the index has no item.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            // The local current index changes even when nothing ends up playing.
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if(adapter != null) {
            // The adapter's item only gates playback; the service resolves the track from the
            // index it receives.
            audioItem = adapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }

        // Without a service reference the click only moves the local current index.
        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.draletro.dosendev.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Resetting the title view makes the next updateSeekBar show the new track's title.
            this.trackTitleView = null;
            // When no binding exists, one is requested with the same play intent.
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * Looks the label up once and caches it; does nothing when the layout has no such view.
     */
    private void setCurrentTime(String timeString) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }

    }

    /**
     * Same lazy lookup as setCurrentTime, for the total time label.
     */
    private void setTotalTime(String timeString) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the layout has no title view, so it is still saved in the
     * bundle.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            // The toast is created once with empty text, and later messages replace the text and
            // show it again.
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                toast.setText(message);
                toast.show();
            }

        }
    }

    /**
     * Creates the adapter on the first call, passing this activity for its first three arguments,
     * or hands the existing adapter the current playlist. The scroll position comes from
     * "listIndex", which savePlaylistState writes.
     */
    private void refreshAdapter() {
        if(this.recyclerView != null) {
            PlaylistAdapter pa;
            // Only a missing adapter leads to a new one, so later calls keep the same adapter and
            // just swap its playlist.
            if(this.recyclerView.getAdapter() == null) {
                pa = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio190658);
                this.recyclerView.setAdapter(pa);
            } else {
                pa = (PlaylistAdapter) this.recyclerView.getAdapter();
                if(pa != null) {
                    pa.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                // Defaults to row 0 when no position was saved.
                int positionToScrollTo = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(positionToScrollTo);
                }
            }

            // Mirrors the check in the service connection, so whichever of the playlist and the
            // service arrives last triggers the one-time autostart.
            if(this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean servicePlaylistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !servicePlaylistMatches) {
                    this.playTrack(0);
                }

                this.pendingRefresh = false;
            }

        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffling for SHUFFLE,
     * then updates the icon, stores "PLAYLIST_MODE" with a synchronous commit and shows the
     * optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            // Only switching to SHUFFLE reorders; going back to SEQUENTIAL just changes the mode
            // field here.
            if(newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist playlist = null;
        if(this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }

        if(playlist != null) {
            playlist.shuffleMode = newMode;
            // The service copy is reshuffled only when there is no local playlist or its order
            // differs from the local one.
            if(newMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }

        this.updateShuffleIcon(newMode);
        // This shared file is separate from the activity's own getPreferences file, which holds
        // the list position.
        SharedPreferences prefs = this.getSharedPreferences("com.draletro.dosendev.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                // The enum name is stored, and loadShuffleMode parses it back with valueOf.
                edit.putString("PLAYLIST_MODE", newMode.name());
                edit.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * SHUFFLE only retints whatever drawable the button shows; the other modes set the shuffle
     * drawable with the dim tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException for
     * a stored name that isn't a ShuffleMode and never returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode sm = null;
        SharedPreferences prefs = this.getSharedPreferences("com.draletro.dosendev.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            String defaultModeName = Playlist.ShuffleMode.SEQUENTIAL.name();
            sm = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultModeName));
        }

        // So this fallback chain (playlist, then service, then SEQUENTIAL) runs only when no
        // preferences object comes back.
        if(sm == null) {
            if(this.playlist != null) {
                sm = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                sm = this.audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return sm;
    }

    /**
     * Applies the repeat mode through the service's setter and on the local playlist, updates the
     * icon, stores "REPEAT_MODE" and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.draletro.dosendev.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * ONE_TRACK uses the single-repeat drawable. ONE_TRACK and ALL_TRACKS get the highlight tint,
     * OFF and unknown values the dim one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Swapping drawables is needed because returning to OFF or ALL_TRACKS must
                    // undo the single-repeat icon.
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Same scheme as loadShuffleMode, with key "REPEAT_MODE" and default OFF; an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode rm = null;
        SharedPreferences prefs = this.getSharedPreferences("com.draletro.dosendev.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            String defaultModeName = Playlist.RepeatMode.OFF.name();
            rm = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultModeName));
        }

        if(rm == null) {
            if(this.playlist != null) {
                rm = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                rm = this.audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }

        return rm;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR, in
     * PlaylistManagerReceiver, which hides the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.draletro.dosendev.Audio190658.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio190658_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio190658/playlist_664850_417767_190658";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.loadShuffleMode();
        playlistExpander.repeatMode = this.loadRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        // A playlist with the fixed id and the saved modes, but with no tracks added, is put into
        // the manager as its loaded playlist first.
        Audio190658_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        // Unlike onCreate, the track arrays travel as resource ids in the intent instead of being
        // added here.
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190658_track_files);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190658_track_titles);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190658_track_descriptions);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190658_track_types);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", "Audio190658_playlist.json");
        // The manager also writes the JSON file after expanding, so a later load can use it.
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Asks the manager to write the current playlist to the JSON file; completion comes back as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.draletro.dosendev.Audio190658.PlaylistManager.action.SAVE", null, this, Audio190658_PlaylistManager.class);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", "Audio190658_playlist.json");
        // The playlist is handed over through the manager's static setter rather than the intent,
        // so this must run before the intent is sent.
        Audio190658_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to read the saved JSON with the given maximum age. It answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.draletro.dosendev.Audio190658.PlaylistManager.action.LOAD", null, this, Audio190658_PlaylistManager.class);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", "Audio190658_playlist.json");
        // onCreate passes 0 while track info is involved and a day otherwise; onRestart passes a
        // day.
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The list position, player state and current index are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys that onCreate reads back. The pending item is stored only when a lookup
     * runs.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View sv;
        // The scroll offset is captured only while the dialog shows; otherwise "TrackInfoScrollY"
        // is not written and onCreate reads the default 0.
        if(this.showingTrackInfo && this.trackInfoView != null && (sv = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
            this.trackInfoScrollY = sv.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onUserLeaveHint() {
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Coming back from a stop, an expandable playlist is re-expanded if the manager's last status
     * is EXPANDED, or reloaded with a one-day maximum age if it is SAVED; other statuses do
     * nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            // The content ad is refreshed only on this expandable path.
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio190658_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    /**
     * Binds the playback service unless it is bound or a bind is pending; the bind intent carries
     * a START action and player type 0. Then it binds the cache service, registers the three
     * receivers and updates the seek bar.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.draletro.dosendev.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, which pairs with the unconditional unbind in
        // onStop.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);

        IntentFilter filter;
        // Receivers are created only when null, so a repeated onStart without onStop doesn't
        // register twice.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.draletro.dosendev.broadcast.STATE_CHANGED");
            filter.addAction("com.draletro.dosendev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.draletro.dosendev.broadcast.POSITION_CHANGED");
            filter.addAction("com.draletro.dosendev.broadcast.TRACK_CHANGED");
            filter.addAction("com.draletro.dosendev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.draletro.dosendev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.draletro.dosendev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.draletro.dosendev.Audio190658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.draletro.dosendev.Audio190658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.draletro.dosendev.Audio190658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.draletro.dosendev.Audio190658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.draletro.dosendev.Audio190658.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Undoes onStart in reverse: saves the playlist, cancels the cache task, unbinds both
     * services, unregisters the receivers and drops cached views.
     */
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding.
        if(this.playlistExpandable && !Audio190658_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The cache task is cancelled before the cache service goes away, since its loops read
        // cacheService on a worker thread.
        if(this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        // Unbinding the cache service is unconditional, relying on the bind that onStart made.
        this.unbindService(this.cacheConnection);
        this.cacheService = null;

        // The player connection is unbound if it was bound or a bind was requested, and both flags
        // are reset so the next onStart binds again.
        if(this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // View references are dropped so the next updateSeekBar and title update look them up
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also cancels a deferred spinner.
        this.hideRefreshProgress();
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reachability of the parent screen is decided by the shared static helper with the string
     * "material".
     */
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * Class names of the possible parent activities come from a string array resource.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the audio_main layout, which must hold the recycler, stub and control views that
     * onCreate looks up.
     */
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Called with the toolbar color once it is available; -1 leaves the control bar background
     * unchanged. The accent then recolors the controls.
     */
    protected void onToolbarSwatchReady(int desiredColor, int accentColor) {
        if(desiredColor != -1) {
            this.toolbarColor = desiredColor;
            // The control bar is looked up as a LinearLayout, so the inflated controls root must
            // be one.
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(accentColor);
    }

    /**
     * highlightColor comes from the accent, or with -1 from the toolbar theme's text color, and
     * stays unchanged if that attribute resolves to 0. dimColor is the theme's secondary text
     * color with highlightColor as its fallback.
     */
    private void applyToolbarColors(int defaultAccentColor) {
        if(defaultAccentColor == -1) {
            int controlsTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(controlsTheme != 0) {
                this.highlightColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, controlsTheme));
            }
        } else {
            this.highlightColor = defaultAccentColor;
        }

        // dimColor starts as highlightColor, so without a toolbar theme both tints are equal.
        this.dimColor = this.highlightColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.highlightColor);
        }

        // Play, pause, previous, next and the title and time labels get the highlight; shuffle and
        // repeat start dim, and their update methods later retint them for the active mode.
        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(this.highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(this.highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.highlightColor);
        }

        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(this.highlightColor);
        }

        ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(this.highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(this.highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            repeatIcon.setColorFilter(this.dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(this.highlightColor);
        }

    }

    /**
     * Below API 23 (M) there is no runtime WRITE_SETTINGS check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Only a reported phone type of NONE counts as no telephony; a missing TelephonyManager counts
     * as having it.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * Shows a dialog explaining WRITE_SETTINGS; OK opens the system screen, and onActivityResult
     * continues with the stored code and index. Cancel, back or touching outside clears them.
     */
    private void requestWriteSettings(int permissionRequestCode, int trackIndex) {
        pendingRequestCode = permissionRequestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings screen for this package with request code 50,
                        // which onActivityResult checks.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.draletro.dosendev"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), onClickListener, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * dismissal without a button.
     */
    private void showPermissionDialog(String messageText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Dialog 2 shows track info from an inflated view kept in trackInfoView, and closing it clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
     */
    protected Dialog onCreateDialog(int dialogID) {
        Dialog dialog = null;
        switch (dialogID) {
            case 2:
                // The view is kept in a field so onPrepareDialog can fill it each time the dialog
                // is shown again.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, but only when a task is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogID);
        }

        return dialog;
    }

    /**
     * For dialog 2, fills the fields from the trackInfo strings, hiding each section's heading,
     * rule and text when its value is empty. For dialog 3, starts the lookup for pendingTrackItem.
     */
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);
        if(dialogID == 2) {
            // Text is set only while showingTrackInfo is true; otherwise the dialog keeps its
            // earlier content.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if(tv != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        tv.setText(this.trackInfoTitle);
                    } else {
                        tv.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                // Each optional section follows the same pattern: an empty or null value hides
                // heading, rule and text, and a value shows all three.
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null) {
                            // Posted so the saved scroll is applied after the new text is laid
                            // out.
                            scroll.post(new Runnable() {
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if(dialogID == 3) {
            // Copied to a final local so the callbacks below keep the item even after the field is
            // cleared.
            final AudioItem pendingItem = this.pendingTrackItem;
            if(pendingItem != null) {
                // Live streams use the remote lookup unless their uri equals lastBadHtml, in which
                // case empty stream info is shown directly.
                if(pendingItem.type.isLiveStream()) {
                    if(this.hasChangedHtml(pendingItem.uri)) {
                        this.pendingTrackItem = pendingItem;
                        RemoteTrackInfoTask.DataListener callback = new RemoteTrackInfoTask.DataListener() {
                            public final void onStreamInfo(StreamInfo result) {
                                showTrackInfo(pendingItem, result);
                            }

                            public final void onError(String url, int code) {
                                // A bad status page (-1) or URL (-3) is remembered and not asked for again.
                                if(code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        // The task is stored so the progress dialog's cancel listener and
                        // onDestroy can cancel it.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    } else {
                        this.showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = pendingItem;
                    // For files and assets, the callback closes dialog 3, takes title and
                    // description from the item and artist, album and year from the result (empty
                    // when the result is null), and shows dialog 2.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        public final void onTrackInfo(TrackInfo result) {
                            removeDialog(3);
                            pendingTrackItem = null;
                            trackInfoTitle = pendingItem.title;
                            trackInfoArtist = result != null ? result.artist : "";
                            trackInfoAlbum = result != null ? result.album : "";
                            trackInfoYear = result != null ? result.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = pendingItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(2);
                        }
                    };
                    Object task;
                    // The asset path gets the playlist folder as a prefix when one is set; folder
                    // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                    if(pendingItem.isAsset()) {
                        task = new AssetInfoTask(callback);
                        this.trackInfoTask = (TrackInfoTask) task;

                        try {
                            String name = pendingItem.uri;
                            String playlistFolderName = this.playlist != null ? this.playlist.folder : null;
                            if(playlistFolderName != null && !"".equals(playlistFolderName)) {
                                name = playlistFolderName + "/" + name;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(name);
                            ((AssetInfoTask) task).execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset can't be opened, the task state is cleared and empty
                            // info is shown from the handler.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public final void run() {
                                        showTrackInfo(pendingItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything that is not an asset is looked up by its uri as a file.
                        task = new FileInfoTask(callback);
                        this.trackInfoTask = (TrackInfoTask) task;
                        ((FileInfoTask) task).execute(new String[]{pendingItem.uri});
                    }
                }
            } else if(this.handler != null) {
                // No pending item: dialog 3 is removed and a toast shown, posted so it runs after
                // the current showDialog has finished.
                this.handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio190658.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * Stores in the activity's own preferences the first fully visible row as "listIndex", plus
     * the playlist's player state and current index.
     */
    private void savePlaylistState() {
        if(this.layoutManager != null) {
            // -1 (no fully visible row, as with an empty list) is saved as 0.
            int positionToScrollTo = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(positionToScrollTo == -1) {
                positionToScrollTo = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null) {
                    edit.putInt("listIndex", positionToScrollTo);
                    if(this.playlist != null) {
                        // Player state and current track are saved only when a playlist exists.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }

        }
    }

    /**
     * Ends a stream lookup: the task fields are cleared at once and the dialog switch is posted to
     * the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // Stream info is used unless it is null or the shared empty instance, compared
                    // by reference.
                    if(info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            // Item "Radio" with song "Tune" gives "Radio", two line separators,
                            // then "Tune"; an empty song leaves just the item title.
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero streamStatus picks the online string. The block then lists
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        int status = info.streamStatus;
                        trackInfoShoutcast = (status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + getString(R.string.metadata_max_listeners, info.maxListeners) + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always empty for streams; the description comes
                    // from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }

    }

    /**
     * True for a non-null url that differs from lastBadHtml; with no bad url recorded, any
     * non-null url gives true.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Result of the write-settings screen. If writing is now allowed and a request is pending, the
     * storage step runs; if it is still not allowed, the pending request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // Both values must be set, since either -1 means the request was already cleared.
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Storage permission answer for codes 1 to 3; other codes go to the base class.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as denied.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(granted) {
                    this.setSoundFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(granted) {
                    this.setSoundFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(granted) {
                    this.setSoundFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // The pending pair is cleared after every result, granted or not, including codes
                // handled by the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Maps RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Shows the spinner in the refresh item's action view, or defers it through progressPending
     * until onCreateOptionsMenu has the item.
     */
    private void showRefreshProgress() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Removes the spinner if the item exists.
     */
    private void hideRefreshProgress() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.progressPending = false;
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears it.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Brings the seek bar, time labels and buttons in line with the service. The bar is enabled
     * only when the service holds this playlist, and otherwise it is disabled and left as is.
     */
    private void updateSeekBar() {
        // Looked up on every call, since onStop drops the cached reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                int max = 0;
                int progress = 0;
                // With a track, max becomes the duration and the position and total time are
                // shown, -1 showing 0:00; without one the bar is only reset to 0.
                if(this.audioService.hasTrack()) {
                    max = this.audioService.getDuration();
                    this.seekBar.setMax(max);
                    // The title is set only when playTrack or onStop has reset the cached view.
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    progress = this.audioService.getPosition();
                    if(progress != -1) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTime(TimeFormat.format(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    progress = this.audioService.getDuration();
                    if(progress != -1) {
                        this.setTotalTime(TimeFormat.format(progress));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if(this.audioService.isPlaying()) {
                        // Starts the once-a-second progress loop while playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on every call, replacing the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count. The service seeks only while it holds this
                        // playlist, but the time label follows the drag either way.
                        if(fromUser && audioService != null) {
                            if(isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updateControlButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }

        }
    }

    /**
     * Exactly one of play and pause is visible: pause while the service plays this playlist, play
     * otherwise.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean playing = isPlaying && this.isCurrentPlaylistPlaying();
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Hands a newly loaded or expanded playlist to the service and carries over the service's
     * current track. If the service holds no playlist, the new one is handed over directly.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepareCompare();
                // The track index is transferred only when the service's playlist differs from the
                // activity's previous playlist.
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service on a different playlist keeps its own, and nothing is handed over.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the item being played.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // Example: service index 3, but row 3 no longer matches the playing item; the
                    // item is searched in the new list, first as an item and then by uri, say
                    // found at 5, and 5 becomes current.
                    if(serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if(currentTrack != null) {
                            int trackIndex = newPlaylist.indexOf(currentTrack);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }

                            serviceTrackIndex = trackIndex;
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }

                    // An index not found (-1) or out of range leaves the new playlist's current
                    // index as it was.
                    if(newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }

                // The new playlist takes on the service's playback state.
                newPlaylist.playerState = this.audioService.getState();
            }

            // The service always adopts the new playlist here, and its start position restarts from
            // 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }

    }

    /**
     * Runs on an AsyncTask worker thread and walks every playlist item against the cache. It
     * returns whether any entry changed, and onPostExecute then redraws the rows. The loops stop
     * early once onStop cancels the task.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the playlist and both
         * services through it.
         */
        Audio190658 activity;

        protected final Object doInBackground(Object[] params) {
            boolean changedPlaylist = false;
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                // When storage is unavailable, no downloaded file is considered present.
                boolean clean = CacheSettings.isStorageAvailable();
                boolean autoQueueDownloads = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    // The current track applies only when the service holds this playlist;
                    // otherwise a placeholder empty item is matched against.
                    if(isCurrentPlaylist) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int i = 0;

                    // The size is read once, so the loop covers the items present at its start.
                    for(int count = this.activity.playlist.size(); i < count && !this.isCancelled(); ++i) {
                        AudioItem trackInfo = this.activity.playlist.getItem(i);
                        if(trackInfo != null) {
                            String path = trackInfo.uri;
                            boolean isCurrentTrack = trackInfo.matches(currentTrack);
                            // Only items that have a cache entry are checked for their downloaded
                            // flag and state.
                            if(this.activity.cacheService.contains(path)) {
                                CacheItem item = this.activity.cacheService.getItem(path);
                                if(item.downloaded) {
                                    boolean scheduleForDeletion = false;
                                    // A downloaded entry keeps its flag only when storage is available
                                    // and its file still exists. Otherwise the flag is cleared and
                                    // the list is marked changed.
                                    if(clean && this.activity.cacheService != null && path != null && path.length() > 0) {
                                        File file = new File(this.activity.cacheService.getPath(path));
                                        if(file.exists()) {
                                            scheduleForDeletion = true;
                                        }
                                    }

                                    if(!scheduleForDeletion) {
                                        this.activity.cacheService.setDownloaded(path, false);
                                        changedPlaylist = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;
                                // When auto-download is on, QUEUED entries are downloaded again if
                                // downloadable and not live, without autoplay.
                                if(autoQueueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if(trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
                                        this.activity.cacheService.download(trackInfo.uri, false, false);
                                    }
                                } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry keeps its state only for the
                                    // current track of the service's playlist; otherwise it
                                    // becomes STOPPED.
                                    if(!isCurrentPlaylist || !isCurrentTrack) {
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        changedPlaylist = true;
                                    }
                                }
                            }

                            // The current track's entry is set from the service state: STREAMING
                            // or PLAYING while playing, PAUSED when paused; a stopped service
                            // leaves it unchanged.
                            if(isCurrentPlaylist && isCurrentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changedPlaylist = true;
                                    } else {
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changedPlaylist = true;
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changedPlaylist = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded flags are checked.
                    int i = 0;

                    for(int count = this.activity.playlist.size(); i < count && !this.isCancelled(); ++i) {
                        AudioItem trackInfo = this.activity.playlist.getItem(i);
                        if(trackInfo != null) {
                            String path = trackInfo.uri;
                            if(this.activity.cacheService.contains(path)) {
                                CacheItem item = this.activity.cacheService.getItem(path);
                                if(item.downloaded) {
                                    boolean scheduleForDeletion = false;
                                    if(clean && this.activity.cacheService != null && path != null && path.length() > 0) {
                                        File file = new File(this.activity.cacheService.getPath(path));
                                        if(file.exists()) {
                                            scheduleForDeletion = true;
                                        }
                                    }

                                    if(!scheduleForDeletion) {
                                        this.activity.cacheService.setDownloaded(path, false);
                                        changedPlaylist = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService acs = this.activity.cacheService;
            }

            return new Boolean(changedPlaylist);
        }

        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only if the task was not cancelled and reported a change.
         */
        protected final void onPostExecute(Object resultObject) {
            Boolean result = (Boolean) resultObject;
            if(!this.isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts on playback broadcasts only while the service holds this playlist. STATE_CHANGED
     * updates title, buttons, blink and bar per state and then redraws the rows. POSITION_CHANGED
     * moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts for another playlist are ignored entirely, so the bar and title keep
            // describing this playlist.
            if(isCurrentPlaylistPlaying()) {
                if("com.draletro.dosendev.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.draletro.dosendev.extra.STATE");
                    intent.getIntExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState; valueOf throws for any other
                    // name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title, shows pause, stops the blink and resets
                        // bar and time.
                        case Preparing:
                            if(audioService != null) {
                                Audio190658.this.setTrackTitle(audioService.getNowPlayingText());
                            }

                            updateControlButtons(true);
                            if(blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        // Stopped resets bar and time, shows play and stops the blink; it clears
                        // the title unless the title already shows the no_track placeholder.
                        case Stopped:
                            if(seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updateControlButtons(false);
                            if(blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                Audio190658.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar also restarts the once-a-second progress loop.
                            updateSeekBar();
                            updateControlButtons(true);
                            if(blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts blinking the time label.
                        case Paused:
                            updateControlButtons(false);
                            if(blinker != null) {
                                blinker.start();
                            }
                            break;
                    }

                    // Rows are redrawn after every state change so each row's playing indicator
                    // follows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.draletro.dosendev.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio190658.this.seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.draletro.dosendev.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if("com.draletro.dosendev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackInfo = intent.getStringExtra("com.draletro.dosendev.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. Real text arriving while the
                    // service is stopped clears the title instead, unless the title already shows
                    // the placeholder.
                    if(trackInfo != null && trackInfo.length() != 0) {
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackInfo = "";
                        }
                    } else {
                        trackInfo = getString(R.string.no_track);
                    }

                    Audio190658.this.setTrackTitle(trackInfo);
                } else if("com.draletro.dosendev.broadcast.TRACK_CHANGED".equals(action)) {
                    ;
                } else if("com.draletro.dosendev.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.draletro.dosendev.extra.ERROR_MESSAGE");
                    if(error != null) {
                        Audio190658.this.setTrackTitle(error);
                    }
                }
            }

        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the local playlist with
     * the manager's, apply the saved modes, sync it with the service, show it and update the
     * icons. NOT_LOADED starts an expansion, and ERROR with status ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.draletro.dosendev.Audio190658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares against the old list;
                // true when the service has no playlist or held the same one, and the service is
                // then handed the new playlist again after syncPlaylist.
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rm = loadRepeatMode();
                Playlist.ShuffleMode sm = loadShuffleMode();
                Playlist loadedPlaylist = Audio190658_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    Audio190658.this.syncPlaylist(playlist);
                    Audio190658.this.refreshAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded playlist is saved back through savePlaylist; only this branch
                    // also refreshes the seek bar and the pause blink.
                    Audio190658.this.savePlaylist();
                    if(isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if("com.draletro.dosendev.Audio190658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: a full expansion from the resource arrays follows.
                Audio190658.this.expandPlaylist();
            } else {
                Playlist loadedPlaylist;
                if("com.draletro.dosendev.Audio190658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                    Playlist.RepeatMode rm = loadRepeatMode();
                    Playlist.ShuffleMode sm = loadShuffleMode();
                    loadedPlaylist = Audio190658_PlaylistManager.getLoadedPlaylist();
                    if(loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = rm;
                        playlist.shuffleMode = sm;
                        Audio190658.this.syncPlaylist(playlist);
                        Audio190658.this.refreshAdapter();
                        updateShuffleIcon(loadShuffleMode());
                        updateRepeatIcon(loadRepeatMode());
                        if(isServicePlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    // The spinner is hidden whether or not the manager had a playlist.
                    hideRefreshProgress();
                } else if("com.draletro.dosendev.Audio190658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    ;
                } else if("com.draletro.dosendev.Audio190658.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // Only a status of ERROR_EXPANDING has an effect; other statuses and a missing
                    // extra do nothing.
                    String statusName = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.STATUS");
                    if(statusName != null) {
                        // valueOf throws for a status name that isn't a PlaylistStatus.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                break;
                        }
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.draletro.dosendev.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.draletro.dosendev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
