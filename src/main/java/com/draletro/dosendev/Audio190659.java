/*
 * Runs a music player screen: it shows a playlist in a list, drives playback through a bound
 * playback service, and keeps download and cache state in step through a second bound cache
 * service. The playlist is either built at once from resource arrays or, when those arrays call
 * for expansion, loaded and expanded by a separate playlist manager service whose results come
 * back as broadcasts. Playback broadcasts update the seek bar, the play and pause buttons, the
 * title line and the blinking time. Shuffle and repeat modes are kept in shared preferences and
 * pushed to both the local playlist and the service's playlist. onStart binds both services and
 * registers the receivers, and onStop undoes each of these, so the service and receiver fields are
 * only live between the two.
 */
package com.draletro.dosendev;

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
 * The activity is its own click listener for the transport controls and receives the adapter's
 * track-click and track-context-menu callbacks, so the list rows and the buttons all end up in
 * this class.
 */
public class Audio190659 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
	 * share actions use it as the fallback text when no track text can be built.
	 */
	int appNameResId = -1;
	/**
	 * Last text written to the title view by setTrackTitle. It is saved and restored across
	 * recreation, and the stop handling compares it with the no_track string to decide whether to
	 * blank the title.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's scroll view, captured in onSaveInstanceState while
	 * the dialog is open and applied again in onPrepareDialog, so a rotated dialog reopens at the
	 * same place.
	 */
	int trackInfoScrollY;
	protected LinearLayoutManager layoutManager;

	private boolean retainingInstance;
	/**
	 * True while the track info dialog is on screen. The dialog's OK and cancel handlers clear it,
	 * and onPrepareDialog only fills the dialog's views when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings are the dialog's content. showTrackInfo or the file info callback
	 * fills them, onPrepareDialog reads them, and they are saved in the instance state so a
	 * recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Background lookup that is currently fetching track details. It is cancelled when the
	 * progress dialog is cancelled or the activity is destroyed, and it is cleared as soon as a
	 * result or a failure is handled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose details were requested. onPrepareDialog reads it to start the lookup, and it is
	 * saved as a parcelable while non-null, so a lookup cut short by recreation starts again and
	 * onCreate also passes a zero max age to the playlist load.
	 */
	AudioItem pendingTrackItem;
	/**
	 * URL of the last stream whose info lookup failed with code -3 or -1. isNewErrorHtml returns
	 * false for that URL, so a second request for the same stream skips the network lookup; the
	 * value is saved under the "LastBad7Html" key.
	 */
	volatile String lastErrorHtml;

	private static boolean initialized = true;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. In
	 * that case loading, refreshing and saving all go through the manager, and the refresh menu
	 * action is shown.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a launch without saved state. Whichever of the service connection callback or
	 * refreshTrackList first sees both a playlist and a bound service tries to start track 0 and
	 * then clears it, so the first track auto-plays at most once.
	 */
	private boolean initialLoadPending;

	/**
	 * Static, so every instance shares one helper; it is only asked whether the parent screen can
	 * be reached.
	 */
	private static ActivityHelper navigationHelper = new ActivityHelper(); // shared by all instances

	/**
	 * Playlist shown in the list. It may be swapped for the service's own Playlist object when
	 * both have the same identity, after which changes to the index or state are seen by both
	 * sides.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheLoader cacheSession;

	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private int toolbarColor;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Feature switches that are read before the ringtone, notification, alarm and share context
	 * entries and the share menu action are added or handled; all start true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	private boolean blinkVisible = false;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Null until the options menu is built, or when the refresh item was removed.
	 * showRefreshProgress falls back to progressPending while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
	 * shows it once the menu item is there. The flag is saved in the instance state.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh menu item is kept; it is set when the playlist is expandable and is
	 * saved in the instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * serviceStarting is set before bindService is called, so onStart does not bind twice while
	 * the connection callback is still pending, and onStop still unbinds a binding that has not
	 * connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * -1 means no request is pending. These two fields carry the sound type and the track position
	 * across the permission dialog, the system settings screen and the permission result callback,
	 * and every path clears them both back to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	protected RecyclerView recyclerView;
	/**
	 * Created when the activity is constructed, so posts run on that thread; task callbacks use it
	 * to change dialogs and fields there.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * On connect it takes the service from the binder, refreshes the seek bar, and then reconciles
	 * the two playlists: it adopts the service's playlist when it has the same identity, or hands
	 * ours to a service that has none.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be this app's ServiceBinder; any other binder type fails
			// this cast.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A service that is already paused gets the blinking time display started right away,
			// matching the Paused broadcast handling.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null)
					blinkHelper.start();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist that is non-empty and has the same identity replaces the
				// local one, and the adapter is pointed at it, so the list shows the service's
				// current index and state. A different non-empty playlist is left alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;	// clear startPosition
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist, or an empty one, so it is given ours. Clearing
					// startPosition and the auto-resume flag stops a stale resume position from
					// being used.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;	// clear startPosition
					audioService.setAutoResume(false);
				}
				// This is a fresh launch (see onCreate). The first track starts once both the
				// playlist and the service are available, under the same stopped/paused check that
				// refreshTrackList uses if the playlist arrives after the service.
				if (initialLoadPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					initialLoadPending = false;
				}
			}
			// The icons are reapplied from the stored modes after the service is available.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * On connect it points the cache at this screen's own cache file and starts CacheSyncTask,
	 * which checks each playlist entry against the cache. On disconnect it drops the cache
	 * session.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCache("Audio190659_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	// toggles the current time display while playback is paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows or hides the time according to blinkVisible and then flips it, so
			// successive ticks alternate between visible and hidden.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so the loop stops
	 * on its own after a pause or stop; updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position; the bar is still given
					// that value and the time text shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share and title text for a track. Example: title "Song", empty album, artist
	 * "Band", year "1999" gives "Song (Band, 1999)"; with an album "LP" as well it gives "Song
	 * (LP, Band, 1999)". A remote item then has " " plus its URI appended, and a track with no
	 * title uses its URI alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String trackTitle = item.title;
			String albumTitle;
			String artist;
			String date;
			if ((trackTitle != null) && (trackTitle.length() > 0)) {
				albumTitle = item.album;
				artist = item.artist;
				date = item.year;
				boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasDate = (date != null) && (date.length() > 0);
				// With no album, artist or year the bare title is used without parentheses;
				// otherwise the fields that are present are joined with ", " in the order album,
				// artist, year.
				if (hasAlbum || hasArtist || hasDate) {
					trackInfo = trackTitle + " (";
					if (hasAlbum) {
						trackInfo += albumTitle;
						if (hasArtist)
							trackInfo += ", " + artist;
						if (hasDate)
							trackInfo += ", " + date;
					} else {
						if (hasArtist) {
							trackInfo += artist;
							if (hasDate)
								trackInfo += ", " + date;
						} else {
							if (hasDate)
								trackInfo += date;
						}
					}
					trackInfo += ")";
				} else
					trackInfo = trackTitle;
				// Applies whether or not the parentheses were added.
				if (item.isRemote()) {
					if (trackInfo.length() > 0)
						trackInfo += " ";
					trackInfo += item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					trackInfo = item.uri;
				}
			}
		}
		// An item that is null, or has no title and no URI, gives "" so callers can fall back
		// to the app name.
		return (trackInfo.length() > 0) ? getString(R.string.listening_to, trackInfo) : trackInfo;
	}
	/**
	 * Sets a track as a system sound once storage permission is available. The pending type and
	 * index are stored first, because a granted permission arrives later in
	 * onRequestPermissionsResult, which needs them. With the permission already granted it calls
	 * setAsSound at once and clears the pending values.
	 */
	private void startSetSoundWithPermission(int typeID, final int itemIndex) {
		final int requestType = typeID;
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;
		int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the app's own dialog explains
			// first, and only the positive button goes on to the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// The request code is the pending type, so
								// onRequestPermissionsResult can tell which sound type was asked
								// for.
								ActivityCompat.requestPermissions(Audio190659.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// The three storage request codes map one-to-one to the RingtoneManager sound types;
			// any other code does nothing, but the pending values are still cleared below.
			switch (requestType) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file. The max age is passed through as
	 * given; onCreate passes a day, or 0 when a track info dialog is being restored. The result
	 * comes back to PlaylistManagerReceiver as a LOADED or NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
		// set up the intent to load the playlist
		Intent i = new Intent("com.draletro.dosendev.Audio190659.PlaylistManager.action.LOAD", null, this, Audio190659_PlaylistManager.class);
		i.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.draletro.dosendev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(i);
	}
	/**
	 * Shows the info dialog for a stream. It can be called from a task callback, so the dialog and
	 * field work is posted to the handler. The task and pending item are cleared first, so a state
	 * save made after this point does not restart the lookup.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// StreamInfo.empty() is compared by reference, so only the exact empty object,
					// or null, counts as having no stream data. With data, the title becomes the
					// track title, a blank line, and the song title the stream reports.
					boolean isStreamInfoOK = (info == null || info == StreamInfo.empty()) ? false : true;
					if (isStreamInfoOK) {
						String eol = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// show SHOUTcast stats
						String shoutcastStats = (info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
								getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = shoutcastStats;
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
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * icon, stores the mode, and optionally shows a toast. Shuffling the local list changes row
	 * order, so the adapter is told to redraw.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		// When both sides hold the same Playlist object, the local shuffle has already reordered
		// it and hasSameOrder is true, so it is not shuffled a second time. A separate service
		// playlist is shuffled only when its order differs from the local one.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist))
						servicePlaylist.shuffle();
				} else
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// The mode goes into the PREFKEY_DATA preferences, which loadShuffleMode reads; commit
		// writes it synchronously before the toast.
		SharedPreferences historyData = getSharedPreferences(PREFKEY_DATA, Context.MODE_PRIVATE);
		if (historyData != null) {
			SharedPreferences.Editor historyDataEditor = historyData.edit();
			if (historyDataEditor != null) {
				historyDataEditor.putString(PREFKEY_PLAYLIST_MODE, mode.name());
				historyDataEditor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}
	/**
	 * Only SHUFFLE gets the primary tint and keeps its current drawable; SEQUENTIAL and any other
	 * value reset the drawable and use the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
				case SHUFFLE:
					shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * ONE_TRACK uses the repeat-one drawable; OFF and the default use the plain repeat drawable in
	 * the secondary tint, and ALL_TRACKS uses the plain one in the primary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Repeat mode is set on the service, when bound, and on the local playlist, so either side
	 * plays by the new rule; it is then stored under PREFKEY_REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences historyData = getSharedPreferences(PREFKEY_DATA, Context.MODE_PRIVATE);
		if (historyData != null) {
			SharedPreferences.Editor historyDataEditor = historyData.edit();
			if (historyDataEditor != null) {
				historyDataEditor.putString(PREFKEY_REPEAT_MODE, mode.name());
				historyDataEditor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}
	/**
	 * Both buttons share one click listener, which tells them apart by the which value; a
	 * back-press or outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}
	/**
	 * The pause button is shown only when the service reports playing and is playing this screen's
	 * playlist; exactly one of play and pause is visible at a time, and the buttons are looked up
	 * lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * True when the URL is non-null and differs from the last failed one; a null URL gives false.
	 */
	private boolean isNewErrorHtml(String html) {
		if ((html != null) && (!html.equals(lastErrorHtml)))
			return true;
		return false;
	}
	/**
	 * On Android versions that restrict writing system settings, this opens the settings page for
	 * this package. Returning from it lands in onActivityResult with REQUEST_SYSTEM_SETTINGS,
	 * which continues to the storage permission step with the stored pending values.
	 */
	private void requestWriteSettingsPermission(int typeID, int itemPosition) {
		pendingRequestType = typeID;
		pendingItemIndex = itemPosition;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						// The package name is fixed in the URI, so it has to match the application
						// id for the settings page to open for this app.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.draletro.dosendev"));
						startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
						break;
					case Dialog.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
					default:
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		});
	}
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Colors the playback controls to contrast with the toolbar. An argument of -1 means the text
	 * color is taken from the toolbar theme attribute; the secondary color is then derived from
	 * that theme and the primary color, or equals the primary color when no theme is set.
	 */
	private void applyToolbarTheme(int primary) {
		TextView textview;
		ImageView imageview;
		// onCreate passes -1, while onToolbarSwatchReady passes the text color it received.
		if (primary == -1) {
			int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeID != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeID));
			}
		} else
			primaryColor = primary;
		secondaryColor = primaryColor;
		int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeID != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeID), primaryColor);
		}
		imageview = (ImageView) findViewById(R.id.play);
		if (imageview != null)
			imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageview = (ImageView) findViewById(R.id.pause);
		if (imageview != null)
			imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		textview = (TextView) findViewById(R.id.track_title);
		if (textview != null)
			textview.setTextColor(primaryColor);
		textview = (TextView) findViewById(R.id.time_current);
		if (textview != null)
			textview.setTextColor(primaryColor);
		imageview = (ImageView) findViewById(R.id.prev);
		if (imageview != null)
			imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageview = (ImageView) findViewById(R.id.next);
		if (imageview != null)
			imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageview = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageview != null)
			imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageview = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview != null)
			imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		textview = (TextView) findViewById(R.id.time_total);
		if (textview != null)
			textview.setTextColor(primaryColor);
	}
	/**
	 * Hands the chosen track to SetRingtoneService with the item, the playlist folder and the
	 * sound type. The checks run in order: storage mounted, playlist present, valid index, item
	 * not a live stream, and, for ringtones only, a device with phone support. Each failure shows
	 * its own long toast.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						// A device without a phone radio can still take notification and alarm
						// sounds; only the ringtone type is refused.
						if (isPhoneAvailable() || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.draletro.dosendev.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.draletro.dosendev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.draletro.dosendev.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
	}
	/**
	 * Negative positions, such as a row that is no longer bound, are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position >= 0)
			playTrack(position);
	}
	/**
	 * Each entry's item id is the track position and its group id is the action, so
	 * onContextItemSelected can get both back from the selected MenuItem.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		// An invalid position gives an empty menu; a null item still gets the sound and share
		// entries, under a generic header, but no info entry.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ID_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry is hidden on devices without phone support, matching the check in
			// setAsSound.
			boolean addRingtone = ringtoneEnabled && isPhoneAvailable();
			boolean addNotificationSound = notificationEnabled;
			boolean addAlarmSound = alarmEnabled;

			if (addRingtone)
				menu.add(ID_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (addNotificationSound)
				menu.add(ID_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (addAlarmSound)
				menu.add(ID_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(ID_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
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
	/**
	 * Asks the shared navigation helper whether the parent screen is reachable, using the
	 * "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		boolean reachable = false;
		reachable = navigationHelper.isReachable(this, "material");
		return reachable;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Handles the return from the write-settings screen. If permission was granted and both
	 * pending values are set, it continues with the storage permission step; otherwise the request
	 * is dropped. The superclass still gets every result.
	 */
	@Override
	protected void onActivityResult(int req, int res, Intent intent) {
		if (req == REQUEST_SYSTEM_SETTINGS) {
			if (canWriteSettings()) {
				// Both the type and the index must be set, because a cancelled dialog earlier may
				// have reset them.
				if ((pendingRequestType == -1) || (pendingItemIndex == -1)) {
					// nothing to do
				} else
					startSetSoundWithPermission(pendingRequestType, pendingItemIndex);
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(req, res, intent);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Handles the control bar. Play hands the local playlist to the service and starts at its
	 * current index, or 0 without a playlist. Prev and next go to the service only when it is
	 * playing this playlist; otherwise they just move the local index and redraw the list, so the
	 * change shows without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// setPlaylist is called even when playlist is null.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;	// clear startPosition
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.draletro.dosendev.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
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
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored mode, not the playlist field, so it works before any
				// playlist is loaded.
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap steps to the next mode, OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// with a toast naming the new mode.
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
				}
			}
		}
	}
	/**
	 * The item id holds the track position set in onCreateTrackContextMenu; an id of -1 and any
	 * group not listed here are passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position;
		boolean handled = false;
		position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// Only the progress dialog is shown here; onPrepareDialog then starts the lookup
				// for pendingTrackItem.
				case ID_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					handled = true;
					break;
				case ID_GROUP_RINGTONE:
					// Each sound type first needs permission to write system settings; once that
					// is granted, startSetSoundWithPermission checks the storage permission.
					// Without it, the settings screen is shown and the flow continues in
					// onActivityResult.
					if (ringtoneEnabled) {
						if (canWriteSettings())
							startSetSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
						else
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
					}
					handled = true;
					break;
				case ID_GROUP_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings())
							startSetSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
						else
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
					}
					handled = true;
					break;
				case ID_GROUP_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings())
							startSetSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
						else
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
					}
					handled = true;
					break;
				case ID_GROUP_SHARE:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// Falls back to the "listening to" text with the app name when the
								// item has neither title nor URI.
								String trackInfo = buildNowPlayingText(audioItem);
								if (trackInfo.length() == 0)
									trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				// Downloads are offered only for downloadable items that are not live streams. A
				// bound cache service is called directly; otherwise an intent starts it. DOWNLOAD
				// asks for autoplay, DOWNLOAD_ONLY does not.
				case ID_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent downloadIntent = new Intent("com.draletro.dosendev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.draletro.dosendev.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.draletro.dosendev.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
					handled = true;
					break;
				case ID_GROUP_DOWNLOAD_ONLY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent downloadIntent = new Intent("com.draletro.dosendev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.draletro.dosendev.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.draletro.dosendev.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					handled = true;
					break;
				case ID_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
								audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				case ID_GROUP_PLAY:
					playTrack(position);
					handled = true;
					break;
				case ID_GROUP_PLAY_NONDOWNLOADED:
					playTrack(position);
					handled = true;
					break;
				// Pause, stop and reset act on the service only when the chosen row is the current
				// track of the playlist the service is playing. Clearing the start position and
				// auto-resume keeps a saved position from being applied afterwards.
				case ID_GROUP_PAUSE:
					if (audioService != null) {
						boolean currentTrack = false;
						if (playlist != null) {
							currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) ? true : false;
							if (currentTrack) {
								audioService.startPosition = 0;	// clear startPosition
								audioService.setAutoResume(false);	// discard save position
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case ID_GROUP_STOP:
					if (audioService != null) {
						boolean currentTrack = false;
						if (playlist != null) {
							currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) ? true : false;
							if (currentTrack) {
								audioService.startPosition = 0;	// clear startPosition
								audioService.setAutoResume(false);	// discard save position
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				// For the current track the service seeks to 0 and the cache progress is reset.
				// For any other track only the cached progress is reset, and then only when the
				// cache service is bound; the list is redrawn only when something changed.
				case ID_GROUP_RESET_TIME:
					if (audioService != null) {
						boolean currentTrack = false;
						boolean doListUpdate = false;
						if (playlist != null) {
							currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) ? true : false;
							if (currentTrack) {
								audioService.startPosition = 0;	// clear startPosition
								audioService.setAutoResume(false);	// discard save position
								audioService.seekTo(0);
								doListUpdate = true;
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(position), 0);
								}
							} else {
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(position), 0);
									doListUpdate = true;
								}
							}
							if (doListUpdate) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					handled = true;
					break;
				// Deletes the cached copy, directly through a bound cache service or by intent
				// when it is not bound.
				case ID_GROUP_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.draletro.dosendev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.draletro.dosendev.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	/**
	 * Sets up the controls and list, restores the saved state, then picks the playlist source: a
	 * load through the manager, a playlist built directly from resources, or the one the manager
	 * already holds while it is busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean hadTrackInfo = false;
		setToolbarTitle(R.string.Audio190659_activity_title);
		// The control bar is inflated from a stub into the music_controls layout; the stub is
		// hidden if inflation gives nothing back.
		ViewStub flashControls = (ViewStub) findViewById(R.id.music_controls);
		if (flashControls != null) {
			flashControls.setLayoutResource(R.layout.music_controls);
			flashControls.setInflatedId(View.NO_ID);
			View inflated = flashControls.inflate();
			if (inflated == null)
				flashControls.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio190659.this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys read here must match those written in onSaveInstanceState. A non-null
			// pending track item means a lookup was interrupted, which later changes the max age
			// passed to the load.
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				hadTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a launch without saved state counts as fresh, so after rotation or recreation the
		// first track is not auto-played.
		initialLoadPending = (savedInstanceState == null) ? true : false;
		// While the manager is loading or expanding, no new load is started. The result arrives
		// through PlaylistManagerReceiver; a playlist the manager already holds is shown here.
		if (!Audio190659_PlaylistManager.isLoadingOrExpanding(this)) {
			// Example: on a fresh launch with no info dialog the load accepts a saved playlist up
			// to one day old; when an info dialog is shown or its lookup is pending, 0 is passed
			// instead.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio190659_track_types, R.array.Audio190659_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(((!showingTrackInfo) && (!hadTrackInfo)) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A playlist that needs no expansion is built right away from the four resource
				// arrays with a fixed id and the stored modes; refreshTrackList then shows it and
				// may start track 0.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio190659/playlist_664850_417767_190659";
				builder = builder.addTracks(this, R.array.Audio190659_track_files,
						R.array.Audio190659_track_titles,
						R.array.Audio190659_track_descriptions,
						R.array.Audio190659_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		} else {
			// The manager is still busy, so a playlist it already holds is shown now, and the
			// finished result will arrive through the receiver.
			Playlist held = Audio190659_PlaylistManager.getLoadedPlaylist();
			if (held != null && held.size() > 0) {
				playlist = held;
				refreshTrackList();
			}
			// On a fresh launch the expandable flag is worked out here, because no saved state
			// supplies it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio190659_track_types, R.array.Audio190659_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio190659_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, adLayout);
		// The current display rotation is recorded when the activity is created.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}
	/**
	 * Creates the two managed dialogs. The info dialog's content view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach its children; closing it by OK or by
	 * cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(Audio190659.this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(Audio190659.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and removes the dialog, so the
				// next request builds a new one. Nothing is done when no task is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
	 * Inflates the options menu. The share action is pinned to the bar or removed; the refresh
	 * item is kept only when needRefreshAction is set, and a spinner asked for before the menu
	 * existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the superclass's three-argument overload with the inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Cancels any running info lookup and drops the service reference, so late callbacks find no
	 * task and no service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null; // release our reference to audioService
	}
	/**
	 * Handles the options menu. Refresh stores the list position and starts expansion. Share
	 * builds its text from the service, then from the local current item, then from the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				// The service text is used only when it is non-empty and not the no_track
				// placeholder; a remote current item then gets its URI appended, or the URI alone
				// when the text is empty.
				String nowPlaying = "";
				boolean havePlaying = false;
				if (audioService != null) {
					if (audioService.hasTrack()) {
						havePlaying = true;
						nowPlaying = audioService.getNowPlayingText();
						if ((nowPlaying == null) || (nowPlaying.length() == 0) || nowPlaying.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						} else {
							nowPlaying = getString(R.string.listening_to, nowPlaying);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if ((currentItem != null) && currentItem.isRemote())
							if (nowPlaying.length() > 0)
								nowPlaying += " " + currentItem.uri;
							else
								nowPlaying = currentItem.uri;
					}
				}
				// Without a service track, the local current item is used, but only when the
				// playlist has a current index.
				if (!havePlaying) {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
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
			// This screen has no jump-to-track action, so the item just shows the no-current-track
			// toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}
	/**
	 * Stores the list position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}
	/**
	 * Fills the info dialog each time it is shown. Title falls back to a placeholder; artist,
	 * album, year, stream statistics and description are each shown with their heading and divider
	 * only when their text is non-empty, and are otherwise hidden.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}
					// The same heading, divider and text references are reused for every optional
					// section in turn.
					View divider;
					View headerView = trackInfoView.findViewById(R.id.artist_heading);
					divider = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headerView = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headerView = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headerView = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the view has been laid out
							// with the new text; scrolling before layout would have no content
							// height to scroll within.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// The progress dialog starts the lookup. A live stream uses the remote info task
			// unless its URL failed last time, in which case the dialog opens with no stream data.
			// Other tracks read their tags from an asset or a file.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isNewErrorHtml(trackItem.uri)) {
						// The item is stored again so a state save during the lookup keeps it,
						// since showTrackInfo and the callback clear it when done.
						pendingTrackItem = trackItem;
						RemoteTrackInfoTask.DataListener listener = new RemoteTrackInfoTask.DataListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(trackItem, info);
							}
							// Only codes -3 and -1 keep the URL, so that page is not asked for again.
							@Override
							public void onError(String url, int code) {
								if ((code == -3) || (code == -1))
									lastErrorHtml = url;
							}
						};
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
					} else
						showTrackInfo(trackItem, StreamInfo.empty());
				} else {
					pendingTrackItem = trackItem;
					// The callback clears the task and pending item at once, then posts the dialog
					// work to the handler; a null info leaves artist, album and year empty.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							trackInfoTask = null;
							pendingTrackItem = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									trackInfoTitle = trackItem.title;
									trackInfoArtist = (info != null) ? info.artist : "";
									trackInfoAlbum = (info != null) ? info.album : "";
									trackInfoYear = (info != null) ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					};
					// Example: playlist folder "music" and item URI "a.mp3" open the asset
					// "music/a.mp3"; with no folder the URI is used as the asset name as it
					// stands.
					if (trackItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String name = trackItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals((folder))) {
								name = folder + "/" + name;
							}
							AssetFileDescriptor afd = getAssets().openFd(name);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still opens with the
							// item's title and description, and the lookup state is cleared.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										showTrackInfo(trackItem, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
					}
				}
			} else {
				// With no pending item there is nothing to look up, so the progress dialog is
				// removed and a toast explains.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							Toast.makeText(Audio190659.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	/**
	 * Checks the radio items that match the stored shuffle and repeat modes; a missing or unknown
	 * repeat mode selects off. The local variable is reused for the repeat items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode m = loadShuffleMode();
				shuffleItem = shuffleMenu.findItem((m == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}
		shuffleItem = menu.findItem(R.id.repeat_mode);
		if (shuffleItem != null) {
			SubMenu repeatMenu = shuffleItem.getSubMenu();
			if (repeatMenu != null) {
				int id = 0;
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				shuffleItem = repeatMenu.findItem(id);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * The request code tells which sound type was asked for, and the stored index tells which
	 * track. An empty result array, as after a dismissed request, sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, including those passed to the superclass.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}
	/**
	 * When an expandable playlist's screen comes back, the manager status decides the step:
	 * EXPANDED leads to a new expansion, SAVED to a reload accepting data up to a day old, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio190659_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
	/**
	 * Writes the state read back in onCreate. The scroll offset is taken from the live dialog only
	 * while it is showing, so a closed dialog does not overwrite the stored value.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored only while a lookup is pending, so a restored null means no lookup to resume.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		View view;
		if (showingTrackInfo && (trackInfoView != null)) {
			view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
	/**
	 * Binds the playback service unless a binding exists or is pending; the cache service is bound
	 * on every start to match the unbind in onStop. Each receiver is created and registered only
	 * when its field is null, so one start registers it once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The START action and a player type of 0 go in the bind intent.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.draletro.dosendev.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Create the receiver
		if (audioServiceReceiver == null) {
			// These five playback actions feed AudioServiceReceiver, which ignores them unless the
			// service is playing this screen's playlist.
			IntentFilter audioServiceFilter = new IntentFilter("com.draletro.dosendev.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.draletro.dosendev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.draletro.dosendev.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.draletro.dosendev.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.draletro.dosendev.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.draletro.dosendev.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.draletro.dosendev.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.draletro.dosendev.Audio190659.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.draletro.dosendev.Audio190659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.draletro.dosendev.Audio190659.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.draletro.dosendev.Audio190659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.draletro.dosendev.Audio190659.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		updateSeekBar();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then stops
	 * the cache sync, unbinds both services and unregisters the receivers. The cached title view
	 * and seek bar are dropped so they are looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipping the save while the manager is busy leaves its own save or expansion in place.
		if (playlistExpandable && !Audio190659_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		unbindService(cacheConnection);
		audioCacheService = null;
		if (serviceBound || serviceStarting) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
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
		// A null title view also makes the next updateSeekBar rewrite the title from the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	/**
	 * A background color of -1 leaves the control bar as it is; the text color is always applied
	 * through applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(textColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Stores the text even when the view cannot be found, so it is still saved and restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}
	/**
	 * Moves the local playlist to the position, then, if the adapter has an item there and the
	 * service is known, hands the playlist to the service and starts that track. Without a service
	 * or an item, only the local index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		// The adapter is cast to PlaylistAdapter, so it must be the adapter set by
		// refreshTrackList.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;	// clear startPosition
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.draletro.dosendev.extra.TRACK_INDEX", position);
				startService(intent);
				// Dropping the cached title view makes updateSeekBar write the new track's title.
				trackTitleView = null;
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	/**
	 * Maps a RingtoneManager type to its label for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int typeID) {
		String label = null;
		switch (typeID) {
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
				throw new IllegalArgumentException("Invalid type: " + typeID);
		}
		return label;
	}
	/**
	 * Starts the manager's expansion from the resource arrays and asks it to save the result; the
	 * finished playlist comes back as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		// start the Service to expand the playlist
		Intent expandIntent = new Intent("com.draletro.dosendev.Audio190659.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio190659_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio190659/playlist_664850_417767_190659";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The manager is given a skeleton playlist with the id and modes before the service
		// starts, since the expansion reads it from there.
		Audio190659_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190659_track_files);
		expandIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190659_track_titles);
		expandIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190659_track_descriptions);
		expandIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190659_track_types);
		expandIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}
	/**
	 * Creates the adapter once, or gives the existing one the current playlist, then scrolls to
	 * the row saved by savePlaybackPosition, defaulting to 0. On a fresh launch it may also start
	 * the first track.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, Audio190659.this, this, playlist, R.layout.audio_list_row_audio190659);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// getPreferences is this activity's own file, separate from the PREFKEY_DATA file that
			// holds the shuffle and repeat modes.
			SharedPreferences historyData = getPreferences(Context.MODE_PRIVATE);
			if (historyData != null) {
				int listIndex = historyData.getInt(PREFKEY_LISTINDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			if (initialLoadPending && (playlist != null) && (audioService != null)) {
				Playlist p = audioService.getPlaylist();
				boolean currentPlaylistPlaying = playlist.isSamePlaylist(p);
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying)) {
					playTrack(0);
				}

				initialLoadPending = false;
			}
		}
	}
	/**
	 * Reads the stored repeat mode, defaulting to OFF when nothing is stored. A stored string that
	 * is not a RepeatMode name makes valueOf throw. The playlist and service fallbacks are used
	 * only when the preferences object is null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences historyData = getSharedPreferences(PREFKEY_DATA, Context.MODE_PRIVATE);
		if (historyData != null) {
			String s = historyData.getString(PREFKEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else {
				if (audioService != null)
					mode = audioService.getRepeatMode();
				else
					mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	/**
	 * Same scheme as loadRepeatMode for shuffle: the default is SEQUENTIAL, and an unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences historyData = getSharedPreferences(PREFKEY_DATA, Context.MODE_PRIVATE);
		if (historyData != null) {
			String s = historyData.getString(PREFKEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(s);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else {
				if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * True when the service holds a playlist with the same identity as the local one, whether it
	 * is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if ((audioService != null) && (playlist != null)) {
			Playlist p = audioService.getPlaylist();
			if (playlist.isSamePlaylist(p))
				return true;
		}
		return false;
	}
	/**
	 * Below Android 6.0 no separate write-settings grant exists, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}
	/**
	 * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE is treated as no
	 * phone.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	/**
	 * Shows the spinner in place of the refresh item, or records that it is owed when the menu
	 * item does not exist yet.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	/**
	 * Always clears the owed flag, so a spinner asked for earlier is not shown after hiding.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}
	/**
	 * Looks the seek bar up again on each call and enables it only when the service is playing
	 * this playlist. The bar's maximum is the track duration and its progress is the current
	 * position; -1 values show "0:00". The progress loop is started only while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// A listener is set on every call; user drags seek the service only while it is still
			// playing this playlist, and the time text follows the thumb either way.
			if ((audioService != null) && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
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
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user changes are acted on, so the progressUpdater and broadcast updates do
				// not seek the service again.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	/**
	 * The playlist is handed to the manager's static slot before the service starts, since the
	 * save reads it from there.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.draletro.dosendev.Audio190659.PlaylistManager.action.SAVE", null, this, Audio190659_PlaylistManager.class);
		saveIntent.putExtra("com.draletro.dosendev.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio190659_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}
	/**
	 * Stores the first fully visible row, or 0 when none is, together with the player state and
	 * current index when a playlist exists; refreshTrackList reads the row back on the next
	 * display.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
			if (appPrefs != null) {
				SharedPreferences.Editor editor = appPrefs.edit();
				if (editor != null) {
					editor.putInt(PREFKEY_LISTINDEX, position);
					if (playlist != null) {
						editor.putString(PREFKEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREFKEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's result and error broadcasts and tells the two actions apart,
	 * without changing the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.draletro.dosendev.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.draletro.dosendev.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * Context menu group ids; the item id in each entry carries the track position instead. The
	 * dialog ids below are separate numbers passed to showDialog.
	 */
	public static final int ID_GROUP_RINGTONE = 1;
	public static final int ID_GROUP_NOTIFICATION_SOUND = 2;
	public static final int ID_GROUP_ALARM_SOUND = 3;
	public static final int ID_GROUP_SHARE = 4;
	public static final int ID_GROUP_TRACK_INFO = 6;
	public static final int DIALOG_TRACK_INFO = 2;
	public static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	public static final int ID_GROUP_DOWNLOAD = 11;
	public static final int ID_GROUP_DOWNLOAD_ONLY = 12;
	public static final int ID_GROUP_CANCEL_DOWNLOAD = 13;
	public static final int ID_GROUP_PLAY = 14;
	public static final int ID_GROUP_PLAY_NONDOWNLOADED = 15;
	public static final int ID_GROUP_PAUSE = 16;
	public static final int ID_GROUP_STOP = 17;
	public static final int ID_GROUP_RESET_TIME = 18;
	public static final int ID_GROUP_DELETE = 19;
	/**
	 * Request code for the write-settings screen; the three storage codes below double as
	 * permission request codes and pick the sound type.
	 */
	private static final int REQUEST_SYSTEM_SETTINGS = 50;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;

	/**
	 * Name of the shared preferences file holding the shuffle and repeat modes; the list index,
	 * current track and player state keys go in the activity's own preferences.
	 */
	private static final String PREFKEY_DATA = "com.draletro.dosendev.AudioActivity";
	private static final String PREFKEY_LISTINDEX = "listIndex";
	private static final String PREFKEY_CURRENT_TRACK = "currentTrack";
	private static final String PREFKEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFKEY_PLAYER_STATE = "playerState";

	/**
	 * File name passed to the playlist manager for loading and saving.
	 */
	private static final String PLAYLIST_FILENAME = "Audio190659_playlist.json";

	/**
	 * Updates the controls from playback broadcasts, but only while the service is playing this
	 * screen's playlist, so another playlist's playback leaves this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// STATE_CHANGED resets or refreshes the bar, buttons and blink timer by state, then
			// redraws the list so rows show the new state.
			if (isCurrentPlaylistPlaying()) {
				if ("com.draletro.dosendev.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.draletro.dosendev.extra.STATE");
					intent.getIntExtra("com.draletro.dosendev.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkHelper != null) {
								if (currentTimeView != null) {
									blinkHelper.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// On stop, a real track title is blanked, while the no_track
							// placeholder is left as it is.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHelper != null) {
								if (currentTimeView != null) {
									blinkHelper.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHelper != null)
								blinkHelper.start();
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkHelper != null) {
								if (currentTimeView != null) {
									blinkHelper.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.draletro.dosendev.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.draletro.dosendev.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.draletro.dosendev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.draletro.dosendev.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track placeholder; a real text received while
					// the service is stopped is blanked unless the title already shows the
					// placeholder.
					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					} else {
						if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
								text = "";
					}
					setTrackTitle(text);
				} else if ("com.draletro.dosendev.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.draletro.dosendev.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.draletro.dosendev.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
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
	 * Runs on a background thread, reading the activity's playlist and both services, and checks
	 * each playlist entry against the cache: downloaded flags are cleared for missing files,
	 * queued items may be downloaded, and playing statuses are brought in line with the service.
	 * It returns TRUE when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean currentTrackPlaying;
			AudioItem currentItem;
			boolean cacheChanged = false;
			// Without a playlist or cache service there is nothing to check, so FALSE is returned.
			if ((playlist == null) || (audioCacheService == null))
				return (cacheChanged ? Boolean.TRUE : Boolean.FALSE);
			boolean storageAvailable = CacheSettings.isStorageAvailable();
			boolean queueNonDownloaded = CacheSettings.isAutoDownloadEnabled();
			if (audioService != null) {
				Playlist p = audioService.getPlaylist();
				// When the service is on another playlist, an empty item is used as the current
				// item, so no entry here counts as playing.
				currentTrackPlaying = (playlist.isSamePlaylist(p)) ? true : false;
				if (currentTrackPlaying) {
					currentItem = audioService.getCurrentItem();
				} else {
					currentItem = AudioItem.empty();
				}
				int count = playlist.size();
				for (int i = 0; i < count; ++i) {
					if (isCancelled())
						break;
					AudioItem item = playlist.getItem(i);
					if (item == null)
						continue;
					String audioUri = item.uri;
					boolean trackPlaying = item.matches(currentItem);
					boolean fileExists;
					// An entry marked downloaded whose file is missing, or whose storage is not
					// available, has its downloaded flag cleared.
					if (audioCacheService.contains(audioUri)) {
						CacheItem cacheItem = audioCacheService.getItem(audioUri);
						if (cacheItem.downloaded) {
							fileExists = (storageAvailable && (audioCacheService != null) && (audioUri != null) && (audioUri.length() > 0) && (new File(audioCacheService.getPath(audioUri))).exists());
							if (!fileExists) {
								audioCacheService.setDownloaded(audioUri, false);
								cacheChanged = true;
							}
						}
						CacheItem.CacheState state = cacheItem.state;
						if (queueNonDownloaded && (state == CacheItem.CacheState.QUEUED)) {
							if (item.isDownloadable()) {
								if (!item.type.isLiveStream())
									audioCacheService.download(item.uri, false, false);
							}
						} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
							// A PLAYING or STREAMING status is reset to STOPPED unless this entry
							// is the one the service is playing from this playlist.
							if ((!currentTrackPlaying) || (!trackPlaying)) {
								audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
								cacheChanged = true;
							}
						}
					}
					// The entry the service is on gets STREAMING or PLAYING while it plays, or
					// PAUSED; a stopped service leaves its status alone.
					if (currentTrackPlaying && trackPlaying) {
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) // streaming?
							{
								audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
								cacheChanged = true;
							} else {
								audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
								cacheChanged = true;
							}
						} else if (audioService.isPaused()) {
							audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
							cacheChanged = true;
						}
					}
				}
			} else {
				// Without a playback service only the file check runs; play statuses are left
				// unchanged.
				int count = playlist.size();
				for (int i = 0; i < count; ++i) {
					if (isCancelled())
						break;
					AudioItem item = playlist.getItem(i);
					if (item == null)
						continue;
					String audioUri = item.uri;
					boolean fileExists;
					if (audioCacheService.contains(audioUri)) {
						CacheItem cacheItem = audioCacheService.getItem(audioUri);
						if (cacheItem.downloaded) {
							fileExists = (storageAvailable && (audioCacheService != null) && (audioUri != null) && (audioUri.length() > 0) && (new File(audioCacheService.getPath(audioUri))).exists());
							if (!fileExists) {
								audioCacheService.setDownloaded(audioUri, false);
								cacheChanged = true;
							}
						}
					}
				}
			}
			return (cacheChanged ? Boolean.TRUE : Boolean.FALSE);
		}
		@Override
		protected final void onCancelled() {
		}
		/**
		 * The list is redrawn only when the task was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			final boolean updateList = (Boolean) result;
			if (!isCancelled()) {
				if (updateList) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	/**
	 * Takes over playlists finished by the manager. LOADED and EXPANDED adopt the manager's
	 * playlist with the stored modes, reconcile its current index with the service, refresh the
	 * list and icons, and hand it to the service. NOT_LOADED starts an expansion, and an ERROR
	 * with ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.draletro.dosendev.Audio190659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean audioServiceNotif = true;
				// Worked out before the local playlist is replaced: false when no service is bound
				// or when the service holds a different playlist, so a foreign playlist is not
				// replaced below.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
					audioServiceNotif = false;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist p = Audio190659_PlaylistManager.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The do-while(false) lets break skip the hand-over to the service when no
					// service is bound or when its playlist has another identity.
					do {
						if ((audioService == null) || (playlist == null))
							break;
						Playlist audioServicePlaylist = audioService.getPlaylist();
						if (audioServicePlaylist != null) {
							Playlist.prepareCompare();
							// The index is only remapped when the two playlists match by identity
							// (isSamePlaylist) but differ in content (isEqualTo). When they are equal,
							// nothing beyond the player state is copied.
							if (!audioServicePlaylist.isEqualTo(playlist)) {
								if (!audioServicePlaylist.isSamePlaylist(playlist))
									break;
								// Example: the service's index is 3 but that entry no longer
								// matches the service's current item. The item is then looked up
								// in the new playlist, first as a whole and then by URI, and only
								// a valid index is applied.
								int index = audioServicePlaylist.getCurrentIndex();
								if ((index == -1) || (!AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))) {
									AudioItem item = audioService.getCurrentItem();
									if (item != null) {
										index = playlist.indexOf(item);
										if (index == -1) {
											index = playlist.indexOfUri(item.uri);
										}
									} else {
										index = -1;
									}
								}
								if (playlist.isValidIndex(index))
									playlist.setCurrentIndex(index);
							}
							// The player state is copied whether or not the contents were equal.
							playlist.playerState = audioService.getState();
						}
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;	// clear startPosition
					} while (false);
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// Unlike the EXPANDED branch, a loaded playlist is saved again here, since the
					// expand intent already asks the manager to save.
					savePlaylist();
					if (audioServiceNotif) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;	// clear startPosition
					}
					updateSeekBar();
					if ((audioService != null) && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			} else if ("com.draletro.dosendev.Audio190659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, an expansion is started in its place.
				expandPlaylist();
			} else if ("com.draletro.dosendev.Audio190659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same takeover as LOADED, but without the save, and the refresh spinner is hidden
				// at the end whether or not a playlist arrived.
				boolean audioServiceNotif = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
					audioServiceNotif = false;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist p = Audio190659_PlaylistManager.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					do {
						if ((audioService == null) || (playlist == null))
							break;
						Playlist audioServicePlaylist = audioService.getPlaylist();
						if (audioServicePlaylist != null) {
							Playlist.prepareCompare();
							if (!audioServicePlaylist.isEqualTo(playlist)) {
								if (!audioServicePlaylist.isSamePlaylist(playlist))
									break;
								int index = audioServicePlaylist.getCurrentIndex();
								if ((index == -1) || (!AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))) {
									AudioItem item = audioService.getCurrentItem();
									if (item != null) {
										index = playlist.indexOf(item);
										if (index == -1) {
											index = playlist.indexOfUri(item.uri);
										}
									} else {
										index = -1;
									}
								}
								if (playlist.isValidIndex(index))
									playlist.setCurrentIndex(index);
							}
							playlist.playerState = audioService.getState();
						}
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;	// clear startPosition
					} while (false);
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if (audioServiceNotif) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;	// clear startPosition
					}
				}
				hideRefreshProgress();
			} else if ("com.draletro.dosendev.Audio190659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.draletro.dosendev.Audio190659.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name, or valueOf throws; only
				// ERROR_EXPANDING changes the screen.
				String statusString = intent.getStringExtra("com.draletro.dosendev.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
}
