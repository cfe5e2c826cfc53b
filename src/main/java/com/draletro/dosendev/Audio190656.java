/*
 * Runs an audio playlist screen. When the list is expandable, the track list comes from load,
 * expand and save requests sent to Audio190656_PlaylistManager; otherwise it is built straight
 * from resource arrays. Either way it is shown in a RecyclerView through PlaylistAdapter. Playback
 * runs in a bound AudioService: the activity hands it the playlist, sends it play, pause, stop,
 * previous and next intents, and redraws the controls from its broadcasts, but only while the
 * service holds this same playlist. A bound AudioCacheService tracks downloads, and CacheSyncTask
 * lines its per-track state up with the files on storage each time that service connects. Repeat
 * and shuffle modes, list position and track-info dialog state are kept in preferences and the
 * instance-state bundle, and the set-as-sound actions carry their request through the permission
 * steps in pendingRequestCode and pendingTrackIndex.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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

import com.draletro.dosendev.AudioService.PlaybackState;
import com.draletro.dosendev.Playlist.AdvanceReason;
import com.draletro.dosendev.Playlist.ExpandMode;
import com.draletro.dosendev.Playlist.RepeatMode;
import com.draletro.dosendev.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity fills three roles at once: it handles control-button clicks, track-row clicks and
 * track context menus. updatePlaylistView passes `this` to PlaylistAdapter for all three, so row
 * taps reach onTrackClick and row menus reach onCreateTrackContextMenu below.
 */
public class Audio190656 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{
    /**
     * The track-info lookup now running, if any. onPrepareDialog sets it when the progress dialog
     * is shown. The result handlers, showTrackInfo, the progress dialog's cancel listener and
     * onDestroy clear it, and the last two also cancel the task.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last stream whose track info could not be fetched;
     * its track info is not fetched again.
     */
    volatile String lastBadHtml;

    /** True if the playlist needs expanding */
    private boolean playlistExpandable;

    /** True if this is the first time starting this activity */
    private boolean firstLaunch;

    /**
     * The list shown by this activity. After onServiceConnected adopts the service's playlist,
     * this field and the service point at the same object, so mode or index changes made through
     * one are seen by the other.
     */
    private Playlist playlist;
    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy. onStop unbinds but
     * leaves it set, so code between onStop and the next connection can still reach the old
     * service object; most uses check it for null first.
     */
    private AudioService audioService;
    /**
     * Bound in onStart through cacheConnection. Several context-menu actions fall back to sending
     * an intent to AudioCacheService when this is still null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Dropped when the cache service disconnects; no other code in this class reads or writes it.
     */
    private CacheLoader pendingLoad;

