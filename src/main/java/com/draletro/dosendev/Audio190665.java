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
 * The activity is its own click listener for the control buttons and its own track click and track
 * menu listener for the PlaylistAdapter created in updateList.
 */
public class Audio190665 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so one helper is shared by every instance of this activity; it is consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean sEnabled = true;
    /**
     * -1 means the application name resource id has not been looked up yet; onCreate fills it in,
     * and the share actions use it for the fallback message when a track yields no description.
     */
    int appNameResId = -1;
    /**
     * Replaced in every onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    /**
     * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState while the
     * dialog is open and reapplied in onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold the content of dialog 2; they are filled by fillStreamInfo or
     * by the file and asset lookup callback, and they are saved and restored with the instance
     * state so the dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; it is set before dialog 3 is shown, read in
     * onPrepareDialog to start the lookup, cleared when the lookup finishes or is cancelled, and
     * saved as a parcelable so a pending lookup survives recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running detail lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI whose stream status lookup last reported error -1 or -3; hasChanged compares against it
     * so that URI is not fetched again. The volatile modifier makes a write from the lookup's
     * error callback visible to the main thread whichever thread runs it.
     */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    /**
     * True when the track arrays need expanding by the playlist manager; it decides whether the
     * refresh menu item is kept, whether the playlist is saved in onStop and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate got no saved state. Whichever of the audio service connection or
     * updateList first sees both a playlist and a bound service uses it once to start track 0,
     * then clears it.
     */
    private boolean freshStart;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Sound request waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm sound,
     * with pendingPosition as the track index; -1 in either means nothing is pending, and every
     * outcome of the dialogs and permission results resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private Playlist playlist;
    /**
     * One toast is created lazily and reused by showToast so a new message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and text, recomputed by applyColors from the theme or the toolbar
     * swatch.
     */
    private int textColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons while their mode is off; applyColors derives it from
     * the theme's secondary text color.
     */
    private int inactiveColor = -536870913;
    // Playback services
    private boolean serviceBound = false;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it can be null at any time before the
     * first connection, so every use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    /**
     * Marks an audio binding already asked for but not yet connected, so onStart and playTrack do
     * not bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheLoader cacheLoader;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the main thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Refresh menu item, non-null only while the options menu exists and keeps it; showProgress
     * and hideProgress swap its action view, and without it they only record
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
     * can start the spinner; it is also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is showing; the dialog's OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    /**
     * Started whenever the cache service connects and cancelled in onStop so its background loop
     * stops early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Phase of the blinking current-time label, flipped on every blink tick.
     */
    private boolean blinkOn = false;

    /**
     * Connection for AudioService. On connect it syncs the seek bar, resumes blinking if paused,
     * and reconciles playlists: an empty service receives this playlist, a service holding the
     * same playlist has its instance adopted here so both share one object.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service instance, read once per connection.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs first so the seek bar, time labels and play or pause buttons reflect the
            // service state as soon as it is reachable.
            updateSeekBar();

            // A paused service is shown by blinking the current time, the same as a Paused
            // broadcast would do.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist localPlaylist = audioService.getPlaylist();
                // A service with no tracks is given this playlist from position 0 with auto-resume
                // off, so it does not pick up an old position on its own.
                if (localPlaylist == null || localPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(localPlaylist)) {
                    // Adopting the service's instance means index changes made by the service,
                    // such as advancing to the next track, are seen by this activity and its
                    // adapter without copying.
                    playlist = localPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(localPlaylist);
                    }
                }
                // Only a launch without saved state starts the first track, when the service is
                // stopped or paused on another playlist, and only once, as the flag is cleared after.
                if (freshStart) {
                    // Example: with the service paused on a different playlist, the launch starts
                    // track 0 here; if it is paused on this same playlist, playback is left
                    // paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    freshStart = false;
                }
            }
            // Indicators are redrawn from the stored preferences, which take precedence over the
            // modes held by either playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps the last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. Each connect points the service at this activity's cache
     * file and starts a CacheSyncTask to bring the cache states of the playlist items in line with
     * the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache file name is per activity, so each playlist's cached state is kept apart.
            cacheService.switchCache("Audio190665_cache.dat");
            // The task gets its activity through a field rather than a constructor argument, and
            // it reads the activity's playlist and services from its background thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio190665.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cached service reference itself is nulled in onStop rather than here.
            cacheLoader = null;
        }
    };

    /**
     * Blinks the current-time label while paused: each tick flips blinkOn, so visibility
     * alternates invisible, visible, invisible. It is started on Paused and stopped on Playing,
     * Preparing and Stopped, which also force the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is found lazily by setCurrentTime, so until a time has been shown
            // the tick does nothing.
            if (currentTimeView == null) {
            } else {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    }
    );

    /**
     * Moves the seek bar and the current-time label once a second while the service plays;
     * updateSeekBar starts it and it reposts itself only while isPlaying stays true.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, so the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                }
                else {
                    // seekBar is nulled in onStop, so this return ends the once-a-second loop when
                    // the activity stops.
                    return;
                }
            }
        }
    };

    // Updates play and pause buttons depending on whether track is playing or
    // not
    private void updatePlayPauseButtons(boolean switchPlayButton) {
        // Pause is shown only when the caller says playback is active and the service also holds
        // this playlist; if the service plays a different playlist, play stays visible even on a
        // Playing broadcast.
        boolean playing = (switchPlayButton && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null URI that differs from the last one whose lookup failed; null
     * yields false, which callers treat as no lookup needed.
     */
    private boolean hasChanged(String html) {
        if (html == null) {
            return false;
        }
        return !html.equals(lastBadHtml);
    }

    /**
     * Builds the share text for an item. Example: title "T", artist "A", no album, year "Y",
     * remote item gives "T (A, Y) " followed by the URI, then wrapped by the listening_to string.
     * With an empty title the URI alone is used and the artist, album and year part is skipped;
     * with neither the result is empty and is returned unwrapped so callers can put the
     * application name in its place.
     */
    private String describeItem(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            message = audioItem.title;
            if (message == null || message.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    message = audioItem.uri;
                }
                else {
                    message = "";
                }
            }
            else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean artistValid = artist != null && artist.length() > 0;
                boolean albumValid = album != null && album.length() > 0;
                boolean yearValid = year != null && year.length() > 0;
                if (artistValid || albumValid || yearValid) {
                    message += " (";
                    if (artistValid) {
                        message += artist;
                        if (albumValid) {
                            message += ", " + album;
                        }
                        if (yearValid) {
                            message += ", " + year;
                        }
                    }
                    else if (albumValid) {
                        message += album;
                        if (yearValid) {
                            message += ", " + year;
                        }
                    }
                    else if (yearValid) {
                        message += year;
                    }
                    message += ")";
                }
                if (audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + audioItem.uri;
                }
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : message;
    }

    /**
     * Records the pending sound request and asks the user to open the system screen for modifying
     * system settings; the screen is opened with request code 50, which onActivityResult
     * recognises to resume the request.
     */
    private void requestWriteSettings(int requestCode, int trackNumber) {
        pendingRequestCode = requestCode;
        pendingPosition = trackNumber;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonIndex) {
                        switch (buttonIndex) {
                            // The default label falls through to the negative case, so any button
                            // other than OK drops the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this application
                                // instead of the general list.
                                intent.setData(Uri.parse("package:com.draletro.dosendev"));
                                startActivityForResult(intent, 50);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart by button index; the cancel
     * listener covers back or outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int buttonIndex) {
                                switch (buttonIndex) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio190665.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is complete here, so the pending values are cleared; other codes fall
            // through and are cleared as well.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has a phone; each failure
     * shows its own toast. On success SetRingtoneService does the work, whose result and error
     * broadcasts reach SetRingtoneReceiver.
     */
    private void setSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.draletro.dosendev.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The playlist folder is sent with the item, as it is the same folder that
                        // prefixes asset paths in the detail lookup.
                        intent.putExtra("com.draletro.dosendev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.draletro.dosendev.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws, and
     * every caller in this class passes one of the three constants.
     */
    private String soundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings; if
     * access is now granted and a request is pending, it continues to the storage-permission step,
     * otherwise the request is dropped. Every result is still passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
        }
        else {
            int id = view.getId();
            if (id == R.id.play) {
                // Play needs a bound service: it hands over this playlist from position 0 and
                // starts the play action at the playlist's current index, or index 0 when no
                // playlist is loaded, with player type 0. Without a service the click does
                // nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio190665.this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.draletro.dosendev.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    }
                    else {
                        intent.putExtra("com.draletro.dosendev.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio190665.this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio190665.this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist it moves tracks itself; otherwise only the
                // local current index moves and the list is redrawn, so a later play starts from
                // the selected track.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio190665.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio190665.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio190665.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio190665.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // preferences.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;
        boolean isProcessed = true;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Set ringtone
            case 1:
                if (!ringtoneEnabled) {
                    break;
                }
                // Writing a system sound needs write-settings access first, so without it the
                // request detours through the settings screen and resumes from onActivityResult.
                if (canWriteSettings()) {
                    setSoundWithPermission(1, index);
                }
                else {
                    requestWriteSettings(1, index);
                }
                break;
            // Set notification
            case 2:
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(2, index);
                }
                else {
                    requestWriteSettings(2, index);
                }
                break;
            // Set alarm
            case 3:
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(3, index);
                }
                else {
                    requestWriteSettings(3, index);
                }
                break;
            // Share
            case 4:
                if (!shareEnabled) {
                    break;
                }
                shareIntent = null;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        String shareMessage = describeItem(item2);
                        if (shareMessage.length() == 0) {
                            // An item that gives no description is shared as a listening-to
                            // message naming the application.
                            shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    }
                    else {
                        Toast.makeText(Audio190665.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio190665.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            // Get Track Info
            case 6:
                AudioItem item3;
                if (playlist != null) {
                    item3 = playlist.getItem(index);
                    if (item3 != null) {
                        item3.type.isLiveStream();

                        // The chosen item is remembered and the progress dialog shown;
                        // onPrepareDialog for dialog 3 then starts the actual lookup.
                        gettingTrackInfo = item3;
                        showDialog(3);
                    }
                }
                break;
            // Download and Play
            case 11:
                if (playlist != null) {
                    AudioItem item4 = playlist.getItem(index);
                    // Downloads are offered only for downloadable items that are not live streams.
                    // With the cache service bound the call is direct, otherwise AudioCacheService
                    // is started with a download intent whose AUTOPLAY extra is true for this
                    // entry.
                    if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item4.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.draletro.dosendev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.draletro.dosendev.extra.FROM_URI", item4.uri);
                            cacheIntent.putExtra("com.draletro.dosendev.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                            break;
                        }
                    }
                }
                break;
                // Download Only
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Same as the case above with autoplay off, so the file is only
                            // stored.
                            cacheService.download(item2.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.draletro.dosendev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.draletro.dosendev.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.draletro.dosendev.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                    }
                }
                break;
            // Cancel Download
            case 13:
                // Cancelling needs a bound cache service; without one nothing is sent.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start the chosen track.
            case 14:
                playTrack(index);
                break;
            case 15:
                playTrack(index);
                break;
            case 16:
                if ((audioService == null) || (playlist == null)) {
                    break;
                }
                // Pausing acts only when the chosen track is the service's current track on this
                // same playlist; for other tracks nothing is sent.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, Audio190665.this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService == null) || (playlist == null)) {
                    break;
                }
                // Stopping follows the same rule as pausing: only the service's current track on
                // this playlist is stopped.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, Audio190665.this, audioService.getClass()));
                }
                break;
            case 18:
                boolean playLaterTracks;
                if ((audioService == null) || (playlist == null)) {
                    break;
                }
                // For the service's current track on this playlist the player seeks to 0 and the
                // cached progress is reset; for any other track only the cached progress is reset,
                // which needs a bound cache service. The list is redrawn whenever either happened.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    playLaterTracks = true;
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                    }
                }
                else {
                    playLaterTracks = false;
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        playLaterTracks = true;
                    }
                }
                if (!playLaterTracks) {
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter == null) {
                    break;
                }
                adapter.notifyDataSetChanged();
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item7 = playlist.getItem(index);
                    if (item7 != null) {
                        // Deletion goes straight to a bound cache service, otherwise
                        // AudioCacheService is started with a delete intent for the item's URI.
                        if (cacheService != null) {
                            cacheService.deleteCached(item7.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.draletro.dosendev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.draletro.dosendev.extra.FROM_URI", item7.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                isProcessed = super.onContextItemSelected(item);
        }
        return isProcessed;
    }

    /**
     * Method overriding. This gets called when the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio190665_activity_title);
        // Lookup music controls layout
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);

            // No id for the inflated view
            musicStub.setInflatedId(View.NO_ID);

            // Inflate the ViewStub
            View inflated = musicStub.inflate();
            // The inflated view is not expected to be null; the stub is hidden only as a fallback.
            if (inflated == null) {
                // Hide the stub
                musicStub.setVisibility(View.GONE);
            }
        }

        // Set up an OnClickListener for the play/pause buttons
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

        // Set up an OnClickListener for the prev/next buttons
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Set up an OnClickListener for shuffle/repeat buttons
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }


        // The layout is expected to contain the recycler view; later code calls it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean playlistInfo = false;
        // Saved state restores the track-info dialog contents, the status text shown as the title
        // and the refresh and progress flags, using the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // True when the detail dialog was open or a lookup was pending before recreation; it
            // changes the maximum age passed to loadPlaylist below.
            playlistInfo = gettingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        freshStart = savedInstanceState == null;


        // While the playlist manager is neither loading nor expanding, the activity decides
        // itself: expandable tracks are loaded from the saved JSON with a one-day maximum age, or
        // 0 when track info is involved, and the result arrives as a broadcast.
        if (!Audio190665_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio190665_track_types, R.array.Audio190665_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || playlistInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Tracks that need no expanding are built into a playlist right away from the
                // file, title, description and type arrays, with the stored shuffle and repeat
                // modes, and shown without waiting for any service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio190665/playlist_664850_417767_190665";
                expander = expander.addTracks(this, R.array.Audio190665_track_files, R.array.Audio190665_track_titles,
                           R.array.Audio190665_track_descriptions, R.array.Audio190665_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                updateList();
            }
        }
        else {
            // With the manager busy, whatever playlist it already holds is shown now and the final
            // one arrives later by broadcast.
            Playlist held = Audio190665_PlaylistManager.getLoadedPlaylist();
            if (held != null && held.size() > 0) {
                playlist = held;
                updateList();
            }
            if (savedInstanceState == null) {
                // Only a fresh launch computes the expandable flag here; after recreation the
                // restored value is kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio190665_track_types, R.array.Audio190665_track_files);
            }
            if (Audio190665_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Volume buttons should control media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is placed in the content layout found above.
        AdManager.showContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to take the text color from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // Track Info Dialog Box
                trackInfoView = LayoutInflater.from(this).inflate(
                                    R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu toolMenu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, toolMenu);
        MenuItem item;
        if (shareMenuEnabled) {
            item = toolMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            toolMenu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = toolMenu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgress();
            }
        }
        else {
            refreshItem = null;
            toolMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, toolMenu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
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
        // Delegates to the shared helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            TextView textView;
            // Sections are filled only while the dialog is meant to be shown and its view exists;
            // otherwise the earlier contents stay.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        titleView.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Copied into a final local because the field is cleared when the lookup finishes,
            // while the callbacks still need the item.
            final AudioItem tiItem = gettingTrackInfo;
            if (tiItem != null) {
                if (tiItem.type.isLiveStream()) {
                    // A URI equal to the last failed one, or a null URI, skips the network and
                    // opens the dialog with empty stream info, showing only the title and
                    // description.
                    if (!hasChanged(tiItem.uri)) {
                        showStreamInfo(tiItem, StreamInfo.empty());
                    }
                    else {
                        gettingTrackInfo = tiItem;
                        RemoteTrackInfoTask networkTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.DataListener() {
                            @Override
                            public void onError(String url, int code) {
                                // This remembers the URL whose status page was bad (-1) or whose URL
                                // was invalid (-3), so hasChanged skips it next time.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }

                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showStreamInfo(tiItem, info);
                            }
                        });
                        // Stored so cancelling the progress dialog cancels this request.
                        trackInfoTask = networkTask;
                        networkTask.execute(new String[]{tiItem.uri});
                    }
                }
                else {
                    gettingTrackInfo = tiItem;
                    // Shared by the asset and file lookups: it clears the lookup state, then posts
                    // to the handler to swap the progress dialog for the detail dialog. A null
                    // info leaves artist, album and year empty.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = tiItem.title;
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = tiItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (tiItem.isAsset()) {
                        AssetInfoTask taskAsset = new AssetInfoTask(listener);
                        trackInfoTask = taskAsset;
                        try {
                            String assetName = tiItem.uri;
                            String assetPath = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset name when it is non-empty.
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; with no
                            // folder "a.mp3" is opened as is.
                            if (!(assetPath != null && !"".equals(assetPath))) {
                            }
                            else {
                                assetName = assetPath + "/" + assetName;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the catch below.
                            taskAsset.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // dialog shows only the item's title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showStreamInfo(tiItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{tiItem.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio190665.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Ends a stream lookup: clears the lookup state at once, then on the handler's thread replaces
     * the progress dialog with the detail dialog filled from the stream info, scrolled to the top.
     */
    private void showStreamInfo(final AudioItem audioItem, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * A non-empty info, compared by identity with StreamInfo.empty(), adds the song title under
     * the item title after a blank line and builds five status lines: online or offline, current
     * and unique listeners, peak, maximum and bitrate. Otherwise the title stands alone and the
     * status section is emptied, so onPrepareDialog hides it. Artist, album and year are always
     * cleared for streams.
     */
    private void fillStreamInfo(AudioItem audioItem, StreamInfo info) {
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.streamStatus != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int repeatMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu toolSubMenu = item.getSubMenu();
            if (toolSubMenu != null) {
                MenuItem subItem = toolSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null) {
            SubMenu toolSubMenu2 = item2.getSubMenu();
            if (toolSubMenu2 != null) {
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        repeatMode = R.id.repeat_mode_all;
                        break;
                    default:
                    case OFF:
                        repeatMode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMode = R.id.repeat_mode_single;
                        break;
                }
                MenuItem subItem2 = toolSubMenu2.findItem(repeatMode);
                if (subItem2 != null) {
                    subItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }
                else {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, status);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + audioItem.uri;
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio190665.this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // Sets the shuffle mode (SHUFFLE vs SEQUENTIAL)
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling reorders the local playlist at once, so the list is redrawn.
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shufflePlaylist = true;
                if (playlist != null) {
                    // When the service's playlist already has the same order, for example because
                    // both refer to the same object after the connection adopted it, it is not
                    // shuffled a second time.
                    shufflePlaylist = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shufflePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences pref = getSharedPreferences("com.draletro.dosendev.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is in the file before any later
                // getShuffleMode call.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode (OFF vs ONE PER TRACK vs ALL TRACKS)
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences pref = getSharedPreferences("com.draletro.dosendev.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio190665_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Before Android M the write-settings permission has no runtime check, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE reports none,
     * which hides and blocks the ringtone action.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    // Called to restore activity state from any previous instance of the
    // activity
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Method overriding. This gets called every time the activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.draletro.dosendev.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start because onStop unbinds it unconditionally.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Set up a receiver
        if (audioReceiver == null) {
            // Actions the audio service broadcasts; AudioServiceReceiver filters them further by
            // playlist.
            IntentFilter intentFilter = new IntentFilter("com.draletro.dosendev.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.draletro.dosendev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.draletro.dosendev.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.draletro.dosendev.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.draletro.dosendev.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draletro.dosendev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.draletro.dosendev.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Results of the playlist manager's load, save and expand requests.
            IntentFilter filter = new IntentFilter("com.draletro.dosendev.Audio190665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.draletro.dosendev.Audio190665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.draletro.dosendev.Audio190665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.draletro.dosendev.Audio190665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.draletro.dosendev.Audio190665.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio190665_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheConnection);
        cacheService = null;
        // A binding that was requested but never connected still has to be unbound, so either flag
        // triggers the unbind.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int complementaryColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(complementaryColor);
    }

    /**
     * Resolves the active color from the theme when given -1, or uses the given color, then
     * derives the inactive color from the theme's secondary text color. Every control is tinted
     * with SRC_IN so only the color of the icon changes; shuffle and repeat start inactive until
     * their update methods re-tint them.
     */
    private void applyColors(int bgColor) {
        int appTheme;
        if (bgColor == -1) {
            appTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (appTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, appTheme));
            }
        }
        else {
            textColor = bgColor;
        }
        inactiveColor = textColor;
        appTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (appTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, appTheme), textColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(textColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With a refresh item the spinner replaces it now and no request stays pending; without one
     * the request is kept for onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Restores the refresh icon when it exists and drops any deferred request.
     */
    private void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Empty or null messages are ignored.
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
     * SEQUENTIAL, and any other value, draws the shuffle icon in the inactive color; SHUFFLE draws
     * it in the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    // Updates the repeat indicator
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Registered in onStart for the set and error broadcasts of SetRingtoneService; both actions
     * are matched and neither changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.draletro.dosendev.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.draletro.dosendev.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, reconcile it
     * with the service through applyPlaylist, show it and hand it to the service when the service
     * held no playlist or the same one. NOT_LOADED starts an expansion instead. An ERROR broadcast
     * hides the spinner only when its status is ERROR_EXPANDING, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlayingThisPlaylist;

            String action = intent.getAction();
            if ("com.draletro.dosendev.Audio190665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the service is compared with
                // the playlist shown until now.
                isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio190665_PlaylistManager.getLoadedPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio190665.this, playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the current modes and index, is written
                    // back through the manager.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // After loading, a paused service on this playlist resumes the blinking time
                    // display.
                    if (audioService == null) {
                    }
                    else if (isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.draletro.dosendev.Audio190665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.draletro.dosendev.Audio190665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist2 = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode2 = getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();

                Playlist tempPlaylist2 = Audio190665_PlaylistManager.getLoadedPlaylist();
                if (tempPlaylist2 != null) {
                    playlist = tempPlaylist2;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;
                    applyPlaylist(Audio190665.this, playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingThisPlaylist2) {
                        // The expansion intent asked the manager to save after expanding, so this
                        // branch does not save again.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideProgress();
            }
            else if (!"com.draletro.dosendev.Audio190665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.draletro.dosendev.Audio190665.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusRaw = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.STATUS");
                // PlaylistStatus.valueOf needs the extra to hold one of the enum's names.
                if (statusRaw != null && (PlaylistStatus.valueOf(statusRaw) == PlaylistStatus.ERROR_EXPANDING)) {
                    hideProgress();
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
     * Every broadcast is ignored unless the service holds this activity's playlist, so playback of
     * another playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.draletro.dosendev.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.draletro.dosendev.extra.STATE");
                    intent.getIntExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
                    // PlaybackState.valueOf needs the STATE extra to hold one of the enum's names.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stopped player clears the title, except when it already shows the
                            // no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                                break;
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Playing:
                            // Playing calls updateSeekBar, which reads the duration and restarts
                            // the once-a-second progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                // Preparing shows the new track's text right away and resets the
                                // seek bar and time to zero.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after each state change so rows can show the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.draletro.dosendev.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The broadcast carries the new position, which sets both the seek bar and
                        // the time label.
                        int seekPosition = intent.getIntExtra("com.draletro.dosendev.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                }
                else if ("com.draletro.dosendev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.draletro.dosendev.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track message; while the player is stopped and
                    // the title shows something else, the title is cleared instead.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                }
                else if (!"com.draletro.dosendev.broadcast.TRACK_CHANGED".equals(action)
                        && "com.draletro.dosendev.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.draletro.dosendev.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Sets the status text shown as the track title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time label is found lazily and cached; the blink runnable depends on this cache.
     */
    private void setCurrentTime(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    private void setTotalTime(String message) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    /**
     * Looks up the seek bar again on each call because onStop drops it. The bar is enabled only
     * while the service holds this playlist; then its maximum becomes the track duration, so
     * progress and service positions share one unit, and a position or duration of -1 shows as
     * 0:00.
     */
    private void updateSeekBar() {
        // Initialize the seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Disable the seekbar when the player is not on this playlist
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so progress values are positions in the
                    // same unit as getPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is re-read from the service only when the label reference is
                    // unset, as after playTrack or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the player only when it plays this playlist; the time label
                // follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    /**
                     * Handles a change in the progress of the seekbar
                     */
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Update the audio service
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Returns true if the current audio service is playing the playlist
    private boolean isPlayingThisPlaylist() {
        // False while the service is unbound or no playlist is loaded.
        return audioService != null && playlist != null
               && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The stored preference decides, defaulting to SEQUENTIAL when nothing is stored; the stored
     * text must be a ShuffleMode name for valueOf to accept it. The playlist, then the service, is
     * asked only if no mode was read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences pref = getSharedPreferences("com.draletro.dosendev.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }
    /**
     * Works like getShuffleMode with the REPEAT_MODE key and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences pref = getSharedPreferences(
                                     "com.draletro.dosendev.AudioActivity",
                                     Context.MODE_PRIVATE);

        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(pref.getString(
                                                   "REPEAT_MODE",
                                                   Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Called when the user clicks one of the tracks in the
     * playlist
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio190665.this, audioService.getClass());
            intent.putExtra("com.draletro.dosendev.extra.TRACK_INDEX", index);
            startService(intent); // Start playing the song

            // Dropping the title label reference makes the next updateSeekBar refresh the title
            // from the service.
            this.trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // A service not yet connected is bound with the same intent; once connected,
                // onServiceConnected syncs the controls.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Saves the shared preferences
     */
    private void savePreferences() {
        int firstPosition = 0;

        if (layoutManager != null) {
            firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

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
     * Asks the playlist manager to expand the playlist and save it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.draletro.dosendev.Audio190665.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio190665_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio190665/playlist_664850_417767_190665";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio190665_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        // Send intent to PlaylistManager to expand playlist and save it
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio190665_track_files);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio190665_track_titles);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio190665_track_descriptions);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio190665_track_types);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME",
                        "Audio190665_playlist.json");
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showProgress();
    }

    /**
     * Asks the playlist manager to load the saved playlist; the list is
     * updated once the playlist manager reports the result.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.draletro.dosendev.Audio190665.PlaylistManager.action.LOAD", null, this, Audio190665_PlaylistManager.class);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME",     "Audio190665_playlist.json");
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service's
     * playlist differs from the activity's but matches the loaded one, the loaded playlist's
     * current index is set to the service's current track. If it matches neither, nothing is
     * handed over. A service without a playlist receives the loaded one directly.
     */
    private static void applyPlaylist(Audio190665 editActivity, Playlist loadedPlaylist) {
        Playlist playlist  = loadedPlaylist;
        if (editActivity.audioService == null || (playlist == null)) {
        }
        else {
            Playlist servicePlaylist = editActivity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                if (!servicePlaylist.isEqualTo(editActivity.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    else {
                        int c = -1;
                        int currentTrack = servicePlaylist.getCurrentIndex();
                        // The service's own index is trusted only when its item is the service's
                        // current item. Example: service index 3 holds a different item, so the
                        // current item is searched in the loaded playlist by equality, then by
                        // URI; found at 5, the index becomes 5, and if both searches fail the
                        // index is left unchanged.
                        if (currentTrack == -1 || !AudioItem
                                .areSame(servicePlaylist.getItem(currentTrack),
                                   editActivity.audioService.getCurrentItem())) {
                            AudioItem audioItem = editActivity.audioService
                                                  .getCurrentItem();

                            if (audioItem != null) {
                                c = playlist.indexOf(audioItem);
                                if (c == -1) {
                                    c = playlist
                                        .indexOfUri(audioItem.uri);
                                }
                            }

                        }
                        else {
                            c = currentTrack;
                        }
                        if (playlist.isValidIndex(c)) {
                            playlist.setCurrentIndex(c);
                        }
                    }
                }
                // The loaded playlist takes the service's playback state so rows can draw it.
                playlist.playerState = editActivity.audioService.getState();
            }
            editActivity.audioService.setPlaylist(playlist);
            editActivity.audioService.startPosition = 0;
        }
    }

    /**
     * The first call creates the adapter with this activity as click and menu listener; later
     * calls only swap its playlist. The saved scroll position is restored, and a fresh launch with
     * a bound service starts track 0 under the same rule as onServiceConnected.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio190665));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstPosition);
                }
            }

            if (freshStart && playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                freshStart = false;
            }
        }
    }

    /**
     * The playlist is placed in the manager's shared slot before the SAVE request, which writes it
     * to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.draletro.dosendev.Audio190665.PlaylistManager.action.SAVE", null, this, Audio190665_PlaylistManager.class);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", "Audio190665_playlist.json");

        Audio190665_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * cache path for that URI.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
               && new File(cacheService.getPath(uri)).exists();
    }

    // Brings the cache states of the playlist items in line with the player
    final class CacheSyncTask extends AsyncTask {
        Audio190665 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item, so cancelling in onStop ends the
                    // pass early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(storageAvailable && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is set from the player's state even when
                            // it has no cache entry yet.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.hasCachedFile(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            // The flag is boxed because the raw AsyncTask passes its result as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or a missing list view skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
