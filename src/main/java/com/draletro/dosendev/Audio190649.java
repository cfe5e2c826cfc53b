/*
 * Shows one fixed playlist, built from array resources, and drives three background services from
 * it: the playback service, the download cache service and the playlist manager. onCreate builds
 * the playlist directly, or asks the playlist manager to load or expand it, in which case the
 * result arrives later as a broadcast. onStart binds the playback and cache services and registers
 * the broadcast receivers, and onStop undoes all of it, so service references and receivers are
 * only live between those two calls. Playback broadcasts update the seek bar, the play and pause
 * buttons, the title and the blinking time. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the local and the service playlist. Context menu entries,
 * chosen by group id, set a track as a system sound through a two-step permission flow, share it,
 * show its info dialog or drive the cache.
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
 * Listens for its own button clicks and for track clicks and context-menu requests from the
 * PlaylistAdapter, which is created with this activity as all three listeners in
 * refreshPlaylistView.
 */
public class Audio190649 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean initialized = true;
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

	private int toolbarColor;

	/**
	 * Set when playerConnection connects and cleared only in onDestroy, so after onStop it can
	 * still refer to a service that is no longer bound; most callers test it for null before use.
	 */
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and onStop or a disconnect; playTrack uses it to choose
	 * between binding and refreshing the seek bar.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart and
	 * playTrack never bind twice; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindRequested = false;
	/** The playlist currently being displayed. */
	private Playlist playlist;

	/**
	 * The three receivers are non-null only between onStart and onStop; the null checks in onStart
	 * keep each one registered at most once.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Bound in onStart and set back to null in onStop; context menu actions fall back to starting
	 * the cache service with an intent when this is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Holds the boolean result of bindService from onStart, then true again on connection, so
	 * onStop unbinds whenever the bind call succeeded.
	 */
	private boolean cacheBound;
	/**
	 * Created on each cache connection and cancelled in onStop, so a reconciliation pass never
	 * outlives the bound cache service.
	 */
	private CacheStatusTask cacheStatusTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The running track-info task for dialog 3; cancelling the progress dialog and onDestroy both
	 * cancel it and set it to null.
	 */
	TrackInfoTask infoTask;
	private CacheLoader pendingCallback;
	// state to save and restore
	String trackInfoTitle;
	/**
	 * Together with the title field above, these texts fill the track info dialog (id 2) in
	 * onPrepareDialog; they are written by showTrackInfo or by the file and asset info callback,
	 * and saved in onSaveInstanceState so the dialog can be rebuilt after recreation.
	 */
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description in dialog 2, read from the view when saving state and
	 * restored by a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * Stream URL for which the remote info task last reported code -1 or -3; isHtmlChanged returns
	 * false for that URL, so onPrepareDialog then shows empty stream info instead of fetching
	 * again.
	 */
	volatile String lastHtml;
	/**
	 * True while dialog 2 is meant to be visible; cleared by its OK button or cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched for dialog 3; stored as a parcelable in saved state, and a
	 * restored non-null value makes onCreate treat the info dialog as showing.
	 */
	AudioItem pendingItem;
	private View trackInfoView;
	/**
	 * Last text given to setTrackTitle, saved and restored so the title bar text survives
	 * recreation; the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it against the
	 * no_track string.
	 */
	private String statusText;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when showRefreshProgress ran before the refresh menu item existed; onCreateOptionsMenu
	 * shows the progress once the item is found.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track arrays need the playlist manager to expand them; onRestart and onStop do
	 * their manager work only when it is true.
	 */
	private boolean playlistExpandable;

	// keep track of whether the playlist should be loaded into the service
	private boolean needsListRefresh;
	/**
	 * Refresh menu item whose action view is swapped for an indeterminate progress view during
	 * expansion; null whenever the refresh action is removed.
	 */
	private MenuItem refreshItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/*package*/ int fallbackTextRes = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Both colors are replaced by applyToolbarTheme at the end of onCreate and again whenever a
	 * toolbar swatch arrives.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Pending sound request: the type as request code 1, 2 or 3 and the playlist position, both -1
	 * when nothing is pending; they carry the request across the write-settings screen and the
	 * storage permission prompt.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionPosition = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one already shown
	 * instead of queuing another.
	 */
	private Toast toast = null;

	/**
	 * These flags gate both which context menu entries are added and whether onContextItemSelected
	 * acts on them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Visibility the time view gets on the next blink tick; flipped after every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Each tick toggles the current-time view between visible and invisible; it is started when
	 * playback pauses and stopped on Preparing, Playing and Stopped, which also force the view
	 * visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
	 * Created with the activity, so posted runnables run on the main thread; info task callbacks
	 * post their UI work here.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Receives the playback service once bound and reconciles the displayed playlist with whatever
	 * the service already holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is expected to be a ServiceBinder whose serviceReference holds the
			// service instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A track already paused when the activity binds starts its time blinking at once.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// set playlist to current service list if it is the same
			if (playlist != null && audioService != null) {
				// Three outcomes: the service plays this same playlist, so its instance is
				// adopted; it holds another non-empty list, which is left alone; or it holds
				// nothing, so it receives this one.
				Playlist sList = audioService.getPlaylist();
				if (sList != null && sList.size() != 0) {
					// Adopting the service's own instance keeps the current index and player state
					// shown in the list equal to what is actually playing.
					if (playlist.isSamePlaylist(sList)) {
						playlist = sList;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(sList);
						}
					}
				} else {
					// service has no list or an empty list, set activity's list
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// needsListRefresh is only true on a fresh create, with no saved state, so the
				// first track starts playing at most once per launch and never after a rotation.
				if (needsListRefresh) {
					// Plays from the first track when the service is stopped, or paused on another
					// playlist; a paused track of this playlist keeps its position.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					needsListRefresh = false;
				}
			}
			// Icons are drawn from the stored modes only after the service is known, since
			// getShuffleMode and getRepeatMode may fall back to it.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service; each connection selects this activity's cache file and starts a
	 * fresh reconciliation pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Each activity switches the shared cache service to its own data file before reading
			// any cache state.
			audioCacheService.switchCache("Audio190649_cache.dat");
			// Once connected, the cache states are brought in line with the files and the player.
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = Audio190649.this;
			cacheStatusTask.execute();
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// pendingCallback is dropped with the connection.
			cacheBound = false;
			pendingCallback = null;
		}
	};

	/**
	 * Polls the position once a second and reposts itself only while the service reports playing,
	 * so it stops by itself after a pause or stop; updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos;
					pos = audioService.getPosition();
					// A position of -1 shows 0:00 in the time view.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					// Rescheduling only while playing means one updateSeekBar call yields one
					// polling chain per play period.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onTrackClick(int position) {
		// Negative adapter positions, such as a row that is no longer bound, are ignored.
		if (position < 0) return;
		playTrack(position);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry uses the group id as the action (6 info, 1 ringtone, 2 notification, 3 alarm,
		// 4 share) and the playlist position as the item id, which onContextItemSelected reads
		// back.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs both the flag and a device with a phone type other than none.
		if (ringtoneAllowed && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Set AudioItem as the ringtone, notification or alarm sound.
	 * @param position Position, in the playlist, of the AudioItem.
	 * @param type Type of sound, one of RingtoneManager.TYPE_RINGTONE,
	 * RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM.
	 */
	private void setItemAsSound(int position, int type) {
		// Checks run in order: storage mounted, a playlist present, a valid item, then item type;
		// each failure shows its own toast and stops.
		String extStorage = Environment.getExternalStorageState();
		String msg;

		if (Environment.MEDIA_MOUNTED.equals(extStorage)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					// A live stream is rejected first, for any sound type; the phone check below
					// applies to ringtones only.
					if (audioItem.type.isLiveStream()) {
						// can't set a live stream as sound
						msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						// can't set phone ringtone, no service
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// call SetRingtoneService to do the work
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						// The service receives the item, the playlist's folder and the
						// RingtoneManager type; its result comes back as a broadcast to
						// SetRingtoneReceiver.
						setRingtoneIntent.putExtra("com.draletro.dosendev.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.draletro.dosendev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.draletro.dosendev.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else {
					// shouldn't happen, can't get selected item, or it's null
					Toast.makeText(Audio190649.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				// shouldn't happen, no playlist
				Toast.makeText(Audio190649.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
			Toast.makeText(Audio190649.this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Second step of the sound flow, after write settings are allowed; the request code 1, 2 or 3
	 * is both the sound type and the permission request code.
	 */
	private void setWithStoragePermission(int requestCode, int position) {
		boolean permitted = true;
		// Pending values are stored before the check so onRequestPermissionsResult and the
		// rationale dialog can find the position later.
		pendingPermissionType = requestCode;
		pendingPermissionPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			permitted = false;
			// With a rationale the dialog asks first and OK issues the request; otherwise the
			// request is made directly, and in both cases the sound is set later in
			// onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show a dialog to get permission, then try again
				showRationaleDialog(getString(R.string.file_save_permission_request),
				    new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and Cancel share this listener, so the button index picks the action;
						// any choice other than OK drops the pending request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// cancel
								pendingPermissionType = -1;
								pendingPermissionPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// allow
								ActivityCompat.requestPermissions(Audio190649.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEUTRAL:
							default:
								// other
								pendingPermissionType = -1;
								pendingPermissionPosition = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
					}
				});
			} else {
				// Permission required. No need to show a dialog, request immediately
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		// Reached with permitted still true only when the permission was already granted, so the
		// sound is set at once and the pending request cleared.
		if (permitted) {
			switch (requestCode) {
				case 1:
					setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionPosition = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettings; a successful return resumes the flow at
		// the storage-permission step with the saved type and position.
		switch (requestCode) {
			case 50:
				// returned from the write settings screen
				if (canWriteSettings()) {
					// Both pending values must still be set, since a dialog cancel between the two
					// steps resets them.
					if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
						setWithStoragePermission(pendingPermissionType, pendingPermissionPosition);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the whole displayed playlist to the service and starts from its current
			// index, or 0 without a playlist; unlike playTrack it neither checks the adapter nor
			// binds.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The service reads the index and player type 0 from these extras.
					int tIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.draletro.dosendev.extra.TRACK_INDEX", tIndex);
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
				// When the service plays this playlist the step goes to the service; otherwise
				// only the local selection moves and the list is redrawn, with nothing played.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio190649.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio190649.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast message confirms
				// the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF on each tap.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
								Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id is the playlist position set when the menu was built; -1 means no position,
		// and such items go to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			handled = true;
			switch (item.getGroupId()) {
				case 1:
					// ringtone
					if (ringtoneAllowed) {
						// Each sound type first needs system write-settings access, then storage
						// permission; the request code 1 to 3 names the type through both prompts.
						if (canWriteSettings()) {
							setWithStoragePermission(1, position);
						} else {
							requestWriteSettings(1, position);
						}
					}
					break;
				case 2:
					// notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setWithStoragePermission(2, position);
						} else {
							requestWriteSettings(2, position);
						}
					}
					break;
				case 3:
					// alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setWithStoragePermission(3, position);
						} else {
							requestWriteSettings(3, position);
						}
					}
					break;
				case 4:
					// share
					if (shareAllowed) {
						// Share sends plain text for the selected item; the chooser only opens if
						// the item was found.
						Intent intent = null;

						if (playlist != null) {
							// show selected track
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// Example: title Song, artist Band, year 1999 and a local file
								// give the listening_to text around Song (Band, 1999).
								String text = nowPlayingText(audioItem);
								// nowPlayingText is empty for an item with no title and no uri.
								// Then the app name is used instead, resolved from
								// fallbackTextRes.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(Audio190649.this, fallbackTextRes));
								}
								// Share item activity
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {				
								// shouldn't happen, can't get selected item, or it's null
								Toast.makeText(Audio190649.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							// shouldn't happen, no playlist
							Toast.makeText(Audio190649.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						// start Share activity
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					// display track info dialog
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The item is parked in pendingItem because onPrepareDialog for dialog
							// 3 reads it to start the fetch.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Group 11 downloads and autoplays, 12 downloads only; live streams and items that
				// are not downloadable are skipped in both.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								// queue it, set to autoplay after caching
						        Intent intent = new Intent("com.draletro.dosendev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				                // Without a bound cache service the request is sent as a DOWNLOAD
				                // intent, which starts the service with the URI and autoplay flag.
				                intent.putExtra("com.draletro.dosendev.extra.FROM_URI", audioItem.uri);
				                intent.putExtra("com.draletro.dosendev.extra.AUTOPLAY", true);
				                startService(intent);
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								// queue it without autoplay
						        Intent intent = new Intent("com.draletro.dosendev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				                intent.putExtra("com.draletro.dosendev.extra.FROM_URI", audioItem.uri);
				                intent.putExtra("com.draletro.dosendev.extra.AUTOPLAY", false);
				                startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound service; there is no intent fallback for it.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the chosen track.
				case 14:
					playTrack(position);
					break;
				case 15:
					playTrack(position);
					break;
				// Pause and stop only reach the service when it plays this playlist and the chosen
				// row is its current track.
				case 16:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Restart: for the playing row the service seeks to 0 and the cached progress
				// resets; for any other row only the cached progress resets.
				case 18:
					if (audioService != null && playlist != null) {
						// play first means the row is current in the service's list, and later
						// means something changed and the list needs redrawing.
						boolean play = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (play) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							// rewind the current track to the start
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
						} else if (audioCacheService != null){
							audioCacheService.setProgress(playlist.getUri(position), 0);
							play = true;
						}
						if (play) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deleting a cached file uses the bound service, or a DELETE intent that starts
				// it.
				case 19:
					// delete the cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.uri);
							} else {
						        Intent intent = new Intent("com.draletro.dosendev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				                intent.putExtra("com.draletro.dosendev.extra.FROM_URI", audioItem.uri);
				                startService(intent);
							}
						}
					}
					break;
				// Unknown groups go straight to the superclass and skip the handled check below.
				default:
					return super.onContextItemSelected(item);
			}
		}
		// Only position -1 reaches here with handled still false.
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Create the activity's UI.
	 * @param savedInstanceState Saved instance state, or null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the layout and controls come first, then saved state, then the
		// playlist, because refreshPlaylistView and the menu rely on the fields restored before
		// it.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio190649_activity_title);

		// inflate the music controls
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls stub is inflated with NO_ID so the inflated layout keeps its own id, which
		// onToolbarSwatchReady looks up as music_controls.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				// didn't inflate, hide the stub
				controlsStub.setVisibility(android.view.View.GONE);
			}
		}

		// The button fields may already be set by updatePlayPauseVisibility, so they are looked up
		// only when still null.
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler; playTrack and the click handlers use it without
		// null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// resource of the app name, used as fallback share text
		if (fallbackTextRes == -1) {
			// The app name resource id is looked up once; the share actions use it when a track
			// gives no text.
			fallbackTextRes = AppInfo.getAppNameResId(this);
		}

		// Becomes true if dialog 2 was showing or dialog 3 was still fetching, so the saved
		// playlist is reloaded with a max age of 0 instead of one day.
		boolean trackInfoWasShowing = false;
		if (savedInstanceState != null) {
			// Keys here must match onSaveInstanceState; a missing key gives false, null or the
			// given default.
			trackInfoWasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoWasShowing = true;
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
				setTrackTitle(statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh launch may start the first track; onServiceConnected and
		// refreshPlaylistView both test this and clear it.
		needsListRefresh = (savedInstanceState == null);

		// create playlist if it's not already been created
		if (!Audio190649_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist manager idle: an expandable list is loaded from storage and arrives by
			// broadcast, while a plain one is built here from the arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio190649_track_types,
					R.array.Audio190649_track_files);
			if (playlistExpandable) {
				// playlist needs to be expanded for display
				needRefreshAction = true;
				// Example: after a rotation with the info dialog open the call passes 0; on a
				// normal launch it passes DateUtils.DAY_IN_MILLIS.
				loadPlaylistFromStorage(showingTrackInfo || trackInfoWasShowing ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// The id, modes and owner set here are the same ones expandPlaylist gives the
				// manager's copy.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio190649/playlist_664850_417767_190649";
				builder = builder.addTracks(this,
						R.array.Audio190649_track_files,
						R.array.Audio190649_track_titles,
						R.array.Audio190649_track_descriptions,
						R.array.Audio190649_track_types);
				// Shuffle and repeat come from preferences, so a rebuilt list keeps the user's
				// modes.
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// Manager busy: its current playlist is shown only if non-empty, and the finished
			// result arrives later as a broadcast.
			Playlist held = Audio190649_PlaylistManager.getCurrentPlaylist();
			if (held != null && held.size() > 0) {
				playlist = held;
				refreshPlaylistView();
			}
			// playlist already exists, check whether it can be expanded
			if (savedInstanceState == null) {
				// On recreation the saved values are kept; on a fresh launch expandability is
				// computed again.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio190649_track_types,
						R.array.Audio190649_track_files);
			}
			// show progress while the Playlist Manager is working
			if (Audio190649_PlaylistManager.isExpanding(this)) {
				// The progress shows now or, through refreshProgressPending, once the menu exists.
				showRefreshProgress();
			}
		}

		// allow user to adjust stream volume while listening
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// set up ads
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// get rotation for configuration changes
		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is stored for later configuration changes.
		if (d != null) {
			lastRotation = d.getRotation();
		}
		// -1 makes the control colors come from the toolbar theme until a swatch supplies a color.
		applyToolbarTheme(-1);
	}

	/**
	 * Before Android M there is no per-app write-settings grant, so access counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void requestWriteSettings(int requestCode, int position) {
		pendingPermissionType = requestCode;
		pendingPermissionPosition = position;
		// Stores the pending type and position first; OK opens the system write-settings screen
		// for this package with request code 50, and any other choice or a cancel clears them.
		showRationaleDialog(getString(R.string.write_settings_permission_request),
	    new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					// cancel
					pendingPermissionType = -1;
					pendingPermissionPosition = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					// allow
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.draletro.dosendev"));
					// The result returns through onActivityResult case 50.
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEUTRAL:
				default:
					// other
					pendingPermissionType = -1;
					pendingPermissionPosition = -1;
			}
		}
		}, new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			pendingPermissionType = -1;
			pendingPermissionPosition = -1;
		}
		});
	}

	private void showRationaleDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel get the same listener, so each listener must switch on the button index it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Defaults to true when no TelephonyManager is available; only a reported phone type of NONE
	 * gives false.
	 */
	private boolean hasPhoneService() {
		boolean result = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A wifi-only device reports PHONE_TYPE_NONE.
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	/**
	 * Maps a RingtoneManager type to its label for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		String label;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * Builds share text as title, then the non-empty album, artist and year in parentheses, then
	 * the URI for remote items; without a title it uses the URI alone, and with neither the result
	 * is empty and not wrapped in listening_to.
	 */
	private String nowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			// Example: title Song, album empty, artist Band, year 1999 gives Song (Band, 1999);
			// with album Live it gives Song (Live, Band, 1999).
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean albumOk = album != null && album.length() > 0;
				boolean artistOk = artist != null && artist.length() > 0;
				boolean yearOk = year != null && year.length() > 0;

				text = title;
				// The parentheses appear only when at least one of the three parts is non-empty.
				if (albumOk || artistOk || yearOk) {
					text += " (";
					if (albumOk) {
						text += album;
						if (artistOk) {
							text += ", " + artist;
						}
						if (yearOk) {
							text += ", " + year;
						}
					} else if (artistOk) {
						text += artist;
						if (yearOk) {
							text += ", " + year;
						}
					} else if (yearOk) {
						text += year;
					}
					text += ")";
				}
				// Remote items get their URI after a space, such as Song http-address, so the
				// shared text points at the source.
				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				// A titled item never reaches this branch, so a remote item with no title yields
				// just its URI.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				} else {
					text = "";
				}
			}
		}
		// Empty text stays empty so callers can spot it and fall back to the app name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other value
	 * reset the drawable and tint it secondary.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the displayed list, then the service's list, then the icon, then
	 * preferences, in that order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Only turning shuffle on reorders the local list and redraws it; turning it off just
			// changes the mode field.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
		// The service list gets the mode too, and is reshuffled only when its order is not already
		// the same as the local list's.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// commit writes synchronously, so getShuffleMode read right after sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.draletro.dosendev.AudioActivity", Context.MODE_PRIVATE);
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
	 * ONE_TRACK is the only mode with the repeat-one drawable; OFF and any other value use the
	 * secondary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is told first so playback follows at once; then the local list, the icon and
	 * preferences are updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.draletro.dosendev.AudioActivity", Context.MODE_PRIVATE);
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
	 * The stored name under REPEAT_MODE wins, defaulting to OFF; valueOf throws
	 * IllegalArgumentException for a stored name not in the enum.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.draletro.dosendev.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// The list, then the service, then OFF are tried only when nothing was read.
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
	 * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.draletro.dosendev.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Play and pause swap: pause shows only while playing and the service plays this playlist, and
	 * play shows otherwise.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		// A service playing another playlist still shows play here, since pressing it starts this
		// one.
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Apply the toolbar colors to the music controls.
	 * @param color Control color, or -1 to take it from the toolbar theme.
	 */
	private void applyToolbarTheme(int color) {
		// -1 takes the text color of the toolbar theme; any other value is used as given.
		if (color == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeRes));
			}
		} else {
			primaryColor = color;
		}
		// Secondary starts equal to primary and is derived from the theme when one is set; if the
		// theme id is 0 both stay as they are.
		secondaryColor = primaryColor;
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeRes), primaryColor);
		}
		// Main controls and times get primary; shuffle and repeat get secondary until their update
		// methods tint them again.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * The time views are found lazily and cached; onStop clears only the title and seek bar
	 * references.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the view is missing, so the text still reaches saved
		// state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Selects a track and asks the service to play it, binding if needed.
	 */
	private void playTrack(int position) {
		// The index is set first so the list marks the row even when nothing can be played yet.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Plays only when the adapter has an item at the position and the service is bound;
		// otherwise only the selection changes.
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.draletro.dosendev.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached view makes updateSeekBar fetch the new title from the service.
			trackTitleView = null;
			// When unbound, the play intent is also used to bind; onServiceConnected then
			// refreshes the seek bar.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * True when the service's playlist is the same playlist as the displayed one, as judged by
	 * isSamePlaylist.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stores the list scroll index and playback state in this activity's private preferences on
	 * pause and before a refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION, for example an empty list, is stored as 0, which refreshPlaylistView
			// then scrolls to.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			// getPreferences is per activity, unlike the mode preferences file shared under its
			// own name.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showRefreshProgress() {
		// Without the menu item yet, the request is remembered and replayed in
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			// show it once the refresh action is available
			refreshProgressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshProgressPending = false;
	}

	/**
	 * Rebuilds the seek bar from the service state; called after binding, playing and loading, and
	 * from onStart.
	 */
	private void updateSeekBar() {
		// Looked up again on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist; otherwise it is
			// disabled and left unchanged.
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Max is the track duration, so progress values are positions in the same
					// units as getPosition.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the view reference was
					// cleared, as by playTrack or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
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
					// Starts one progress chain only while playing; a paused track keeps a static
					// position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each call; user drags seek only when the
				// service plays this playlist, but the time text always follows.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Changes made by code, such as the progress updater, are ignored because
						// fromUser is false for them.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Dialog 2 shows track info and dialog 3 a cancellable wait while it is fetched; any other id
	 * goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				// track info
		        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll.
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				// getting track info
				final ProgressDialog pDialog = new ProgressDialog(this);
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				// Cancelling the wait cancels the task, forgets the pending item and removes
				// dialog 3 so it is rebuilt next time.
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// disable share menu option if not sharing
		if (!shareMenuVisible) {
			// Share is removed entirely when hidden, otherwise always shown as an action with its
			// icon.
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
		// The refresh item exists only for expandable playlists; a pending progress request is
		// shown as soon as the item is found.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The task is cancelled and the service reference dropped when the activity dies.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
        	// Refresh saves the scroll and state first, then rebuilds the playlist through the
        	// manager.
        	case R.id.refresh:
        		// persist state if necessary
        		savePlaybackState();
        		expandPlaylist();
        		handled = true;
        		break;
        	case R.id.stop:
        		handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        			startService(intent);
        		}
        		break;
				// Share text comes from the service when it has a track, or from the playlist's
				// current item, with the app name as the last fallback.
				case R.id.share:
					{
						String text = "";
						// The no_track placeholder title is not shared; a remote item still adds
						// its URI.
						if (audioService != null && audioService.hasTrack()) {
							String title = audioService.getNowPlayingText();
							if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
								text = getString(R.string.listening_to, title);
							}

							AudioItem audioItem = audioService.getCurrentItem();
							if (audioItem != null && audioItem.isRemote()) {
								if (text.length() > 0) text += " ";
								text += audioItem.uri;
							}
						} else if (playlist != null && playlist.getCurrentIndex() != -1) {
							text = nowPlayingText(playlist.getCurrentItem());
						}
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getAppName(Audio190649.this, fallbackTextRes));
						}
						Intent intent = new Intent(Intent.ACTION_SEND);
		        		intent.setType("text/plain");
		        		intent.putExtra(Intent.EXTRA_TEXT, text);
		        		startActivity(intent);
		        		handled = true;
					}
        		break;
            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            	break;
            case R.id.shuffle_mode_off:
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
            // The repeat items act only with a playlist loaded.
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
        	// Always reports that there is no current track.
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
    	// Scroll and state are saved on every pause so a later refresh or relaunch can restore
    	// them.
    	savePlaybackState();
    	retainingInstance = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog ) {
    	super.onPrepareDialog(id, dialog);
    	// Dialog 2 fills its sections from the trackInfo fields; dialog 3 starts the matching
    	// fetch for pendingItem.
    	if (id == 2) {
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
    			// Each section's heading, line and text are shown together when its value is
    			// non-empty and hidden together otherwise.
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
    				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
    				if (artistText != null) {
        				artistText.setText(trackInfoArtist);
    					artistText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
    				if (artistLine != null) artistLine.setVisibility(View.GONE);
    				if (artistText != null) {
        				artistText.setVisibility(View.GONE);
    				}
    			}
    			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(R.id.album_line);
    			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
    				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
    				if (albumText != null) {
        				albumText.setText(trackInfoAlbum);
    					albumText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
    				if (albumLine != null) albumLine.setVisibility(View.GONE);
    				if (albumText != null) {
        				albumText.setVisibility(View.GONE);
    				}
    			}
    			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(R.id.year_line);
    			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
    				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
    				if (yearText != null) {
        				yearText.setText(trackInfoYear);
    					yearText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
    				if (yearLine != null) yearLine.setVisibility(View.GONE);
    				if (yearText != null) {
        				yearText.setVisibility(View.GONE);
    				}
    			}
    			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
    				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
    				if (shoutcastText != null) {
        				shoutcastText.setText(trackInfoShoutcast);
    					shoutcastText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
    				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
    				if (shoutcastText != null) {
        				shoutcastText.setVisibility(View.GONE);
    				}
    			}
    			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
    				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
    				if (descriptionText != null) {
        				descriptionText.setText(trackInfoDescription);
    					descriptionText.setVisibility(View.VISIBLE);
    					// The scroll is posted so it runs after layout; scrolling before the text
    					// is measured would have no effect.
    					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
    					if (scrollView != null) {
    						scrollView.post(new Runnable() {
    							// scroll down to the last viewed position in the scrollview after it is drawn
    							@Override
    							public void run() {
    								scrollView.scrollTo(0, trackInfoScrollY);
    							}
    						});
    					}
    				}
    			} else {
    				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
    				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
    				if (descriptionText != null) {
        				descriptionText.setVisibility(View.GONE);
    				}
    			}
    		}
    	} else if (id == 3) {
	        // The item is copied to a final local so the callbacks use it even after pendingItem
	        // is cleared.
	        final AudioItem trackItem = pendingItem;
    		if (trackItem != null) {
    			// Live streams query the remote page; files and assets read tags through their own
    			// tasks.
    			if (trackItem.type.isLiveStream()) {
    				// A URL equal to lastHtml is not fetched again and shows the dialog with empty
    				// stream info.
    				if (isHtmlChanged(trackItem.uri)) {
    					pendingItem = trackItem;
    					// Results arrive through showTrackInfo, which posts to the main thread;
    					// errors only record the URL and leave dialog 3 open.
    					final RemoteTrackInfoTask.DataListener callback = new RemoteTrackInfoTask.DataListener() {
    						@Override
    						public void onStreamInfo(final StreamInfo metadata) {
    							showTrackInfo(trackItem, metadata);
    						}
    						@Override
    						public void onError(String url, int code) {
    							// A bad page (-1) or a bad URL (-3) is remembered, so it is not asked for again.
    							if (code == -1 || code == -3) {
    								lastHtml = url;
    							}
    						}
    					};
    					// show wait dialog, put up stream info when done
    					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
    					// Stored so cancelling dialog 3 or onDestroy can cancel it.
    					infoTask = remoteTask;
    					remoteTask.execute(new String[]{trackItem.uri});
    				} else {
    					// Empty info still opens dialog 2 with the title and description.
    					showTrackInfo(trackItem, StreamInfo.empty());
    				}
    			} else {
    				pendingItem = trackItem;
    				// Shared by the asset and file tasks; UI work is posted to mainHandler so it
    				// runs on the main thread whichever thread calls back.
    				final TrackInfoCallback callback = new TrackInfoCallback() {
    					@Override
    					public void onTrackInfo(final TrackInfo metadata) {
    						infoTask = null;
    						pendingItem = null;
    						if (mainHandler != null) {
    							mainHandler.post(new Runnable() {
    								@Override
    								public void run() {
    									removeDialog(3);
    									if (metadata != null) {
    										// display track info dialog
    										trackInfoTitle = trackItem.title;
    										trackInfoAlbum = metadata.album;
    										trackInfoArtist = metadata.artist;
    										trackInfoYear = metadata.year;
    										// File and asset tracks have no stream section, so it
    										// is cleared.
    										trackInfoShoutcast = "";
    										trackInfoDescription = trackItem.description;
    										trackInfoScrollY = 0;
    										showingTrackInfo = true;
    										showDialog(2);
    									}
    								}
    							});
    						}
    					}
    				};
    				// Assets open through AssetManager with the playlist folder prefixed; other
    				// URIs go to FileInfoTask as strings.
    				if (trackItem.isAsset()) {
    					AssetInfoTask assetTask = new AssetInfoTask(callback);
    					infoTask = assetTask;
    					try {
    						String fromUri = trackItem.uri;
    						String audioFolder = playlist != null ? playlist.folder : null;
    						// Example: folder audio and URI a.mp3 give audio/a.mp3; an empty or
    						// null folder leaves the URI unchanged.
    						if (audioFolder != null && !"".equals(audioFolder)) {
    							fromUri = audioFolder + "/" + fromUri;
    						}
    						AssetFileDescriptor afd = getAssets().openFd(fromUri);
    						assetTask.execute(afd);
    	                } catch (IOException ioe) {
    		            	// A missing asset still leads to dialog 2 rather than a stuck wait
    		            	// dialog.
    		            	ioe.printStackTrace();
    		            	// can't open asset
		    				infoTask = null;
		    				pendingItem = null;
		    				if (mainHandler != null) {
		    					mainHandler.post(new Runnable() {
		    						@Override
		    						public void run() {
		    							// only the title and description are known
		    							showTrackInfo(trackItem, StreamInfo.empty());
		    						}
		    					});
		    				}
    	                }
    				} else {
    					FileInfoTask fileTask = new FileInfoTask(callback);
    					infoTask = fileTask;
    					fileTask.execute(new String[]{trackItem.uri});
    				}
    			}
    		} else if (mainHandler != null) {
				// With no pending item the wait dialog closes and an error toast explains.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						Toast.makeText(Audio190649.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
    		}
    	}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// always repaint mode every time menu is opened
        MenuItem mItem = menu.findItem(R.id.shuffle_mode);
        // The shuffle and repeat submenus check the item matching the stored mode each time the
        // menu opens.
        if (mItem != null) {
        	SubMenu sm = mItem.getSubMenu();
        	if (sm != null) {
        		// Set shuffle
        		int id;
        		// Any mode other than SEQUENTIAL checks the shuffle-on item.
        		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            		id = R.id.shuffle_mode_off;
        		} else {
            		id = R.id.shuffle_mode_on;
        		}
        		MenuItem item = sm.findItem(id);
        		if (item != null) {
        			item.setChecked(true);
        		}
        	}
        }
        
        // set repeat
        mItem = menu.findItem(R.id.repeat_mode);
        if (mItem != null) {
        	SubMenu sm = mItem.getSubMenu();
        	if (sm != null) {
        		// Set repeat
        		int id;
        		// Unknown repeat values check the off item.
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		switch (repeatMode) {
        			case ALL_TRACKS:
        				id = R.id.repeat_mode_all;
        				break;
        			case OFF:
        				id = R.id.repeat_mode_off;
        				break;
        			case ONE_TRACK:
        				id = R.id.repeat_mode_single;
        				break;
    				default:
                		id = R.id.repeat_mode_off;
                		break;
        		}
        		MenuItem item = sm.findItem(id);
        		if (item != null) {
        			item.setChecked(true);
        		}
        	}
        }
    	return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Codes 1 to 3 set the matching sound type at the saved position when the first result is
	 * granted; a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after every result, including codes passed to the
		// superclass.
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Everything below is skipped for non-expandable playlists, including the ad refresh.
		if (!playlistExpandable) return;
		AdManager.refresh();
		// A list already expanded is expanded again, and a saved one is reloaded if under a day
		// old.
		PlaylistStatus status = Audio190649_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylistFromStorage(DateUtils.DAY_IN_MILLIS);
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
		// Marks that a configuration change is retaining the instance; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A fetch still running is saved so onCreate can treat the info dialog as showing.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll is read from the live view only while dialog 2 shows; otherwise the last stored
		// value is saved.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// cache stream/download choice
		streamMode = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent and player type 0 unless a bind is already done or requested;
        // the connection callback does the rest.
        if (!serviceBound && !bindRequested) {
        	// not (or not yet) bound
        	bindRequested = true;
        	Intent serviceIntent = new Intent("com.draletro.dosendev.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
        	bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound in onStop.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// The receivers are created and registered only when absent, matching the unregister and
		// null reset in onStop.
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
			IntentFilter filter = new IntentFilter("com.draletro.dosendev.Audio190649.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.draletro.dosendev.Audio190649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.draletro.dosendev.Audio190649.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.draletro.dosendev.Audio190649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.draletro.dosendev.Audio190649.PlaylistManager.broadcast.ERROR");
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
		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio190649_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancel before unbinding so the task stops touching the cache service it reads.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// Unbinds when a bind was even only requested, since bindService was called in that case.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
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
		// Cached views are dropped so the next start looks them up and refreshes them.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int dominantColor, int vibrantColor) {
		// -1 means no dominant color, and the control background is left as it is.
		if (dominantColor != -1) {
			toolbarColor = dominantColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		// A vibrant color of -1 makes applyToolbarTheme use the theme colors.
		applyToolbarTheme(vibrantColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Delegates to the shared helper with the material style name.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Reflect current playlist to PlaylistManager and save it.
	 */
	private void savePlaylist() {
		// The manager's static current playlist is set first because SAVE writes that copy, not
		// one carried in the intent.
		Intent intent = new Intent("com.draletro.dosendev.Audio190649.PlaylistManager.action.SAVE", null, this, Audio190649_PlaylistManager.class);
		intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", "Audio190649_playlist.json");
		// update the Playlist Manager's copy first
		Audio190649_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Use the PlaylistManager service to expand the array resources into the playlist.
	 */
	private void expandPlaylist() {
		// Sent with the application context so the request is not tied to this activity.
		Intent intent = new Intent("com.draletro.dosendev.Audio190649.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio190649_PlaylistManager.class);
		// update the Playlist Manager's copy first
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// The manager's copy is replaced by an empty list with this id, modes and owner; the
		// manager fills it from the array ids below.
		builder.playlistId = "Audio190649/playlist_664850_417767_190649";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio190649_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190649_track_files);
		intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190649_track_titles);
		intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190649_track_descriptions);
		intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190649_track_types);
		intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", "Audio190649_playlist.json");
		// The manager saves after expanding, which is why the EXPANDED handler does not call
		// savePlaylist.
		intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both hide
		// the progress.
		startService(intent);
		// show indeterminate progress in action bar
		showRefreshProgress();
	}

	private void loadPlaylistFromStorage(long maxAgeMillis) {
		// note: loading returns immediately,
		// use broadcast receiver to initialize controls
		Intent intent = new Intent("com.draletro.dosendev.Audio190649.PlaylistManager.action.LOAD", null, this, Audio190649_PlaylistManager.class);
		intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", "Audio190649_playlist.json");
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
		// expansion.
		intent.putExtra("com.draletro.dosendev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Binds the playlist to the list, restores the saved scroll and, on a fresh launch, may start
	 * playback.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			// The adapter is created once; later calls only swap its playlist.
			if (recyclerView.getAdapter() == null) {
        		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio190649));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
	
			// restore the saved scroll position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// listIndex is written by savePlaybackState; 0 when never saved.
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
		        	layoutManager.scrollToPosition(index);
				}
			}
			// Same first-play rule as onServiceConnected: whichever runs first with both playlist
			// and service present plays track 0 if needed and clears the flag.
			if (needsListRefresh && playlist != null && audioService != null) {
				Playlist sList = audioService.getPlaylist();
				boolean playlistPlaying = playlist.isSamePlaylist(sList);
				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
					playTrack(0);
				}
				needsListRefresh = false;
			}
		}
	}

	/**
	 * Give the service the new playlist, keeping the playing track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a reloaded or expanded list to the service while keeping the playing track marked
		// current.
		if (audioService != null && newPlaylist != null) {
			// With no service list the new one is set directly, with no index matching.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// prepareCompare is called before isEqualTo.
				Playlist.prepareCompare();
				// The service list is compared with the displayed playlist; when equal only the
				// player state is copied.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playing some other playlist is left untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// get playing track (service first, but check contents, then use local)
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service index is trusted only if its item is the one actually playing;
					// otherwise the item is searched in the new list, first as an item and then by
					// URI.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = newPlaylist.indexOf(audioItem);
							// Example: the playing track was index 3 but sits at index 5 in the
							// new list, so indexOf gives 5; if it is absent, the URI search is
							// tried.
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// set current to playing track to update screen
					if (newPlaylist.isValidIndex(trackIndex)) {
						// An index of -1 or out of range leaves the new list's current index as it
						// is.
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The list takes the service state so rows show playing or paused correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Receives playlist load, expand and error broadcasts from the Playlist Manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    /**
	     * Reacts to the playlist manager's results: loaded or expanded lists replace the displayed
	     * one, a failed load falls back to expansion, and errors end the progress indicator.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ("com.draletro.dosendev.Audio190649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Read before the playlist is replaced: true when the service has no list or plays
				// the one being replaced, so the new list can take its place.
				boolean serviceWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// save old repeat and shuffle modes, apply to new playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Modes come from preferences, so loading from storage cannot reset the user's
				// shuffle and repeat choice.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist sList = Audio190649_PlaylistManager.getCurrentPlaylist();
				if (sList != null) {
					// The manager's static copy becomes the displayed list, with no separate copy
					// made here.
					playlist = sList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the view is refreshed so the current row is
					// right on first draw.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
		        	updateShuffleIcon(getShuffleMode());
		        	updateRepeatIcon(getRepeatMode());
		        	// A loaded list is saved again here; an expanded one is saved by the manager
		        	// itself.
		        	savePlaylist();
		        	// Here the service gets the new list even when syncServicePlaylist returned
		        	// early.
		        	if (serviceWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
		        	}
					// If the service is paused on this list, the time starts blinking right away.
					updateSeekBar();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
			    }
	        } else if ("com.draletro.dosendev.Audio190649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// e.g., couldn't load from storage
	        	expandPlaylist();
	        } else if ("com.draletro.dosendev.Audio190649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case, minus the save and the blink, and it always hides
				// the progress.
				boolean serviceWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// save old repeat and shuffle modes, apply to new playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist sList = Audio190649_PlaylistManager.getCurrentPlaylist();
				if (sList != null) {
					playlist = sList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
		        	updateShuffleIcon(getShuffleMode());
		        	updateRepeatIcon(getRepeatMode());
		        	if (serviceWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
		        	}
				}
		        hideRefreshProgress();
	        } else if ("com.draletro.dosendev.Audio190649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        	// nothing to do after saving
	        } else if ("com.draletro.dosendev.Audio190649.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// The status string must be a PlaylistStatus name, or valueOf throws; only
            	// ERROR_EXPANDING changes anything here.
            	String statusStr = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
            		switch (status) {
            			case ERROR_EXPANDING:
    						// Remove progress-when-loading animation in action bar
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
	 * Registered in onStart for both ringtone results; neither changes anything here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ("com.draletro.dosendev.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        	// nothing to do once the sound is set
	        } else if ("com.draletro.dosendev.SetRingtoneService.ERROR".equals(action)) {
	        	// errors are not reported here
	        }
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns playback service broadcasts into control updates, but only while the service plays
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
			// Broadcasts about another playlist are dropped before the action is even checked.
			if (!isPlaylistPlaying()) return;
	        if ("com.draletro.dosendev.broadcast.STATE_CHANGED".equals(action)) {
	    		String stateStr = intent.getStringExtra("com.draletro.dosendev.extra.STATE");
	    		intent.getIntExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
	            // valueOf needs the state extra to name a PlaybackState constant.
	            final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
	            switch (state) {
	                case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						// stop blinking the current time
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
	                    // Preparing resets the bar and time, shows pause and stops blinking, since
	                    // a new track starts at 0:00.
	                    if (seekBar != null) {
	                    	seekBar.setProgress(0);
	        			}
                    	setCurrentTime("0:00");
	                	break;
	                // Pausing only starts the blink; the position stays as it was.
	                case Paused:
	    				updatePlayPauseVisibility(false);	
						// blink the current time while paused
						if (blinkTimer != null) {
							blinkTimer.start();
						}
	                	break;
					// updateSeekBar restarts the progress updater, which ended when playback
					// paused.
					case Playing:
						updateSeekBar();
						updatePlayPauseVisibility(true);
						// stop blinking the current time
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Stopped resets the bar and time and clears the title unless it already shows
					// the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
                    	setCurrentTime("0:00");
						updatePlayPauseVisibility(false);	
						// stop blinking the current time
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
	            }
				// Every state change redraws the list so row icons follow the playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();					
				}
	        } else if ("com.draletro.dosendev.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts update the bar only if it has been looked up.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.draletro.dosendev.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
	        } else if ("com.draletro.dosendev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            String newNowPlayingText = intent.getStringExtra("com.draletro.dosendev.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while stopped, any other incoming text becomes
				// blank unless the title already shows no_track.
				if (newNowPlayingText == null || newNowPlayingText.length() == 0) {
	        		newNowPlayingText = getString(R.string.no_track);
	        	} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						newNowPlayingText = "";
					}
	        	}
				setTrackTitle(newNowPlayingText);
	        } else if ("com.draletro.dosendev.broadcast.TRACK_CHANGED".equals(action)) {
	        	// nothing to do when the track changes
	        } else if ("com.draletro.dosendev.broadcast.ERROR".equals(action)) {
	            // Errors replace the title with the message; a null message changes nothing.
	            String errorMessage = intent.getStringExtra("com.draletro.dosendev.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
	        }
		}
	}

	/**
	 * Background pass that brings each playlist item's cache record in line with the files on disk
	 * and with the player; it returns whether anything changed.
	 */
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; read from the background thread.
		 */
		Audio190649 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// set status for all items
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Downloads are checked on disk only when storage is available; otherwise each
				// downloaded record is reset.
				boolean verifyDownloads = CacheSettings.isStorageAvailable();
				// With auto download on, items still queued are requested again.
				boolean queueNext = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// With a service, the playing state is reconciled too; without one only the
					// download checks run.
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in for the playing item when the service plays
					// another playlist.
					AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// isCancelled is checked per item so a cancel from onStop ends the loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isPlayingItem = audioItem.matches(playingItem);
							if (activity.audioCacheService.contains(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// mark downloaded items as not downloaded unless their file can be verified
								if (cacheItem.downloaded) {
									// Stays false unless the file at the cache path exists, so an
									// unverified download is marked not downloaded.
									boolean itemExists = false;
									if (verifyDownloads && activity.audioCacheService != null && fromUri != null && fromUri.length() > 0) {
					        	        itemExists = new File(activity.audioCacheService.getPath(fromUri)).exists();
									}
									if (!itemExists) {
										activity.audioCacheService.setDownloaded(fromUri, false);
										changed = true;
									}
								}
								CacheItem.CacheState oldState = cacheItem.state;
								// QUEUED items are re-requested; PLAYING or STREAMING records for
								// items not playing now become STOPPED.
								if (queueNext && oldState == CacheItem.CacheState.QUEUED) {
									// download if not downloaded and download queueing allowed
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								} else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) &&
										(!playingPlaylist || !isPlayingItem)) {
									// mark stopped items stopped
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing item is set to STREAMING or PLAYING while playing, or
							// PAUSED while paused; a stopped player leaves it as it is.
							if (playingPlaylist && isPlayingItem) {
								// set playing item's state to current state, if it has one
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										// item is streaming
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										// item is downloaded, playing
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No service: only the download verification runs, with no state changes.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							if (activity.audioCacheService.contains(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// mark downloaded items as not downloaded unless their file can be verified
								if (cacheItem.downloaded) {
									boolean itemExists = false;
									if (verifyDownloads && activity.audioCacheService != null && fromUri != null && fromUri.length() > 0) {
										itemExists = new File(activity.audioCacheService.getPath(fromUri)).exists();
									}
									if (!itemExists) {
										activity.audioCacheService.setDownloaded(fromUri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}
			// The flag goes to onPostExecute on the main thread.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Fills dialog 2 for a stream and replaces the wait dialog with it on the main thread.
	 */
	private void showTrackInfo(final AudioItem trackItem, final StreamInfo metadata) {
		// Cleared first so a cancel of dialog 3 no longer finds a task to cancel.
		infoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// StreamInfo.empty() is recognized by reference; then only the title and
					// description are shown.
					if (metadata != null && metadata != StreamInfo.empty()) {
						String sep = System.getProperty("line.separator");
						// Example: title Radio and song Tune give Radio, a blank line, then Tune;
						// an empty song title leaves just Radio.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = trackItem.title + sep + sep + metadata.getSongTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}
						// Five lines: online or offline status, current and unique listeners,
						// peak, maximum and bitrate, each joined by the system line separator.
						trackInfoShoutcast =   (metadata.streamStatus != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + sep
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep
								+ getString(R.string.metadata_bitrate, metadata.bitrate)
									;
					} else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					// Streams have no artist, album or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isHtmlChanged(trackItem.uri);
				}
			});
		}
	}

	/**
	 * False for a null URL or for the URL remembered in lastHtml, true for any other.
	 */
	private boolean isHtmlChanged(String url) {
		return url != null && !url.equals(lastHtml);
	}
}