    /**
     * One helper shared by all instances; isParentReachable asks it whether the parent activity
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

    public Audio190656()
    {
        super();
    }

    /**
     * Handles the player broadcasts registered in onStart. Every action is ignored unless
     * isPlayingCurrentPlaylist holds, so a service that is busy with some other screen's playlist
     * does not repaint these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                // A state change maps onto play/pause visibility, the blinking elapsed-time view,
                // the seek bar and the title. The list is repainted afterwards for every state, so
                // rows can reflect the new player state.
                if ("com.draletro.dosendev.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.draletro.dosendev.extra.STATE");
                    intent.getIntExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the extra is missing or names no PlaybackState.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    switch (state)
                    {
                        case Paused:
                        {
                            // While paused, the play button is shown and the blinker keeps
                            // toggling the elapsed-time view until another state stops it and
                            // makes the view visible again.
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                            break;
                        }
                        // Preparing means a track is being loaded. The title is refreshed from the
                        // service, the pause button shows, and the time display is reset to 0:00
                        // so the previous track's position does not linger.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        }
                        case Playing:
                        {
                            // updateSeekBarState reads duration and position again and, while
                            // playing, schedules progressUpdater, so ticks resume after any pause.
                            updateSeekBarState();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Stopped:
                        {
                            // onStop clears seekBar, so a Stopped broadcast arriving first after a
                            // restart has to look the view up again before resetting it.
                            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no-track
                            // placeholder. That placeholder is kept so an empty list keeps its
                            // message.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.draletro.dosendev.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position uses the same unit as the seek bar maximum, which
                        // updateSeekBarState sets from getDuration; TimeFormat.format turns it
                        // into the text shown beside the bar.
                        int pos = intent.getIntExtra("com.draletro.dosendev.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                }
                else if ("com.draletro.dosendev.broadcast.TRACK_CHANGED".equals(action))
                {
                    // nothing to do
                }
                else if ("com.draletro.dosendev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String trackTitle = intent.getStringExtra("com.draletro.dosendev.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no-track placeholder. A real text is
                    // blanked instead when the service is stopped and the status is not already
                    // the placeholder, which matches what the Stopped case does.
                    if (trackTitle == null || trackTitle.length() == 0)
                    {
                        trackTitle = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                    setTrackTitle(trackTitle);
                }
                else if ("com.draletro.dosendev.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.draletro.dosendev.extra.ERROR_MESSAGE");
                    // A null message leaves the current title unchanged; any other message
                    // replaces it.
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.draletro.dosendev.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.draletro.dosendev.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the replies to LOAD, EXPAND and SAVE requests sent to Audio190656_PlaylistManager.
     * The new list is read from the manager's static current playlist, not from the intent. It is
     * then merged with whatever the service is playing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.draletro.dosendev.Audio190656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out against the old playlist, before it is replaced: true when the
                // service has no playlist or holds the same one. In those cases the new list is
                // pushed to the service further down.
                boolean shouldSynchronize = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        shouldSynchronize = true;
                    }
                }
                // The modes are read from preferences before the swap and forced onto the loaded
                // list, so the user's last choice wins over whatever the saved file held.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio190656_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // copy playing track to loaded playlist and set current track
                    if (audioService != null && playlist != null)
                    {
                        // Defaults to true, so a service with no playlist also receives the new
                        // one below.
                        boolean samePlaylist = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            // The isEqualTo and isSamePlaylist checks that follow run after
                            // Playlist.prepareCompare; keep that order if these lines move.
                            Playlist.prepareCompare();

                            // When the lists differ in content but are the same playlist, the
                            // current track is carried over. The service's own current index is
                            // kept if the item at that index in the service list is the item now
                            // playing. Otherwise the new list is searched for the playing item,
                            // first by item and then by URI. Example: the service says index 3,
                            // but its item 3 is not the playing one; indexOf finds the playing
                            // item at 4 in the new list, so 4 becomes current.
                            if (!servicePlaylist.isEqualTo(playlist))
                            {
                                samePlaylist = servicePlaylist.isSamePlaylist(playlist);
                                if (samePlaylist)
                                {
                                    int newIndex = servicePlaylist.getCurrentIndex();
                                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
                                    {
                                        newIndex = -1;
                                        AudioItem oldItem = audioService.getCurrentItem();
                                        if (oldItem != null)
                                        {
                                            newIndex = playlist.indexOf(oldItem);
                                            if (newIndex == -1)
                                            {
                                                newIndex = playlist.indexOfUri(oldItem.uri);
                                            }
                                        }
                                    }
                                    // -1 (no match, or no playing item) fails isValidIndex and
                                    // leaves the new list's current index as it was loaded.
                                    if (playlist.isValidIndex(newIndex))
                                    {
                                        playlist.setCurrentIndex(newIndex);
                                    }
                                }
                            }
                            if (samePlaylist)
                            {
                                // The loaded list takes over the service's playback state so its
                                // rows show what is really playing.
                                playlist.playerState = audioService.getState();
                            }
                        }
                        if (samePlaylist)
                        {
                            // The service is switched to the new object and told to start from
                            // position 0. This happens whenever the lists are equal, the same
                            // playlist, or the service had none.
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving also makes this list the manager's current playlist, so the next load
                    // or save request sees the merged result.
                    savePlaylist();
                    // A second handoff, driven by the comparison made against the old playlist
                    // before the swap.
                    if (shouldSynchronize)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarState();
                    // The blinker restarts so a paused track keeps flashing its time after the
                    // list is reloaded.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        PlaybackState state = audioService.getState();
                        if (state == PlaybackState.Paused)
                        {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            }
            else if ("com.draletro.dosendev.Audio190656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the saved list cannot be used, the list is rebuilt from resources;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.draletro.dosendev.Audio190656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Uses the same merge as PLAYLIST_LOADED, but without a save (the expand request
                // itself asks for one), without refreshing the seek bar or blinker, and with the
                // spinner hidden even when no playlist came back.
                boolean shouldSynchronize = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        shouldSynchronize = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio190656_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // copy playing track and set current track
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            Playlist.prepareCompare();

                            if (!servicePlaylist.isEqualTo(playlist))
                            {
                                samePlaylist = servicePlaylist.isSamePlaylist(playlist);
                                if (samePlaylist)
                                {
                                    int newIndex = servicePlaylist.getCurrentIndex();
                                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
                                    {
                                        newIndex = -1;
                                        AudioItem oldItem = audioService.getCurrentItem();
                                        if (oldItem != null)
                                        {
                                            newIndex = playlist.indexOf(oldItem);
                                            if (newIndex == -1)
                                            {
                                                newIndex = playlist.indexOfUri(oldItem.uri);
                                            }
                                        }
                                    }
                                    if (playlist.isValidIndex(newIndex))
                                    {
                                        playlist.setCurrentIndex(newIndex);
                                    }
                                }
                            }
                            if (samePlaylist)
                            {
                                playlist.playerState = audioService.getState();
                            }
                        }
                        if (samePlaylist)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (shouldSynchronize)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.draletro.dosendev.Audio190656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.draletro.dosendev.Audio190656.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that PlaylistStatus does not define. Only
                    // ERROR_EXPANDING stops the refresh spinner here; other errors change nothing
                    // on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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
     * Runs on return from the system write-settings screen opened by
     * setSoundWithSettingsPermission. If writing is now allowed, the stored request resumes
     * through setSoundWithPermission, which still checks storage permission. Otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_SET_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play first hands this activity's playlist to the service, so the service
                    // switches to this list even if it was on another. It then starts at the
                    // list's current index, or 0 when there is no playlist; getCurrentIndex is
                    // passed on as is.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio190656.this, audioService.getClass());
                    int startIndex = 0;
                    if (playlist != null)
                    {
                        startIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.draletro.dosendev.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop only send intents; the buttons and seek bar change later,
                    // when the STATE_CHANGED broadcast arrives.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this list, the service moves to the previous track.
                // Otherwise only the local current index moves and the rows repaint; nothing
                // starts playing.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Audio190656.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Same split as previous: the service advances if it owns this list, otherwise the
                // local list advances with AdvanceReason.MANUAL and only the selection changes.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Audio190656.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so a tap from any such mode turns
                // shuffle off.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap steps one place through the cycle OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF, with a toast naming the new mode.
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as the -1 RecyclerView reports for a row no longer in the
        // adapter, are dropped.
        if (position >= 0)
        {
            playTrackAt(position);
        }
    }

    /**
     * Cancels any running lookup and forgets its item. Clearing audioService makes later null
     * checks treat the service as gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Each menu item carries the action as its group id and the track index as its item id;
     * onContextItemSelected reads both back. Track info is offered only for a non-null item. The
     * ringtone entry also needs hasCellularNetwork to be true.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, index, MENU_ORDER_ZERO, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasCellularNetwork())
            {
                menu.add(GROUP_SET_AS_RINGTONE, index, MENU_ORDER_ZERO, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(GROUP_SET_AS_NOTIFICATION_SOUND, index, MENU_ORDER_ZERO, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(GROUP_SET_AS_ALARM_SOUND, index, MENU_ORDER_ZERO, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(GROUP_SHARE, index, MENU_ORDER_ZERO, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateTrackContextMenu. -1 marks an item that is
        // not about a track, which goes to the superclass.
        int index = item.getItemId();
        boolean ret = false;
        if (index != -1)
        {
            ret = true;
            switch (item.getGroupId())
            {
                case GROUP_SHARE:
                {
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String itemInfo = buildListeningText(audioItem);
                                String extraText = itemInfo;
                                // buildListeningText returns "" for an item with no title and no
                                // URI; the app name is shared then.
                                if (extraText.length() == 0)
                                {
                                    String appName = AppInfo.getAppName(this, appNameResId);
                                    extraText = getString(R.string.listening_to, appName);
                                }
                                // A plain-text ACTION_SEND lets the user pick the target app;
                                // nothing is sent if the item or the playlist is missing.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case GROUP_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // Storing the item before showDialog matters: onPrepareDialog reads
                            // trackInfoItem to start the lookup, and shows an error toast if it is
                            // null.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_TASK);
                        }
                    }
                    break;
                }

                // The plain play group and the play-selected group both start the chosen track
                // through playTrackAt.
                case GROUP_PLAY:
                {
                    playTrackAt(index);
                    break;
                }
                case GROUP_PLAY_SELECTED_TRACK:
                {
                    playTrackAt(index);
                    break;
                }

                case GROUP_DELETE_FROM_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // A bound cache service deletes at once. Otherwise a DELETE intent
                            // carries the URI to AudioCacheService.
                            if (cacheService != null)
                            {
                                cacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.draletro.dosendev.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.draletro.dosendev.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case GROUP_DOWNLOAD_TO_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-stream items are queued. The false AUTOPLAY
                        // extra, and the false third argument in the bound path, only fill the
                        // cache without starting playback.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.draletro.dosendev.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.draletro.dosendev.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.draletro.dosendev.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case GROUP_DOWNLOAD_FOR_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Same download as the cache-only case, but with autoplay set to true
                            // in both the bound call and the intent extra.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.draletro.dosendev.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.draletro.dosendev.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.draletro.dosendev.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case GROUP_CANCEL_DOWNLOAD:
                {
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no intent fallback.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case GROUP_PAUSE:
                {
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            // Pause, stop and reset reach the service only if it holds this
                            // playlist and the selected index is its current track.
                            boolean alter = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (alter)
                            {
                                alter = playlist.isCurrentIndex(index);
                            }
                            if (alter)
                            {
                                // Position and auto-resume are reset before pausing, so a later
                                // play does not resume from the old position.
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }
                case GROUP_STOP:
                {
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean alter = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (alter)
                            {
                                alter = playlist.isCurrentIndex(index);
                            }
                            if (alter)
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }
                case GROUP_RESET_TO_BEGINNING:
                {
                    if (audioService != null)
                    {
                        // Reset needs the service bound even for a track that is not current. For
                        // the current track the player seeks to 0 and the cached progress is
                        // cleared. For any other track only the cached progress is cleared, which
                        // needs a bound cache service. The list repaints only when one of these
                        // happened.
                        boolean shouldUpdate = false;
                        if (playlist != null)
                        {
                            boolean alter = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (alter)
                            {
                                alter = playlist.isCurrentIndex(index);
                            }
                            if (alter)
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                shouldUpdate = true;
                                if (cacheService != null)
                                {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                }
                            }
                            else
                            {
                                if (cacheService != null)
                                {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                    shouldUpdate = true;
                                }
                            }
                            if (shouldUpdate)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case GROUP_SET_AS_RINGTONE:
                {
                    if (ringtoneMenuEnabled)
                    {
                        // From API 23 setting a sound first needs the write-settings grant,
                        // obtained through the system screen. Before that, canWriteSettings is
                        // true and only storage permission is checked in setSoundWithPermission.
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_SET_RINGTONE, index);
                        }
                        else
                        {
                            setSoundWithSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                }
                case GROUP_SET_AS_NOTIFICATION_SOUND:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                        else
                        {
                            setSoundWithSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                }
                case GROUP_SET_AS_ALARM_SOUND:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_SET_ALARM_SOUND, index);
                        }
                        else
                        {
                            setSoundWithSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;
                }
                default:
                {
                    ret = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else
        {
            ret = super.onContextItemSelected(item);
        }
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String listeningText = "";
                // When the service has a track, the text comes from its now-playing text (skipping
                // the no-track placeholder), with the URI added for remote items. Example: "Song"
                // on a remote item gives the listening_to text for "Song", a space, then the URI.
                // This branch is used even when the service plays another screen's list.
                if (audioService != null && audioService.hasTrack())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track)))
                    {
                        listeningText = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (listeningText.length() > 0) listeningText += " ";
                        listeningText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningText = buildListeningText(audioItem);
                }

                String extraText = listeningText;
                // Nothing to share falls back to the listening_to string with the app's name.
                if (extraText.length() == 0)
                {
                    String appName = AppInfo.getAppName(this, appNameResId);
                    extraText = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is stored first; the expanded list restores it in
                // updatePlaylistView.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so the superclass also gets these selections
            // after the mode is set.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat changes from the menu need a playlist; without one the item goes to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track:
            {
                // This item only shows a toast; the list does not scroll.
                Toast.makeText(Audio190656.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
            {
                break;
            }
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the lookup item, the info dialog's fields and scroll offset, the refresh flags and the
     * status text under the keys onCreate reads back. The scroll offset is taken from the live
     * view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The player service is bound with a START action only when neither bound nor binding. The
     * cache service is bound on every start, matching onStop's unconditional unbind. Each receiver
     * is created and registered only when its field is null, since onStop unregisters it and
     * clears the field.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting is set before the bind so a second onStart, or playTrackAt, does not
        // bind again before onServiceConnected sets serviceBound.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.draletro.dosendev.audio.action.START", null, Audio190656.this, AudioService.class);
            intent.putExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.draletro.dosendev.broadcast.STATE_CHANGED");
            filter.addAction("com.draletro.dosendev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.draletro.dosendev.broadcast.POSITION_CHANGED");
            filter.addAction("com.draletro.dosendev.broadcast.TRACK_CHANGED");
            filter.addAction("com.draletro.dosendev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.draletro.dosendev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.draletro.dosendev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.draletro.dosendev.Audio190656.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.draletro.dosendev.Audio190656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.draletro.dosendev.Audio190656.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.draletro.dosendev.Audio190656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.draletro.dosendev.Audio190656.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Binding is asynchronous, so at this point audioService may still be the object left from
        // before onStop. The seek bar is refreshed again in onServiceConnected.
        updateSeekBarState();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. The order of unbind and
     * unregister does not matter here, since each is guarded by its own flag or field.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio190656_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView lets updateSeekBarState set the title again on the next start,
        // because it writes the title only while that field is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * The first fully visible row, the player state and the current index are written on every
     * pause, so the list comes back at the same place.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * On return to an expandable list, ads refresh and the list is reloaded to match the manager's
     * status. EXPANDED expands again; SAVED loads the file if it is at most ONE_DAY_MILLIS old.
     * Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio190656_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change restart; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Intentionally does nothing.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * When sharing is enabled, the share item is pinned to the toolbar. The refresh item is kept
     * only for expandable lists. A spinner asked for before the menu existed is shown now, because
     * showRefreshProgress only records the request while refreshMenuItem is null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether the parent named for the "material" key can be reached.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio190656_activity_title);

        // With NO_ID the inflated controls keep the id from their own layout. onToolbarSwatchReady
        // finds them by R.id.music_controls to set the background.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields for updatePlayPauseButtons; the other
        // controls only need their click listener, which routes to onClick.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restored = false;
        // The app name id is looked up once; -1 marks it unset. The share fallback and the
        // track-info code use it.
        if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // restored becomes true when the info dialog was showing or a lookup was pending. An
            // expandable list is then loaded with a maximum age of 0 instead of one day.
            restored = showingTrackInfo;
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restored = restored || (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again at once, so the title does not flash empty
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // True only on a fresh start. It lets the first of onServiceConnected and
        // updatePlaylistView that sees both a playlist and the service start track 0, after which
        // it is cleared.
        firstLaunch = (savedInstanceState == null);

        // When the manager is idle, an expandable list is loaded from its saved file, or a fixed
        // list is built at once from the four resource arrays with id, modes and owner set. When
        // the manager is busy, its current list is adopted if non-empty, and the spinner shows
        // while it expands.
        if (!Audio190656_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio190656_track_types, R.array.Audio190656_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge = (showingTrackInfo || restored) ? 0L : ONE_DAY_MILLIS;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio190656/playlist_664850_417767_190656";
                Playlist.PlaylistExpander newPlaylist = builder.addTracks(this,
                        R.array.Audio190656_track_files,
                        R.array.Audio190656_track_titles,
                        R.array.Audio190656_track_descriptions,
                        R.array.Audio190656_track_types);
                newPlaylist.expandMode = (ExpandMode.AUTOMATIC);
                newPlaylist.shuffleMode = getShuffleMode();
                newPlaylist.repeatMode = getRepeatMode();
                newPlaylist.ownerClassName = (getClass().getName());
                playlist = newPlaylist.build();
                updatePlaylistView();
            }
        }
        else
        {
            Playlist held = Audio190656_PlaylistManager.getCurrentPlaylist();
            if (held != null && held.size() > 0)
            {
                playlist = held;
                updatePlaylistView();
            }
            // Only a fresh start works out the flags again; after a restart they come from the
            // bundle read above.
            if (savedInstanceState == null)
            {
                final boolean actuallyExpandable = Playlist.isExpandable(this, R.array.Audio190656_track_types, R.array.Audio190656_track_files);
                playlistExpandable = actuallyExpandable;
                needRefreshAction = actuallyExpandable;
            }
            if (Audio190656_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adView);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the tint colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * A mutedColor of -1 means the swatch gave none and the controls keep their background.
     * primaryColor goes to applyToolbarColors, where -1 again selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int primaryColor)
    {
        if (mutedColor != -1)
        {
            toolbarColor = mutedColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primaryColor);
    }

    /**
     * DIALOG_INFO inflates the info layout and keeps it in trackInfoView, which onPrepareDialog
     * fills and onSaveInstanceState reads. Both OK and cancel clear showingTrackInfo.
     * DIALOG_TRACK_INFO_TASK is an indeterminate progress dialog. Its cancel stops the task and
     * removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_INFO:
            {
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
            }
            case DIALOG_TRACK_INFO_TASK:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_TASK);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * The managed dialog framework calls this every time a dialog is shown. For DIALOG_INFO it
     * copies the stored fields into the view. For DIALOG_TRACK_INFO_TASK it starts the lookup, so
     * each showing begins a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View headingView, headingLine;
                TextView valueView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                headingLine = trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider line and value together, or hides
                // all three when the value is null or empty; album, year, the stream-metadata
                // block and description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (headingLine != null) headingLine.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (headingLine != null) headingLine.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (headingLine != null) headingLine.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (headingLine != null) headingLine.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out, and
                            // reopens the description at the saved trackInfoScrollY.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (headingLine != null) headingLine.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_TASK)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // A live stream is looked up remotely unless its URI is the last one that failed.
                // A failed URI gets the dialog at once with empty stream info. Other items read
                // tags from an asset or from a file path.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        trackInfoItem = item;
                        WebTrackInfoResultHandler handler = new WebTrackInfoResultHandler(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(handler);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    LocalTrackInfoResultHandler handler = new LocalTrackInfoResultHandler(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(handler);
                        trackInfoTask = task;
                        try
                        {
                            // Asset URIs are relative to the playlist folder when it is set:
                            // folder "music" with uri "a.mp3" opens "music/a.mp3".
                            String fullPath = item.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                            {
                                fullPath = playlist.folder + "/" + fullPath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fullPath);
                            task.execute(fd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Here `this.handler` is the activity's Handler; the plain name
                            // `handler` in this block is the result callback. On failure the
                            // dialog still opens, with only title and description.
                            if (this.handler != null)
                            {
                                this.handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(handler);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // the value was not set, so the task never got launched
                if (handler != null)
                {
                    // The progress dialog is removed from a posted Runnable rather than inside
                    // this call, then a toast reports the failure.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_TRACK_INFO_TASK);
                            Toast.makeText(Audio190656.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so the menu follows changes made with the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                item = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int itemResId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case OFF:
                        itemResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemResId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Static, so it holds the activity only through its own field. It clears the lookup state and
     * closes the progress dialog first. Only a non-null result opens the info dialog, with title
     * and description from the playlist item and album, artist and year from the tags.
     */
    private static final class LocalTrackInfoResultHandler implements TrackInfoCallback {
        private final Audio190656 activity;

