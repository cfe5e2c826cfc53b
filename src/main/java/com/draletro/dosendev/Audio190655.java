/*
 * Runs a playlist screen with play, pause and seek controls, driving playback through a bound
 * AudioService and caching through a bound AudioCacheService. Playlists come from resource arrays
 * or from Audio190655_PlaylistManager, which is asked by service intents to load, expand or save
 * and answers with broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers three receivers, and onStop undoes that, so the service fields may be null in between.
 * Ringtone actions pass a write-settings step and a storage-permission step, tracked by two
 * pending fields. Track info is fetched by background tasks and kept across recreation in saved
 * state.
 */
package com.draletro.dosendev;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity is the click listener for the control bar buttons and the track click and menu
 * listener for PlaylistAdapter; refreshAdapter passes this same instance three times when it
 * builds the adapter.
 */
public class Audio190655 extends AndromoActivity implements View.OnClickListener,
                                PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
  /**
   * Used only with startActivityForResult for the system write-settings screen, and recognised
   * again in onActivityResult. It differs from the storage codes 1 to 3, which return through
   * onRequestPermissionsResult.
   */
  private final static int CONFIRM_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

  /**
   * Each storage request code stands for one RingtoneManager type. requestStoragePermission and
   * onRequestPermissionsResult both translate 1, 2 and 3 into TYPE_RINGTONE, TYPE_NOTIFICATION and
   * TYPE_ALARM, so these values must stay distinct from each other and from 50.
   */
  private final static int STORAGE_PERMISSION_MY_RINGTONE_REQUEST_CODE = 1;
  private final static int STORAGE_PERMISSION_MY_NOTIFICATION_SOUND_REQUEST_CODE = 2;
  private final static int STORAGE_PERMISSION_MY_ALARM_REQUEST_CODE = 3;
  /**
   * pendingRequestCode and pendingTrackPosition stay -1 while nothing is pending. Every dialog
   * button, cancel path and permission result resets both to -1, so a later result cannot reuse an
   * old choice.
   */
  private int pendingRequestCode = -1;
  /**
   * This holds the playlist position of the track, not a RingtoneManager type.
   * The position is passed on as the first argument of setAsRingtone.
   */
  private int pendingTrackPosition = -1;

  /**
   * Stays -1 until onCreate resolves it with AppInfo.getAppNameResId. It is read when a share text
   * would otherwise be empty, so the app name can be shared instead.
   */
  int appNameResId = -1;

  private static boolean sAllowed = true;
  /**
   * Static, so one helper serves every instance of this activity; isParentReachable asks it about
   * the "material" parent.
   */
  private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;

  private int toolbarSwatch;
  private TextView trackTitleView;
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  /**
   * Created on the first showToast call and then reused, so quick taps on the shuffle or repeat
   * buttons replace the shown text instead of queueing new toasts.
   */
  private Toast toast = null;
  /**
   * Both colours start equal. applyToolbarColors replaces them from the toolbar theme or the
   * swatch; the indicators use inactiveColor for their off states and normalColor for their on
   * states.
   */
  private int normalColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;

  /**
   * Set in onServiceConnected from the binder and cleared in onDestroy. It can be null before the
   * first connection, so most callers check it first.
   */
  private AudioService audioService;
  /**
   * serviceBound is true once the connection has arrived. serviceBindRequested marks a bindService
   * call whose connection may still be pending. onStart and playTrackAt read both flags so they do
   * not bind twice, and onStop unbinds when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  /**
   * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
   * checks them again before acting.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;

  /**
   * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false,
   * the item is removed from the menu.
   */
  private boolean showShareAction = true;
  private MenuItem refreshMenuItem;
  /**
   * True when the playlist can be expanded from its resources. It decides whether the refresh item
   * stays in the options menu, and it is saved and restored with the instance state.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;

  /**
   * Records a spinner that was requested before the refresh menu item existed. onCreateOptionsMenu
   * replays it once the item is found, and it survives recreation under
   * "StartProgressWhenActionReady".
   */
  private boolean progressPending;
  /**
   * Set to true in onRetainCustomNonConfigurationInstance and back to false in the next onPause.
   */
  private boolean retainingInstance;

  /**
   * Replaced in onStart by the value from PodcastPreferences.getPlayerType.
   */
  private PlayerType streamType = PlayerType.STREAM;

  /**
   * The list shown by the adapter. It can be replaced by the service's own instance in
   * onServiceConnected, or by the manager's playlist when a load or expand broadcast arrives.
   */
  private Playlist playlist;
  /**
   * The item whose info is being fetched. It is non-null while the GET_TRACK_INFO progress dialog
   * waits, and onSaveInstanceState stores it as "GettingTrackInfo" so the lookup can be resumed.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info task, kept so that cancelling the progress dialog or destroying the activity
   * can stop it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * When true, the trackInfo fields below hold the content of the SHOW_TRACK_INFO dialog. Both
   * this flag and those fields are saved, so the dialog can be filled again after recreation.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The uri of the last stream whose status page failed. isNewHtml compares against it to skip a
   * repeat lookup. It is volatile, so a write made on any thread is visible to the next read.
   */
  volatile String lastBadHtml;

  /**
   * True only after a fresh create. refreshAdapter and onServiceConnected each clear it the first
   * time they find both a playlist and a service, so the first-track autoplay runs at most once.
   */
  private boolean needsPlaylistRefresh;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * Started when the cache service connects and cancelled in onStop.
   */
  private PlaylistCacheTask cacheTask;

  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheLoader pendingTask;

  /**
   * Both buttons share one listener, which tells them apart by the which argument. The cancel
   * listener covers the back key and touches outside the dialog, where neither button fires.
   */
  private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener buttonListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(Audio190655.this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonListener)
        .setNegativeButton(android.R.string.cancel, buttonListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Stores the pending request before the dialog is shown. OK opens the system write-settings
   * screen, whose result returns to onActivityResult with code 50. That handler then calls
   * requestStoragePermission with the stored pair, so the user continues to the storage step
   * without tapping the menu again.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackPosition = position;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(
        message,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The data uri names this package, so the settings screen opens this app's own
                // entry.
                intent.setData(Uri.parse("package:com.draletro.dosendev"));
                startActivityForResult(intent, CONFIRM_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
          }
        });
  }

  /**
   * This method has three outcomes. If storage is already granted, it acts at once and clears the
   * pending pair. If the system wants a rationale, it shows a dialog before asking. Otherwise it
   * asks at once. For example, position 4 with code 2 and the permission granted calls
   * setAsRingtone(4, TYPE_NOTIFICATION).
   */
  private void requestStoragePermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackPosition = position;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The listener reads pendingRequestCode when the button is clicked, so the
                    // request carries the code stored at the top of this method.
                    // onRequestPermissionsResult then sees the same code and uses
                    // pendingTrackPosition.
                    ActivityCompat.requestPermissions(Audio190655.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
              }
            });
      } else {
        // Here requestCode goes straight to the system. The result comes back in
        // onRequestPermissionsResult, which reads pendingTrackPosition set above.
        ActivityCompat.requestPermissions(this, new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        // The callback method gets the
        // result of the request.
      }
    } else {
      // This branch runs when the permission is already granted. A code other than 1 to 3 matches
      // no case, and the pending pair is still cleared below.
      switch (requestCode) {
        case STORAGE_PERMISSION_MY_RINGTONE_REQUEST_CODE:
          setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case STORAGE_PERMISSION_MY_NOTIFICATION_SOUND_REQUEST_CODE:
          setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case STORAGE_PERMISSION_MY_ALARM_REQUEST_CODE:
          setAsRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackPosition = -1;
    }
  }

  /**
   * The checks run in order: external storage mounted, playlist present, valid index, item not a
   * live stream, and telephony for the ringtone type only. Each failure shows its own toast. On
   * success, the item, the playlist folder and the type go to SetRingtoneService, whose result
   * broadcasts reach SetRingtoneReceiver.
   */
  private void setAsRingtone(int position, int ringtoneType) {
    String externalStorageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position)
            : null;
        if (item != null) {
          if (!item.type.isLiveStream()) {
            // Only TYPE_RINGTONE depends on hasTelephony(). Notification and alarm sounds are
            // passed to SetRingtoneService on any device.
            if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.draletro.dosendev.SetRingtoneService.AUDIO_ITEM", item);
              // The folder is sent with the item. onPrepareDialog also prefixes asset uris with
              // the folder when it opens them.
              String folder = playlist.folder;
              intent.putExtra("com.draletro.dosendev.SetRingtoneService.AUDIO_FOLDER", folder);
              intent.putExtra("com.draletro.dosendev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Turns a RingtoneManager type into the label used in toast messages. Every caller in this class
   * passes one of the three handled types; any other value throws IllegalArgumentException.
   */
  private String ringtoneTypeName(int ringtoneType) {
    String ringtoneName;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        ringtoneName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        ringtoneName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        ringtoneName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return ringtoneName;
  }

  /**
   * Asks the manager service to read the saved playlist file. maxAgeMillis limits how old that
   * copy may be: onCreate passes one day, or 0 when track info is being restored. The answer
   * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    // loadPlaylist, savePlaylist and expandPlaylist build the same file name, so all three work on
    // one saved playlist.
    String filename = "Audio190655" + "_playlist.json";
    Intent intent = new Intent(
        "com.draletro.dosendev.Audio190655.PlaylistManager.action.LOAD",
        null,
        Audio190655.this,
        Audio190655_PlaylistManager.class);
    intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The intent carries only the file name. The playlist itself is handed to the manager through
   * its static setCurrentPlaylist slot just before the service is started, so that order matters.
   */
  private void savePlaylist() {
    String filename = "Audio190655" + "_playlist.json";
    Intent intent = new Intent(
        "com.draletro.dosendev.Audio190655.PlaylistManager.action.SAVE",
        null,
        Audio190655.this,
        Audio190655_PlaylistManager.class);
    intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", filename);
    Audio190655_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Builds an empty playlist with the id, shuffle and repeat modes and owner class, and places it
   * in the manager's static slot. The intent carries the resource ids of the track arrays so the
   * manager can fill the list, then save it because of SAVE_AFTER_EXPANDING. The spinner stays
   * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist() {
    String filename = "Audio190655" + "_playlist.json";

    Intent intent = new Intent(
        "com.draletro.dosendev.Audio190655.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio190655_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // onCreate's non-expandable branch builds its playlist with this same id.
    expander.playlistId = "Audio190655" + "/playlist_664850_417767_190655";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio190655_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190655_track_files);
    intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190655_track_titles);
    intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190655_track_descriptions);
    intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190655_track_types);
    intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Called when a new playlist instance arrives. If the service holds a different playlist, the
   * method returns and the service keeps it. If the service holds the same playlist with different
   * content, the new list's current index is moved to the service's track before the state is
   * copied and the list is handed over. If the service has no playlist, the new one is handed over
   * directly.
   */
  private void syncServicePlaylist(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareCompare();
        // Both callers pass this.playlist, so the field and the parameter are the same object
        // here. An equal list skips straight to copying the player state.
        if (!servicePlaylist.isEqualTo(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          } else {
            // The service's own index is trusted only when its item matches the service's current
            // item. Otherwise the item is searched for, first as an item and then by uri. For
            // example, if the service is at index 3 holding the current track, the new list's
            // current index becomes 3; an index of -1 leaves the new list unchanged.
            int newIndex = -1;
            int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
            if (servicePlaylistIndex != -1 &&
                AudioItem.areSame(
                    servicePlaylist.getItem(servicePlaylistIndex),
                    audioService.getCurrentItem())) {
              newIndex = servicePlaylistIndex;
            } else {
              AudioItem item = audioService.getCurrentItem();
              if (item != null) {
                newIndex = playlist.indexOf(item);
                if (newIndex == -1) {
                  newIndex = playlist.indexOfUri(item.uri);
                }
              }
            }
            if (playlist.isValidIndex(newIndex)) {
              playlist.setCurrentIndex(newIndex);
            }
          }
        }
        playlist.playerState = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      // startPosition is reset to 0 whenever the service is given a playlist. The same pairing is
      // repeated at each setPlaylist call in this class.
      audioService.startPosition = 0;
    }
  }

  /**
   * Builds the adapter on first use and later only swaps its playlist. It then restores the scroll
   * position that savePlaybackPosition wrote as "listIndex" (0 when nothing was saved), and runs
   * the one-time autoplay described at needsPlaylistRefresh.
   */
  private void refreshAdapter() {
    if (recycler != null) {
      if (recycler.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(
            this,
            this,
            this,
            playlist,
            R.layout.audio_list_row_audio190655);
        recycler.setAdapter(adapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }

      // Autoplay starts track 0 when the service is stopped, or when it is paused on another
      // playlist. A service that is playing, or paused on this same list, is left alone. The flag
      // is cleared either way, so later refreshes do not restart playback.
      if (needsPlaylistRefresh && playlist != null && audioService != null) {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !sameList)) {
          playTrackAt(0);
        }
        needsPlaylistRefresh = false;
      }
    }
  }

  /**
   * Negative positions, such as a row that no longer has an adapter position, are ignored.
   */
  @Override
  public void onTrackClick(int position) {
    if (position >= 0) {
      playTrackAt(position);
    }
  }

  /**
   * Each entry's group id names the action and its item id is the track position, which is how
   * onContextItemSelected recovers both. The track-info entry is added only when the item exists.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also depends on hasTelephony(). Notification and alarm entries depend
      // only on their allow flags.
      if (allowRingtone && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (allowNotificationSound) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (allowAlarmSound) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (allowShare) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The refresh item is kept in refreshMenuItem so showRefreshProgress and hideRefreshProgress can
   * swap its action view. A spinner requested before this menu existed is replayed here. Without a
   * refresh action the field is nulled, and spinner requests are only recorded in progressPending.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels any running track-info task and drops the references to the pending item and the
   * service, after the superclass has run its own teardown.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  /**
   * The repeat cases count as handled only when a playlist exists. The shuffle cases leave handled
   * false, so those items also reach super.onOptionsItemSelected after the mode has been changed.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getStopAction(),
              null,
              this,
              audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.refresh:
        savePlaybackPosition();
        expandPlaylist();
        handled = true;
        break;
      // The share text is built in this order: the service's now-playing title, plus the uri of a
      // remote track; otherwise the playlist's current item through describeItem; otherwise the
      // app name. For example, a remote track titled T becomes the listening_to text for T
      // followed by a space and the track uri.
      case R.id.share: {
        String contentText = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          // The no_track text is the placeholder this class shows for an empty now-playing text,
          // so it is not shared as a title.
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            contentText = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (contentText.length() > 0) {
              contentText += " ";
            }
            contentText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1){
          contentText = describeItem(playlist.getCurrentItem());
        }
        if (contentText.length() == 0) {
          String appName = AppInfo.getAppName(this, appNameResId);
          contentText = getString(R.string.listening_to, appName);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, contentText);
        startActivity(intent);
        handled = true;
        break;
      }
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
    }
    return handled || super.onOptionsItemSelected(item);
  }


  /**
   * Each ringtone action first asks whether settings can be written. If they can, it goes straight
   * to the storage step; if not, it goes through requestWriteSettingsPermission. A group id with
   * no case here falls through to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    boolean handled = false;
    // Context menu items store the track position as their item id and the action as their group
    // id. The ids 1–4 and 6 are added in onCreateTrackContextMenu.
    int position = menuItem.getItemId();
    // An item with id -1 carries no track position and goes to the superclass.
    if (position != -1) {
      switch (menuItem.getGroupId()) {
        case 1:
          if (allowRingtone) {
            if (canWriteSettings()) {
              requestStoragePermission(STORAGE_PERMISSION_MY_RINGTONE_REQUEST_CODE, position);
            } else {
              requestWriteSettingsPermission(STORAGE_PERMISSION_MY_RINGTONE_REQUEST_CODE, position);
            }
          }
          handled = true;
          break;
        case 2:
          if (allowNotificationSound) {
            if (canWriteSettings()) {
              requestStoragePermission(STORAGE_PERMISSION_MY_NOTIFICATION_SOUND_REQUEST_CODE, position);
            } else {
              requestWriteSettingsPermission(STORAGE_PERMISSION_MY_NOTIFICATION_SOUND_REQUEST_CODE, position);
            }
          }
          handled = true;
          break;
        case 3:
          if (allowAlarmSound) {
            if (canWriteSettings()) {
              requestStoragePermission(STORAGE_PERMISSION_MY_ALARM_REQUEST_CODE, position);
            } else {
              requestWriteSettingsPermission(STORAGE_PERMISSION_MY_ALARM_REQUEST_CODE, position);
            }
          }
          handled = true;
          break;
        case 4:
          if (allowShare) {
            String contentText = null;
            Intent intent = null;
            if (playlist != null) {
              AudioItem item = playlist.getItem(position);
              if (item != null) {
                contentText = describeItem(item);
                // describeItem returns an empty text for an item with no title and no uri, so the
                // app name is shared then.
                if (contentText.length() == 0) {
                  String appName = AppInfo.getAppName(this, appNameResId);
                  contentText = getString(R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, contentText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          handled = true;
          break;
        // Only the item is stored here. showDialog then triggers onPrepareDialog, which starts the
        // actual lookup for pendingTrackItem.
        case 6: { // Show track info.
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              item.type.isLiveStream();
              pendingTrackItem = item;
              showDialog(GET_TRACK_INFO);
            }
          }
          handled = true;
          break;
        }
        // Groups 11 and 12 both download a non-stream item and differ in the third download
        // argument, which matches the AUTOPLAY extra: true for 11 and false for 12. Without a
        // bound cache service, the same request is sent as an intent to AudioCacheService.
        case 11: {   // Cache and start streaming.
          if (playlist != null) {
              AudioItem item = playlist.getItem(position);
              if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.download(item.uri, false, true);
                } else {
                  Intent intent = new Intent(
                      "com.draletro.dosendev.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
                  intent.putExtra("com.draletro.dosendev.extra.FROM_URI", item.uri);
                  intent.putExtra("com.draletro.dosendev.extra.AUTOPLAY", true);
                  startService(intent);
                }
              }
            }
          handled = true;
          break;
        }
        case 12: {
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(item.uri, false, false);
              } else {
                Intent intent = new Intent(
                    "com.draletro.dosendev.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.draletro.dosendev.extra.FROM_URI", item.uri);
                intent.putExtra("com.draletro.dosendev.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          handled = true;
          break;
        }
        // Cancelling needs the bound cache service. Without it the tap is consumed and nothing
        // happens.
        case 13: { // Cancel download.
          if (playlist != null && cacheService != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              cacheService.cancelDownload(item.uri);
            }
          }
          handled = true;
          break;
        }
        // Groups 14 and 15 both play the track at the chosen position.
        case 14:
          playTrackAt(position);
          handled = true;
          break;
        case 15:
          playTrackAt(position);
          handled = true;
          break;
        case 16: { // Pause playback.
          // Pause and stop act only when the service is playing this list and the position is
          // the current track. Otherwise the tap is consumed and nothing happens.
          boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (isCurrentTrack) {
            // startPosition is reset and auto-resume is turned off before the pause intent, so the
            // service does not resume from an old position.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPauseAction(),
                null,
                this,
                audioService.getClass());
            startService(intent);
          }
          handled = true;
          break;
        }
        case 17: { // Stop playback.
          boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (isCurrentTrack) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getStopAction(),
                null,
                this,
                audioService.getClass());
            startService(intent);
          }
          handled = true;
          break;
        }
        // Only the current track of the list the service is playing is rewound with seekTo(0). The
        // cached progress for the uri is reset whenever the cache service is bound, and the list
        // is redrawn so the row shows the reset.
        case 18: { // Start over.
          if (audioService != null && playlist != null) {
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position);
            if (isCurrentTrack) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);

            }
            if (isCurrentTrack || cacheService != null) {
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
              }
              RecyclerView.Adapter adapter = recycler.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;
        }
        // Like the download cases, this uses the bound cache service when present and otherwise
        // sends a DELETE intent to AudioCacheService.
        case 19: { // Delete cached file.
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              if (cacheService != null) {
                cacheService.deleteCached(item.uri);
              } else {
                Intent intent = new Intent("com.draletro.dosendev.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.draletro.dosendev.extra.FROM_URI", item.uri);
                startService(intent);
              }
            }
          }
          handled = true;
          break;
        }
        default:
          return super.onContextItemSelected(menuItem);
      }
    } else {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  /**
   * Play hands this list to the service first, so TRACK_INDEX refers to this list; without a
   * playlist the index is 0. Prev and next go to the service only while it plays this list.
   * Otherwise they just move this list's current index and redraw the rows, with no playback.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int index = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.draletro.dosendev.extra.TRACK_INDEX", index);
          intent.putExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isServicePlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isServicePlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each step
        // shows a toast naming the new mode.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache task, unbinds both services, and unregisters the receivers.
   * trackTitleView and seekBar are dropped so later calls find them again; the title is reloaded
   * because updateSeekBar sets it only while trackTitleView is null.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio190655_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    unbindService(cacheConnection);
    cacheService = null;

    if (serviceBound || serviceBindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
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
    hideRefreshProgress();
  }

  /**
   * Writes the scroll index, player state and current track to preferences on every pause, so
   * refreshAdapter can scroll back later.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaybackPosition();
    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * When an expandable screen returns from being stopped, the manager's saved status decides the
   * next step: EXPANDED expands again from resources, SAVED reloads the file if it is at most a
   * day old, and any other status changes nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio190655_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAge);
      }
    }
  }

  /**
   * The scroll offset is read from the live dialog view only while the info dialog is showing. The
   * text fields are saved in any case, so onPrepareDialog can refill the dialog after recreation.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance () {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Ids for the managed dialogs opened with showDialog: SHOW_TRACK_INFO displays the fetched info,
   * and GET_TRACK_INFO is the progress dialog shown during a lookup.
   */
  private final static int SHOW_TRACK_INFO = 2;
  private final static int GET_TRACK_INFO = 3;

  /**
   * SHOW_TRACK_INFO keeps its inflated view in trackInfoView, so onPrepareDialog and
   * onSaveInstanceState can reach its subviews, and both of its exits clear showingTrackInfo.
   * Cancelling GET_TRACK_INFO stops the task and removes the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case SHOW_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView);
        dialog = builder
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
      case GET_TRACK_INFO: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              // removeDialog, rather than dismissing, discards the managed dialog, so the next
              // showDialog builds a new one and onPrepareDialog starts a fresh lookup.
              removeDialog(GET_TRACK_INFO);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Runs on every show of a managed dialog. For SHOW_TRACK_INFO, each section (artist, album,
   * year, stream status, description) shows its heading, divider and text only when its field is
   * non-empty; otherwise all three are hidden. For GET_TRACK_INFO, it starts the lookup.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == SHOW_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
        } else {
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
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
        } else {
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
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
        } else {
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
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posting defers the scroll until after the pending layout pass, so the saved offset
              // is applied to content that has been measured.
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == GET_TRACK_INFO) {
      // Live streams query their status page unless the uri matches lastBadHtml, in which case the
      // dialog shows only the item's own text. Other items are read by AssetInfoTask for bundled
      // assets or by FileInfoTask otherwise. Each path stores its task so the cancel and destroy
      // paths can stop it.
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingTrackItem = item;
            RemoteTrackInfoTask.DataListener callback = new RemoteTrackInfoTask.DataListener() {
              @Override
              public void onStreamInfo(StreamInfo streamInfo) {
                // A missing result or a bitrate of 0 counts as no usable info. The progress dialog
                // is then removed through the handler without opening the info dialog.
                if (streamInfo != null && streamInfo.bitrate != 0) {
                  showTrackInfo(item, streamInfo);
                } else {
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  if (handler != null) {
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(GET_TRACK_INFO);
                      }
                    });
                  }
                }
              }

              @Override
              public void onError(String url, int code) {
                // A bad status page (-1) or URL (-3) is remembered, so isNewHtml skips it next time.
                if (code == -1 || code == -3) {
                  lastBadHtml = url;
                }
              }
            };
            // The task is assigned to trackInfoTask before it runs, so a cancel that arrives right
            // away still finds it.
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
            trackInfoTask = task;
            task.execute(item.uri);
          } else {
            showTrackInfo(item, StreamInfo.empty());
          }
        } else {
          pendingTrackItem = item;
          // The callback fills the dialog fields from the item and from the TrackInfo result. A
          // null result gives empty artist, album and year, and each of those sections is then
          // hidden by the SHOW_TRACK_INFO branch above.
          TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              removeDialog(GET_TRACK_INFO);
              trackInfoTask = null;
              pendingTrackItem = null;
              trackInfoTitle = item.title;
              trackInfoArtist = info != null ? info.artist : "";
              trackInfoAlbum = info != null ? info.album : "";
              trackInfoYear = info != null ? info.year : "";
              trackInfoShoutcast = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(SHOW_TRACK_INFO);
            }
          };
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
              // Asset paths are relative to the playlist folder when it has one. For example,
              // folder "music" with uri "a.mp3" opens "music/a.mp3".
              String uri = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                uri = folder + "/" + uri;
              }
              AssetFileDescriptor descriptor = getAssets().openFd(uri);
              task.execute(descriptor);
            } catch (IOException e) {
              e.printStackTrace();
              // The dialog then shows only the item's title and description.
              showTrackInfo(item, StreamInfo.empty());
            }
          } else {
            FileInfoTask task = new FileInfoTask(callback);
            trackInfoTask = task;
            task.execute(item.uri);
          }
        }
      } else {
        // With no pending item, such as a dialog re-shown after the lookup finished, the progress
        // dialog removes itself and the user is told there is no track info.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(GET_TRACK_INFO);
              Toast.makeText(Audio190655.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  /**
   * The checked shuffle and repeat entries come from the modes stored in preferences, not from the
   * playlist object, so the menu matches what the indicator buttons show.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Update shuffle mode.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    // Update repeat mode.
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id;
        switch (mode) {
          // The default label is placed with OFF, so any unexpected mode checks the off entry.
          default:
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * After the settings screen closes, the write check runs again. A grant continues with the
   * stored request only when both pending values are set; a refusal clears them.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case CONFIRM_WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
        if (canWriteSettings()) {
          // Now continue after granting write settings permission. Request storage permission as needed.
          if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
            requestStoragePermission(pendingRequestCode, pendingTrackPosition);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackPosition = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * grantResults can be empty when the request is interrupted, so the length is checked before
   * reading it. The pending pair is cleared after every result, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case STORAGE_PERMISSION_MY_RINGTONE_REQUEST_CODE: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case STORAGE_PERMISSION_MY_NOTIFICATION_SOUND_REQUEST_CODE: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case STORAGE_PERMISSION_MY_ALARM_REQUEST_CODE: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackPosition = -1;
  }

  /**
   * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
   * manager counts as telephony being present.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Before API 23 this always returns true. From API 23, Settings.System.canWrite decides, which
   * is why the method is annotated for M.
   */
  @TargetApi(Build.VERSION_CODES.M)
  @SuppressLint("NewApi")
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  /**
   * Saves the first fully visible row, or 0 when none is fully visible. The player state name and
   * current index are saved only when a playlist exists. commit writes synchronously before
   * onPause returns.
   */
  private void savePlaybackPosition() {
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
            editor.putString("playerState",
                playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Without a refresh item yet, the request is remembered in progressPending, and
   * onCreateOptionsMenu shows the spinner once the item exists.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem,
          R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressPending = false;
  }

  /**
   * Empty or null messages are ignored. Reusing one Toast means only the latest text stays on
   * screen.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT );
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The mode is set on this list and on the service's list. Shuffling this list redraws the rows.
   * The service's list is shuffled only if its order differs from this list's order. The mode is
   * saved as "PLAYLIST_MODE", which getShuffleMode reads back.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // Avoid shuffling the same list twice.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getSharedPreferences(
        "com.draletro.dosendev.AudioActivity",
        MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service receives the mode through setRepeatMode, while this list's field is set directly.
   * The saved "REPEAT_MODE" value is what getRepeatMode and the menu read later.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getSharedPreferences(
        "com.draletro.dosendev.AudioActivity",
        MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Only SEQUENTIAL resets the drawable. SHUFFLE just recolours the current image with the active
   * colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (shuffleMode) {
        default:
        case SEQUENTIAL: {
          Drawable drawable =
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          indicator.setImageDrawable(drawable);
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * OFF and ALL_TRACKS share the repeat icon and differ only in colour; ONE_TRACK switches to the
   * repeat-one icon.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    {
      ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicator != null) {
        switch (repeatMode) {
          default:
          case OFF: {
            Drawable drawable =
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
            indicator.setImageDrawable(drawable);
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
          }
          case ONE_TRACK: {
            Drawable drawable =
                getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
            indicator.setImageDrawable(drawable);
            indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            break;
          }
          case ALL_TRACKS: {
            Drawable drawable =
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
            indicator.setImageDrawable(drawable);
            int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            indicator.setColorFilter(color);
            indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            break;
          }
        }
      }
    }
  }

  /**
   * The stored name must be the name of a ShuffleMode constant, because valueOf throws for any
   * other string. The fallback to the playlist, then the service, then SEQUENTIAL applies only
   * when no preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getSharedPreferences(
        "com.draletro.dosendev.AudioActivity",
        MODE_PRIVATE);
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(
          prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Works like getShuffleMode, with "REPEAT_MODE" and a default of OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences(
        "com.draletro.dosendev.AudioActivity",
        MODE_PRIVATE);
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(
          prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * A primaryColor of -1 means the text colour of the toolbar theme is used, if the theme
   * resolves. The secondary text colour of that theme becomes inactiveColor, with normalColor as
   * the fallback argument. The control buttons, time views and title use normalColor; both
   * indicators start in inactiveColor.
   */
  private void applyToolbarColors(int primaryColor) {
    if (primaryColor == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        normalColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
      }
    } else {
      normalColor = primaryColor;
    }
    inactiveColor = normalColor;
    {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeId), normalColor);
      }
    }
    {
      ImageView imageButton = (ImageView) findViewById(R.id.play);
      if (imageButton != null) {
        imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      ImageView imageButton = (ImageView) findViewById(R.id.pause);
      if (imageButton != null) {
        imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
        textView.setTextColor(normalColor);
      }
    }
    {
      TextView textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
        textView.setTextColor(normalColor);
      }
    }
    {
      ImageView imageButton = (ImageView) findViewById(R.id.prev);
      if (imageButton != null) {
        imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      ImageView imageButton = (ImageView) findViewById(R.id.next);
      if (imageButton != null) {
        imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      ImageView imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
        imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageButton != null) {
        imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
    {
      TextView textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
        textView.setTextColor(normalColor);
      }
    }
  }

  /**
   * This builds "title (artist, album, year)" and leaves out empty parts. For example, title "A",
   * artist "B", year "C" gives "A (B, C)". Without a title the uri is used alone. A non-empty
   * text is wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item) {
    String currentSong;
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        if (artist != null && artist.length() > 0) {
          hasArtist = true;
        }
        if (album != null && album.length() > 0) {
          hasAlbum = true;
        }
        if (year != null && year.length() > 0) {
          hasYear = true;
        }
        currentSong = title;
        if (hasArtist || hasAlbum || hasYear) {
          currentSong += " (";
          if (hasArtist) {
            currentSong += artist;
            if (hasAlbum) {
              currentSong += ", " + album;
            }
            if (hasYear) {
              currentSong += ", " + year;
            }
          } else if (hasAlbum) {
            currentSong += album;
            if (hasYear) {
              currentSong += ", " + year;
            }
          } else if (hasYear) {
            currentSong += year;
          }
          currentSong += ")";
        }
        // A remote item also carries its uri after a space. For example, a remote item titled A
        // with artist B gives "A (B)" followed by the uri, inside the listening_to text.
        if (item.isRemote()) {
          if (currentSong.length() > 0) {
            currentSong += " ";
          }
          currentSong += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          currentSong = item.uri;
        } else {
          currentSong = "";
        }
      }
    } else {
      currentSong = "";
    }
    return currentSong.length() > 0 ? getString(R.string.listening_to, currentSong) : currentSong;
  }

  /**
   * Compares playlist identity only. It is true while the service is paused or stopped on this
   * list too.
   */
  private boolean isServicePlayingPlaylist() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Pause shows only while the service is playing this list; in every other case play shows. The
   * buttons are looked up lazily, because onCreate may not have found them.
   */
  private void updateControlsVisibility(boolean isPlaying) {
    boolean showPauseControls = isPlaying && isServicePlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPauseControls) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPauseControls) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * On connect, this method refreshes the seek bar, starts the blinker if the service is paused,
   * and reconciles playlists. An empty service receives this list. If the service holds the same
   * list, this activity adopts the service's instance, so index changes made here and in the
   * service act on one shared object. Any other list is left playing.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      updateSeekBar();
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            playlistAdapter.setPlaylist(playlist);
          }
        }
        // needsPlaylistRefresh is set only on a fresh create, not when restoring state. Autoplay
        // of the first track therefore happens at most once, after the service connects.
        if (needsPlaylistRefresh) {
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrackAt(0);
          }
          needsPlaylistRefresh = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Switches the service to this screen's cache file before starting the reconciliation task, so
   * the task checks entries in the right cache.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      cacheService.switchCache("Audio190655" + "_cache.dat");
      cacheTask = new PlaylistCacheTask();
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      pendingTask = null;
    }
  };

  /**
   * Finds the seek bar again on each call, because onStop drops it. The bar is enabled only while
   * the service plays this list. A position or duration of -1 shows as 0:00. While the service is
   * playing, progressUpdater is scheduled one second later. A drag by the user seeks the service.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isServicePlayingPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is loaded only when the view reference was dropped, which onStop and
          // playTrackAt both do.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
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
            seekBar.postDelayed(progressUpdater, 1000);
          }

        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isServicePlayingPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormat.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        updateControlsVisibility(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * statusText is kept even when the view is missing, so onSaveInstanceState can store it and
   * onCreate can show it again.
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
  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }
  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }
  /**
   * The list's current index is set first, and the item is then fetched through the adapter;
   * nothing plays if either the item or the service is missing. For example, position 2 sends the
   * play action with TRACK_INDEX 2 after the service has received this list. An unbound service is
   * bound with the same intent.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(position);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.draletro.dosendev.extra.TRACK_INDEX", position);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
          serviceBindRequested = true;
          bindService(intent, playerConnection,
              Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Binding with BIND_AUTO_CREATE creates AudioService if needed, and the START action with
   * PLAYER_TYPE 0 goes with it. Each receiver is registered only when its field is null, which
   * onStop ensures, so no receiver is registered twice.
   */
  @Override
  protected void onStart() {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.draletro.dosendev.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection,
          Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.draletro.dosendev.broadcast.STATE_CHANGED");
      filter.addAction("com.draletro.dosendev.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.draletro.dosendev.broadcast.POSITION_CHANGED");
      filter.addAction("com.draletro.dosendev.broadcast.TRACK_CHANGED");
      filter.addAction("com.draletro.dosendev.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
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
      IntentFilter filter = new IntentFilter("com.draletro.dosendev.Audio190655.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.draletro.dosendev.Audio190655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.draletro.dosendev.Audio190655.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.draletro.dosendev.Audio190655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.draletro.dosendev.Audio190655.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    updateSeekBar();
  }

  @Override
  protected boolean isDetailActivity() { return false; }
  @Override
  protected boolean isParentReachable() {
    return helper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Every broadcast is ignored unless the service is playing this list, so events from another
   * list do not touch this screen. After a state change the rows are redrawn, so each row can show
   * the new state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isServicePlayingPlaylist = isServicePlayingPlaylist();
      if (isServicePlayingPlaylist) {
        if ("com.draletro.dosendev.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.draletro.dosendev.extra.STATE");
          int streamType = intent.getIntExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
          // The STATE extra must hold the name of a PlaybackState constant, because valueOf throws
          // for any other value.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
          switch (playbackState) {
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updateControlsVisibility(true);

              // The time blinks only while paused: the blinker stops and the time view is shown.
              if (blinker != null && currentTimeView != null) {
                blinker.stop();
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
              updateControlsVisibility(false);
              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              updateSeekBar();
              updateControlsVisibility(true);
              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              updateControlsVisibility(false);
              if (blinker != null) {
                blinker.start();
              }
              break;
          }
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.draletro.dosendev.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = intent.getIntExtra("com.draletro.dosendev.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          }
        } else if ("com.draletro.dosendev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlaying = intent.getStringExtra("com.draletro.dosendev.extra.NOW_PLAYING_TEXT");
          // An empty now-playing text shows the no_track placeholder. While the service is
          // stopped, any other text blanks the title, unless the placeholder is already shown.
          if (nowPlaying == null || nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.no_track);
          } else if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
          Audio190655.this.setTrackTitle(nowPlaying);
        } else if ("com.draletro.dosendev.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.draletro.dosendev.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.draletro.dosendev.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            Audio190655.this.setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Each tick flips currentTimeView between visible and invisible. It is started while paused and
   * stopped on Preparing, Playing and Stopped, and those paths then force the view visible so it
   * never stays hidden.
   */
  private BlinkTimer blinker;
  {
    // The timer is built in an instance initializer because its Runnable reads currentTimeView and
    // blinkOn from this instance.
    blinker = new BlinkTimer(
        new Runnable() {
          public void run() {
            if (currentTimeView != null) {
              if (blinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
              } else {
                currentTimeView.setVisibility(View.INVISIBLE);
              }
              blinkOn = !blinkOn;
            }
          }
        });
  }
  /**
   * Instance initializers run in source order, so this assignment runs after the blinker is built.
   * That is fine, because the Runnable reads blinkOn only once the timer runs.
   */
  private boolean blinkOn = false;

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.draletro.dosendev.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.draletro.dosendev.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // wasPlaying stays true only when the service exists and holds either no playlist or this
      // same playlist. Because && binds tighter than ||, a null service sets it false, so the
      // later setPlaylist calls never run without a service.
      boolean wasPlaying = true;
      String action = intent.getAction();
      if ("com.draletro.dosendev.Audio190655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSamePlaylist(playlist)) {
          wasPlaying = false;
        }
        // The saved modes override whatever the loaded playlist carried, so the list follows the
        // indicator buttons.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio190655_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio190655.this.playlist = playlist;
          Audio190655.this.playlist.repeatMode = repeatMode;
          Audio190655.this.playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Audio190655.this.playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded list is saved again right away. The EXPANDED branch skips this step because
          // the expand intent asked the manager to save.
          savePlaylist();
          if (wasPlaying) {
            audioService.setPlaylist(Audio190655.this.playlist);
            audioService.startPosition = 0;
          }
          updateSeekBar();
          if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      } else if ("com.draletro.dosendev.Audio190655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no usable saved copy exists, the playlist is rebuilt from the resource arrays, and
        // the answer comes back as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.draletro.dosendev.Audio190655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSamePlaylist(playlist)) {
          wasPlaying = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio190655_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio190655.this.playlist = playlist;
          Audio190655.this.playlist.repeatMode = repeatMode;
          Audio190655.this.playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Audio190655.this.playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (wasPlaying) {
            audioService.setPlaylist(Audio190655.this.playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshProgress();
      } else if ("com.draletro.dosendev.Audio190655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.draletro.dosendev.Audio190655.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING affects the
        // screen, by removing the spinner that expandPlaylist started.
        String status = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reschedules itself every 1000 ms while the service plays, and stops once playback stops or the
   * seek bar reference is dropped. A position of -1 shows as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormat.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Created with no looper argument, so it is bound to the thread that builds the activity.
   * Runnables posted from task callbacks therefore run on that thread, where the dialogs are
   * changed.
   */
  private final Handler handler = new Handler();
  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  /**
   * Returns false for a null uri and for the uri that last failed, so the caller shows the item's
   * own text instead of querying again.
   */
  private boolean isNewHtml(String uri) {
    boolean isNew = false;
    if (uri != null && !uri.equals(lastBadHtml)) {
      isNew = true;
    }
    return isNew;
  }

  /**
   * Clears the pending task and item at once, then on the handler removes the progress dialog and
   * fills the info fields. For a stream with song title S on an item titled R, the title becomes
   * R, two line separators, then S. StreamInfo.empty() is compared by reference, so only that
   * exact instance counts as no info.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(GET_TRACK_INFO);
          if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineFeed = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineFeed + lineFeed + streamInfo.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder()
                .append(streamInfo.streamStatus != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline))
                .append(lineFeed)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners),
                    Integer.valueOf(streamInfo.uniqueListeners)))
                .append(lineFeed)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners)))
                .append(lineFeed)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners)))
                .append(lineFeed)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(streamInfo.bitrate)));
            trackInfoShoutcast = sb.toString();
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(SHOW_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  @Override
  protected void setContentView() { setContentView(R.layout.audio_main); }

  /**
   * A state other than -1 is used as the background colour of the control bar, and the text and
   * icon colours are applied in every case.
   */
  @Override
  protected void onToolbarSwatchReady(int state, int color) {
    if (state != -1) {
      toolbarSwatch = state;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarSwatch);
      }
    }
    applyToolbarColors(color);
  }

  @Override
  protected void onUserLeaveHint() {}

  private int lastRotation = -1;

  /**
   * After wiring the control bar and restoring saved state, this method picks a playlist source.
   * If the manager is idle, an expandable playlist is loaded from its file and any other playlist
   * is built here from resource arrays. If the manager is still loading or expanding, its held
   * playlist is shown, with the spinner while it expands.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio190655_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated layout's own id, so later lookups by R.id.music_controls find the
      // layout that replaced the stub.
      stub.setInflatedId(View.NO_ID);
      View stubView = stub.inflate();
      if (stubView == null) {
        stub.setVisibility(View.GONE);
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
    {
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
        prevButton.setOnClickListener(this);
      }
    }
    {
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
        nextButton.setOnClickListener(this);
      }
    }
    {
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
        shuffleButton.setOnClickListener(this);
      }
    }
    {
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
        repeatButton.setOnClickListener(this);
      }
    }

    this.recycler = (RecyclerView) findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(this.layoutManager);
    if (this.appNameResId == -1) {
      this.appNameResId = AppInfo.getAppNameResId(this);
    }

    boolean trackInfoPending = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoPending = pendingTrackItem != null || showingTrackInfo;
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
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Only a fresh create allows the first-track autoplay. A restored activity keeps whatever the
    // service is doing.
    needsPlaylistRefresh = true;
    if (savedInstanceState != null) {
      needsPlaylistRefresh = false;
    }
    if (!Audio190655_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio190655_track_types,
          R.array.Audio190655_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Reload right away when track info is being restored.
        long maxAge = DateUtils.DAY_IN_MILLIS;
        if (showingTrackInfo || trackInfoPending) {
          maxAge = 0;
        }
        loadPlaylist(maxAge);
      } else {
        // A playlist that cannot be expanded is built in place from the four resource arrays, with
        // the same id, modes and owner used by expandPlaylist.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio190655" + "/playlist_664850_417767_190655";
        Playlist.PlaylistExpander expander =
            builder.addTracks(this,
                R.array.Audio190655_track_files,
                R.array.Audio190655_track_titles,
                R.array.Audio190655_track_descriptions,
                R.array.Audio190655_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshAdapter();
      }
    } else {
      // A manager that is still busy sends its broadcast later. Meanwhile, a non-empty held
      // playlist is shown at once instead of an empty list.
      Playlist held = Audio190655_PlaylistManager.getCurrentPlaylist();
      if (held != null && held.size() > 0) {
        playlist = held;
        refreshAdapter();
      }
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio190655_track_types,
            R.array.Audio190655_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio190655_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.showContentAd(this, adLayout);

    WindowManager windowManager =
        (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    applyToolbarColors(-1);
  }

  /**
   * Reconciles cache entries with the playlist off the UI thread. A downloaded entry keeps its
   * flag only when its file is found at getPath(uri). With auto-download enabled, queued entries
   * restart. PLAYING or STREAMING marks left on other tracks become STOPPED. The current track
   * gets PLAYING, STREAMING or PAUSED from the service. The result reports whether anything
   * changed.
   */
  final class PlaylistCacheTask extends AsyncTask {
    Audio190655 owner = Audio190655.this;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
      boolean needsUpdate = false;
      if (owner.playlist != null && owner.cacheService != null) {
        boolean cleanupEnabled = CacheSettings.isStorageAvailable();
        boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
        if (owner.audioService != null) {
          boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When the service plays another list, the current item is AudioItem.empty().
          // isCurrentTrack is only acted on together with isSamePlaylist, so no track of this list
          // is marked as current then.
          AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int size = owner.playlist.size();
          for (int i = 0; i < size; ++i) {
            // The cancel check at the top of each iteration lets onStop end a long scan after the
            // track being checked.
            if (isCancelled()) {
              break;
            }
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentTrack = item.matches(currentItem);
              if (owner.cacheService.contains(uri)) {
                CacheItem cacheItem = owner.cacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  boolean fileExists = false;
                  if (cleanupEnabled &&
                      owner.cacheService != null &&
                      uri != null && uri.length() > 0) {
                    String path = owner.cacheService.getPath(uri);
                    File file = new File(path);
                    if (file.exists()) {
                      fileExists = true;
                    }
                  }
                  if (!fileExists) {
                    owner.cacheService.setDownloaded(uri, false);
                    needsUpdate = true;
                  }
                }
                CacheItem.CacheState curStatus = cacheItem.state;
                if (queueEnabled && curStatus == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    owner.cacheService.download(item.uri, false, false);
                  }
                } else if (curStatus == CacheItem.CacheState.PLAYING || curStatus == CacheItem.CacheState.STREAMING) {
                  if (!isSamePlaylist || !isCurrentTrack) {
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    needsUpdate = true;
                  }
                }
              }
              if (isSamePlaylist && isCurrentTrack) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    needsUpdate = true;
                  } else {
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    needsUpdate = true;
                  }
                } else if (owner.audioService.isPaused()) {
                  owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  needsUpdate = true;
                }
              }
            }
          }
        } else {
          // Without a bound player service, only the downloaded flags are checked; no playback
          // status is set.
          int size = owner.playlist.size();
          for (int i = 0; i < size; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (owner.cacheService.contains(uri)) {
                CacheItem cacheItem = owner.cacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  boolean fileExists = false;
                  if (cleanupEnabled &&
                      owner.cacheService != null &&
                      uri != null && uri.length() > 0) {
                    String path = owner.cacheService.getPath(uri);
                    File file = new File(path);
                    if (file.exists()) {
                      fileExists = true;
                    }
                  }
                  if (!fileExists) {
                    owner.cacheService.setDownloaded(uri, false);
                    needsUpdate = true;
                  }
                }
              }
            }
          }
        }
      } else if (this.owner.playlist != null &&
          this.owner.cacheService == null) {
      }
      // The Boolean carries needsUpdate to onPostExecute through the raw AsyncTask result type.
      return new Boolean(needsUpdate);
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean needsUpdate = (Boolean) result;
      // A cancelled task leaves the list alone. An unchanged cache skips the redraw.
      if (!isCancelled()) {
        if (needsUpdate.booleanValue()) {
          if (this.owner.recycler != null) {
            RecyclerView.Adapter adapter = this.owner.recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }
}