        private final AudioItem item;

        public LocalTrackInfoResultHandler(final Audio190656 activity, final AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo result)
        {
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(DIALOG_TRACK_INFO_TASK);
            if (result != null)
            {
                activity.trackInfoTitle = item.title;
                activity.trackInfoAlbum = result.album;
                activity.trackInfoArtist = result.artist;
                activity.trackInfoYear = result.year;
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(DIALOG_INFO);
            }
        }
    }

    /**
     * Receives a remote stream lookup result. The URL of a bad page (-1) or a bad URL (-3) is
     * remembered.
     */
    private static final class WebTrackInfoResultHandler implements RemoteTrackInfoTask.DataListener {
        private final Audio190656 activity;

        private final AudioItem item;

        public WebTrackInfoResultHandler(final Audio190656 activity, final AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onStreamInfo(final StreamInfo info)
        {
            // showTrackInfo posts the dialog work to the activity's handler, so this may be called
            // from any thread.
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(final String url, final int code)
        {
            // remember the failed URI so it is not fetched again
            if (code == -1 || code == -3) activity.lastBadHtml = url;
        }
    }

    /**
     * The task fields are cleared at once. The dialog work goes to the handler, which was created
     * with the activity on the main thread, so the views are touched there. Without a handler
     * nothing is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo result)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_TASK);
                    String newline = System.getProperty("line.separator");
                    // StreamInfo.empty() is compared by identity: the empty info passed for a
                    // failed or skipped lookup gives a plain title and no metadata block.
                    if (result != null && result != StreamInfo.empty())
                    {
                        // A song title is added below the item title after two line separators:
                        // item "Radio" with song "Tune" shows "Radio", a blank line, then "Tune".
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // The metadata block lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line, each through its own format string.
                        StringBuilder builder = new StringBuilder();
                        // streamStatus is an int flag; any non-zero value means online.
                        String status = result.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        builder.append(status).append(newline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        builder.append(currentListeners).append(newline);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        builder.append(peakListeners).append(newline);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        builder.append(maxListeners).append(newline);
                        String bitrate = getString(R.string.metadata_bitrate,
                                result.bitrate);
                        builder.append(bitrate);
                        trackInfoShoutcast = builder.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // For streams, artist, album and year are cleared so values from an earlier
                    // local track do not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(final String html)
    {
        // true if the URI is not the one whose track info last failed
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Marks the track current in the local list. The item is fetched from the adapter, and nothing
     * is sent unless it exists and the service is bound. The whole playlist goes to the service
     * with auto-resume off and the index in the play intent. Clearing trackTitleView lets
     * updateSeekBarState rewrite the title.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = adapter.getItem(index);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.draletro.dosendev.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the player is not bound yet, the same play intent is used to bind; the seek bar
            // is then refreshed in onServiceConnected instead of here.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBarState();
            }
        }
    }

    /**
     * Asks the manager to read the saved list, with maxAge passed as MAX_AGE_MILLISECS. The reply
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAge)
    {
        Intent intent = new Intent("com.draletro.dosendev.Audio190656.PlaylistManager.action.LOAD",
                null, this, Audio190656_PlaylistManager.class);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes out of the binder's serviceReference. From here on,
            // isPlayingCurrentPlaylist can be true and the broadcast handling takes effect.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBarState();
            if (audioService.getState() == PlaybackState.Paused)
            {
                if (blinker != null) blinker.start();
            }
            // An empty service gets this list. If the service holds the same playlist, the
            // activity adopts the service's object and gives it to the adapter, so both share one
            // instance. A different non-empty list in the service is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // On the very first start, track 0 is played once the service connects if it is
                // stopped, or paused on a different playlist; the flag is cleared so this happens once.
                if (firstLaunch)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrackAt(0);
                    }
                    firstLaunch = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache is pointed at this activity's cache file before the sync task reads it.
            // onStop cancels the task.
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };

    /**
     * The manager saves its static current playlist, so this list is stored there first and only
     * then is the SAVE intent sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.draletro.dosendev.Audio190656.PlaylistManager.action.SAVE",
                null, this, Audio190656_PlaylistManager.class);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio190656_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist that has id, modes and owner but no tracks. It then sends
     * the ids of the four resource arrays for the manager to fill it from. The manager is asked to
     * save afterwards, and the spinner runs until EXPANDED or an ERROR_EXPANDING reply.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.draletro.dosendev.Audio190656.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio190656_PlaylistManager.class);
        Playlist.PlaylistExpander newPlaylist = new Playlist.PlaylistExpander(this);
        newPlaylist.playlistId = "Audio190656/playlist_664850_417767_190656";
        newPlaylist.expandMode = (ExpandMode.AUTOMATIC);
        newPlaylist.shuffleMode = getShuffleMode();
        newPlaylist.repeatMode = getRepeatMode();
        newPlaylist.ownerClassName = (getClass().getName());
        Audio190656_PlaylistManager.setCurrentPlaylist(newPlaylist.build());
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190656_track_files);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190656_track_titles);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190656_track_descriptions);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190656_track_types);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void updatePlaylistView()
    {
        // The adapter is created once and later only given the new playlist, so scroll state and
        // row views survive reloads.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio190656));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = Audio190656.this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Restores the scroll position saved by saveListPosition, or the top (0) on first
                // use.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            // Also starts track 0 on a fresh start, but only if the service is already bound.
            // Whichever of this and onServiceConnected runs first with both present clears
            // firstLaunch.
            if (firstLaunch && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // On first start, track 0 plays if the service is stopped, or is paused on a
                // different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
                firstLaunch = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from a preferences file named for AudioActivity, defaulting to OFF;
     * valueOf throws on a stored name RepeatMode does not define. The playlist and service
     * fallbacks are used only when the preferences object is null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode result = null;
        SharedPreferences prefs = Audio190656.this.getSharedPreferences("com.draletro.dosendev.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            String mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(mode);
        }

        if (result == null)
        {
            result = RepeatMode.OFF;
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
        }
        return result;
    }

    /**
     * The mode goes to the service, the local list, the icon and preferences. commit writes
     * synchronously, so getRepeatMode reads the new value right away. A null or empty message
     * shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = Audio190656.this.getSharedPreferences("com.draletro.dosendev.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK has its own icon. ALL_TRACKS reuses the OFF icon, and only the active tint tells
     * the two apart.
     */
    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode result = null;
        SharedPreferences prefs = Audio190656.this.getSharedPreferences("com.draletro.dosendev.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            String mode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(mode);
        }

        if (result == null)
        {
            result = ShuffleMode.SEQUENTIAL;
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
        }
        return result;
    }

    /**
     * Turning shuffle on reorders the local list and repaints it. The service list is reshuffled
     * only if hasSameOrder says it differs from the local order, so a shared or matching list is
     * not reshuffled. SEQUENTIAL only sets the mode and reorders nothing.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                boolean doShuffle = true;
                if (playlist != null)
                {
                    doShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (doShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = Audio190656.this.getSharedPreferences("com.draletro.dosendev.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The SHUFFLE case only changes the tint and keeps whatever drawable is set; the layout or the
     * other cases supply the shuffle icon.
     */
    private void updateShuffleIcon(ShuffleMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * A grant carries out the stored request with pendingTrackIndex. Request codes 1 to 3 map to
     * sound types 1, 2 and 4. The pending fields are reset for every request code, including those
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND:
            {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND:
            {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Needs mounted external storage, a valid index and an item that is not a live stream. A
     * ringtone also needs a phone radio. The item, the playlist folder and the type go to
     * SetRingtoneService. Each failed check ends in a toast instead.
     */
    private void setTrackAsSound(int index, final int soundType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        if (hasCellularNetwork() || soundType != RINGTONE_TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.draletro.dosendev.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.draletro.dosendev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.draletro.dosendev.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                        else
                        {
                            // can't set ringtones on wi-fi
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // can't set a live stream as the ringtone
                        String soundTypeName = getSoundTypeName(soundType);
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String soundTypeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three sound types to their display strings for the error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String result = null;
        switch (type)
        {
            case RINGTONE_TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                result = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM_SOUND:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Builds e.g. "Title (Artist, Album, 1999)", omitting empty parts and the parentheses when all
     * are empty. Streams get their URI appended, an untitled item falls back to its URI, and a
     * non-empty result is wrapped in R.string.listening_to; an empty one is returned as "".
     */
    private String buildListeningText(AudioItem item)
    {
        // Starts empty so a null item ends up as "" and is not wrapped.
        String listeningText = "";
        if (item != null)
        {
            listeningText = item.title;
            if (listeningText != null && listeningText.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in the order artist, album, year. Example: title
                // "Song", album "LP", year "1999", no artist gives "Song (LP, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    listeningText += " (";
                    if (hasArtist)
                    {
                        listeningText += artist;
                        if (hasAlbum)
                        {
                            listeningText += ", " + album;
                        }
                        if (hasYear)
                        {
                            listeningText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        listeningText += album;
                        if (hasYear)
                        {
                            listeningText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        listeningText += year;
                    }
                    listeningText += ")";
                }
                if (item.isRemote())
                {
                    if (listeningText.length() > 0) listeningText += " ";
                    listeningText += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                listeningText = item.uri;
            }
            else
            {
                listeningText = "";
            }
        }

        // The empty check lets callers detect "" and choose their own fallback text.
        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : listeningText;
    }

    /**
     * -1 in both fields means no set-as-sound request is waiting. Every branch of the permission
     * flow resets them to -1 once it finishes or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private void setSoundWithPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        // The track index is stored in pendingTrackIndex so it survives the permission dialog.
        pendingTrackIndex = index;
        // Checks storage permission before setting a sound. If it is missing, the request goes
        // either through a rationale dialog or straight to the system prompt. If it is held, the
        // sound is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            boolean explainPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (explainPermission)
            {
                String text = getString(R.string.file_save_permission_request);
                showConfirmDialog(text,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read here because the dialog
                                        // answer comes after this method has returned. The grant
                                        // result arrives in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio190656.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // the callback method gets the request user permission's result
            }
        }
        else
        {
            // Permission already held: the request code picks the sound type directly, and an
            // unknown code does nothing before the fields reset.
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    setTrackAsSound(index, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(index, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setTrackAsSound(index, RINGTONE_TYPE_ALARM_SOUND);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setSoundWithSettingsPermission(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String text = getString(R.string.write_settings_permission_request);
        showConfirmDialog(text,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen that grants write-settings to this package.
                            // The pending fields stay set so onActivityResult can resume the
                            // request.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.draletro.dosendev"));
                            startActivityForResult(intent, REQUEST_SET_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
        // the result comes back in onActivityResult
    }

    /**
     * One listener serves both buttons and tells them apart by `which`. The cancel listener covers
     * back-button or outside-tap dismissal, where neither button fires.
     */
    private void showConfirmDialog(String text,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // A single Toast is reused, so a second call replaces the text of the visible toast
            // instead of queueing another.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The active color comes from the swatch or, for -1, from the toolbar theme's text color. The
     * inactive color comes from the theme's secondary text color and equals the active one when
     * the theme attribute is missing. Shuffle and repeat start inactive; their update methods tint
     * them active when on.
     */
    private void applyToolbarColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                activeTintColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
            }
        }
        else
        {
            activeTintColor = swatchColor;
        }
        inactiveTintColor = activeTintColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeResId), activeTintColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeTintColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeTintColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeTintColor);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Both must be present and the service's playlist must be the same playlist. Most UI
        // updates from the service depend on this.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 write-settings is granted at install time, so no runtime check is needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularNetwork()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Treats a missing TelephonyManager as having a radio. Only a phone type of
        // PHONE_TYPE_NONE counts as no cellular network.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFilePresent(String uri)
    {
        // Checks the file system, which CacheSyncTask calls from its background thread. An empty
        // or null URI or an unbound cache service gives false.
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getPath(uri)).exists();
    }

    private void updatePlayPauseButtons(boolean showPause)
    {
        // Pause is shown only while the service plays this list; otherwise the play button shows
        // even while another list plays. One of the two buttons is visible at a time.
        showPause = showPause && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The seek bar is enabled only while the service plays this list. The bar maximum is the track
     * duration, and a position of -1 shows as 0 at 0:00. While playing, progressUpdater is started
     * one second later. The listener is set again on each call.
     */
    private void updateSeekBarState()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null)
                        {
                            // A user drag moves playback only while the service plays this list;
                            // the time label follows the thumb in either case.
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                boolean showPause = audioService.isPlaying();
                updatePlayPauseButtons(showPause);
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTime(String value)
    {
        // The view is looked up once and cached; onStop leaves this field set.
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    /**
     * True while the info dialog is up. It is saved and restored so a recreated activity fills the
     * dialog again.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Ids for showDialog and removeDialog; anything else goes to the superclass in onCreateDialog.
     */
    public static final int DIALOG_INFO = 2;
    public static final int DIALOG_TRACK_INFO_TASK = 3;

    /**
     * The manager gets the playlist file name with every request, and the cache service gets the
     * cache file name through switchCache.
     */
    private static final String PLAYLIST_FILENAME = "Audio190656_playlist.json";
    private static final String CACHE_FILENAME = "Audio190656_cache.dat";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, the maximum age passed when loading a saved
     * list.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    private static final int MENU_ORDER_ZERO = 0;

    /**
     * Context-menu group ids name the action; the item id in the same menu entry carries the track
     * index.
     */
    private static final int GROUP_SET_AS_RINGTONE = 1;
    private static final int GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_FOR_PLAY = 11;
    private static final int GROUP_DOWNLOAD_TO_CACHE = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_SELECTED_TRACK = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_TO_BEGINNING = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    /**
     * The same codes serve as permission request codes and as pendingRequestCode values. 50 keeps
     * the write-settings activity result apart from them.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_SET_WRITE_SETTINGS = 50;

    /**
     * Sent as the RINGTONE_TYPE extra to SetRingtoneService; getSoundTypeName maps each to its
     * display name.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * -1 until onCreate looks up the app name resource.
     */
    int appNameResId = -1;

    /**
     * The refresh menu item, null before the menu exists or when refresh is removed.
     * startProgressWhenReady records a spinner request made while it was null.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Shows the spinner in place of the refresh icon, or records the request so
     * onCreateOptionsMenu can show it once the item exists.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a finished expand does not start a
     * spinner later.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private Toast toast = null;

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row, or 0 when none is, so a list scrolled mid-row still
            // restores near the same place.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = Audio190656.this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Placeholder tints until applyToolbarColors sets them from the theme or swatch.
     */
    private int activeTintColor = 0xDFFFFFFF;
    private int inactiveTintColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * serviceBound is set in onServiceConnected; serviceStarting covers the gap between
     * bindService and that callback. onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * All five share and set-as-sound entries start enabled, and nothing in this class switches
     * them off.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The item whose info is being fetched. It is Parcelable so it can go into the saved state
     * under "GettingTrackInfo".
     */
    AudioItem trackInfoItem;

    /**
     * Text of the info dialog, filled by the result handlers and showTrackInfo and saved across
     * restarts.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The last title text passed to setTrackTitle; it is saved, and compared with the no-track
     * string to decide when to blank.
     */
    private String statusText;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flips on each blinker tick so the elapsed time alternates between shown and hidden.
     */
    private boolean blinkOn = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio190656.PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity, so posted Runnables run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set from the default display in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Runs on each blinker tick while paused. The places that stop it set the time view visible
     * again, so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stores the text in statusText even when the view is missing, so onSaveInstanceState can
     * still keep it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private boolean retainingInstance;

    /**
     * Ticks once a second while the service is playing and stops rescheduling once it is not. A -1
     * position is passed to setProgress, which clamps it to the bar's minimum, and the label shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings the cache state of the playlist's items in line with the
     * cached files and the player's state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Runs off the main thread. It clears the downloaded flag of any item whose file is gone
         * or whose storage is unavailable. It starts queued downloads when auto-download is on,
         * moves stale PLAYING or STREAMING markers to STOPPED, and marks the service's current
         * item. The return value is true if anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed;
            if (playlist != null && cacheService != null)
            {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, the current item is compared with an
                    // empty placeholder, so no item here is marked playing.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (cacheService.contains(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(storageAvailable && isCachedFilePresent(uri)))
                                {
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued item downloads only when auto-download is enabled and
                                // the item is a downloadable non-stream. Other items keep their
                                // QUEUED state.
                                if (canDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent))
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked STREAMING or PLAYING by isStreaming, or
                            // PAUSED, on every pass. So a playing or paused service item always
                            // makes this pass report a change.
                            if (samePlaylist && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded flags are checked against the files.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && isCachedFilePresent(uri)))
                            {
                                cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Repaints only for a pass that was not cancelled and changed something, so a task
            // cancelled in onStop leaves the list alone.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
