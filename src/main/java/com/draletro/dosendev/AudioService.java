package com.draletro.dosendev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist handed to it (assets in the playlist's folder, files, URLs) with MediaPlayer.
 * It obeys the play, pause, stop, next and previous intents, follows the repeat and
 * shuffle modes when a track ends, holds audio focus and a notification while playing, and
 * broadcasts each change. A track in the audio cache plays from its cached file, and a track of the
 * playlist that the cache has downloaded with AUTOPLAY starts playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	enum AudioFocus { Focused, Unfocused }

	static final String EXTRA = "com.draletro.dosendev.extra.";
	private static final String ACTION = "com.draletro.dosendev.audio.action.";

	/** Asks for and gives up audio focus; a loss pauses, and a regain resumes what a loss paused. */
	class FocusController implements AudioManager.OnAudioFocusChangeListener {
		boolean requestFocus(int streamType) {
			return audioManager().requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		void abandonFocus() {
			audioManager().abandonAudioFocus(this);
		}

		private AudioManager audioManager() {
			return (AudioManager) getSystemService(AUDIO_SERVICE);
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				audioFocus = AudioFocus.Focused;
				// Only a gain resumes, and only playback that a focus loss paused. A pause by the
				// user stays paused.
				if (resumeOnFocus && state == PlaybackState.Paused) {
					resumeOnFocus = false;
					setPlaybackState(PlaybackState.Playing);
					startPlayer();
				}
			} else {
				audioFocus = AudioFocus.Unfocused;
				// Every loss, brief or not, pauses as not by the user, so resumeOnFocus is set for
				// the next gain.
				pause(false);
			}
		}
	}

	/** The MediaPlayer, with whether it is prepared, streams from the network, and plays live. */
	static class Player extends MediaPlayer implements MediaCommands {
		boolean prepared, streaming, live;

		@Override
		public boolean canPerform(Command command) {
			// Nothing is allowed before the track is prepared, and a live stream allows no command
			// at all.
			return prepared && !live;
		}
	}

	PlaybackState state = PlaybackState.Stopped;
	Player player;
	FocusController controller;
	AudioFocus audioFocus = AudioFocus.Unfocused;
	/** Where a track starts, in ms, when auto resume is on. */
	public int startPosition;
	private boolean autoResume, resumeOnFocus;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText;
	private Notification notification;
	private PlayerType playerType = PlayerType.STREAM;

	/** Plays a track of the playlist once the cache has it, when the download asked for AUTOPLAY. */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The index is -1 with no playlist or when the uri is not one of its tracks. Both
			// DOWNLOADED and ALREADY_IN_CACHE arrive here.
			int index = playlist != null ? playlist.indexOfUri(intent.getStringExtra(EXTRA + "FROM_URI")) : -1;
			if (intent.getBooleanExtra(EXTRA + "AUTOPLAY", false) && index >= 0) {
				playlist.setCurrentIndex(index);
				playCurrent();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		controller = new FocusController();
		IntentFilter filter = new IntentFilter("com.draletro.dosendev.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.draletro.dosendev.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(cacheReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// PLAYER_TYPE is an ordinal of PlayerType. A missing extra keeps the current type, and a
		// value out of range throws.
		playerType = PlayerType.values()[intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal())];
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(cacheReceiver);
		releasePlayer();
		controller.abandonFocus();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system restarts a sticky service with a null intent, which then only recomputes the
		// start mode.
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			playerType = PlayerType.values()[intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal())];
			if (action.equals(getPlayAction())) play(intent);
			else if (action.equals(getPauseAction())) pause(true);
			else if (action.equals(getStopAction())) stop();
			else if (action.equals(getNextAction())) skip();
			else if (action.equals(getPreviousAction())) previous();
		}
		// Once stopped, the service is not sticky, so the system does not restart it after killing
		// it.
		return state == PlaybackState.Stopped ? getStopMode() : getStartMode();
	}

	int getStartMode() { return START_STICKY; }

	int getStopMode() { return START_NOT_STICKY; }

	public String getPlayAction() { return ACTION + "PLAY"; }
	public String getPauseAction() { return ACTION + "PAUSE"; }
	public String getStopAction() { return ACTION + "STOP"; }
	public String getNextAction() { return ACTION + "NEXT"; }
	public String getPreviousAction() { return ACTION + "PREVIOUS"; }
	public String getSkipAction() { return ACTION + "SKIP"; }
	public String getRewindAction() { return ACTION + "REWIND"; }

	/**
	 * Plays the track TRACK_INDEX names (the current one without it). The track already loaded
	 * goes on playing, or resumes when paused.
	 */
	void play(Intent intent) {
		if (playlist == null) return;
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
		AudioItem item = playlist.getItem(index);
		if (item == null) return;
		// This compares references. The same track in another Playlist object loads anew, and
		// after a stop the player is gone, so it must load again.
		if (item != currentItem || state == PlaybackState.Stopped) {
			playlist.setCurrentIndex(index);
			playCurrent();
		} else if (hasTrack() && !player.isPlaying()) {
			setPlaybackState(PlaybackState.Playing);
			startPlayer();
		}
	}

	/** Plays the URL in the intent's data on its own. */
	void playUrl(Intent intent) {
		String url = intent.getDataString();
		// This replaces any playlist. Its folder stays null and there is one track at index 0.
		playlist = new Playlist();
		playlist.items.add(new AudioItem(url, url, null, AudioItem.Type.URL));
		playlist.currentIndex = 0;
		playCurrent();
	}

	void playIfPaused(Intent intent) {
		if (state == PlaybackState.Paused) play(intent);
	}

	void pauseIfPlaying() {
		if (state == PlaybackState.Playing) pause(true);
	}

	/** Pauses a playing track; one the user did not pause (focus loss) resumes when focus returns. */
	void pause(boolean byUser) {
		if (state == PlaybackState.Playing && hasTrack()) {
			player.pause();
			resumeOnFocus = !byUser;
			setPlaybackState(PlaybackState.Paused);
			// false keeps the notification shown while the service leaves the foreground.
			stopForeground(false);
		}
	}

	void stop() {
		// The state must be Stopped before updateAudioFocus, which gives up focus only when
		// stopped.
		releasePlayer();
		resumeOnFocus = false;
		setPlaybackState(PlaybackState.Stopped);
		updateAudioFocus();
		stopForeground(true);
		stopSelf();
	}

	/** Plays the next track. */
	void skip() {
		// At the end of the list advance returns false, and the current track goes on.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) playCurrent();
	}

	void previous() {
		if (playlist != null && playlist.size() > 0) {
			playlist.previous();
			playCurrent();
		}
	}

	/** Back to the start of the track. */
	void rewind() {
		seekTo(0);
	}

	/** Loads the playlist's current track into a new player; onPrepared starts it. */
	private void playCurrent() {
		// The release broadcasts position 0 before the new track loads.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		player = new Player();
		// This keeps the CPU awake during playback and needs the WAKE_LOCK permission.
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnBufferingUpdateListener(this);
		// This is set before preparing, so canPerform refuses seeks on a live stream from the
		// start.
		player.live = currentItem.type.isLiveStream();
		try {
			if (currentItem.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder != null ? playlist.folder + "/" + currentItem.uri : currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer keeps its own copy of the descriptor, so closing it here does not
				// stop the asset.
				fd.close();
			} else {
				// A track with its cached file plays from that file and does not count as
				// streaming. Otherwise the uri itself is the source.
				File cached = new File(AudioCacheMap.EMPTY.createPath(currentItem.uri));
				player.streaming = !cached.exists() && currentItem.isRemote();
				player.setDataSource(cached.exists() ? cached.getPath() : currentItem.uri);
			}
			onSourceChanged(currentItem.uri);
			onTrackUpdate(currentItem.title, System.currentTimeMillis());
			setPlaybackState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException e) {
			// Missing assets and unreadable sources end up here. They stop playback and broadcast
			// ERROR.
			e.printStackTrace();
			onPlaybackError();
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
			onPlayerReset();
		}
	}

	/** Starts the prepared player, with audio focus, in front with its notification (pause let it go). */
	void startPlayer() {
		// prepared is set only here, so hasTrack, seeks and the position stay off until the first
		// start.
		player.prepared = true;
		// Callers set Playing first, because focus is asked for only in that state. Playback
		// starts even when focus is denied.
		updateAudioFocus();
		player.start();
		// The notification is null until the first onPrepared builds it.
		if (notification != null) startForeground(1, notification);
	}

	/** Holds audio focus while playing and gives it up once stopped. */
	void updateAudioFocus() {
		if (state == PlaybackState.Playing) {
			// A denied request leaves the state Unfocused, so the next start asks again.
			if (audioFocus != AudioFocus.Focused && controller.requestFocus(AudioManager.STREAM_MUSIC))
				audioFocus = AudioFocus.Focused;
		} else if (state == PlaybackState.Stopped && audioFocus == AudioFocus.Focused) {
			controller.abandonFocus();
			audioFocus = AudioFocus.Unfocused;
		}
	}

	void setPlaybackState(PlaybackState newState) {
		state = newState;
		// Every change sends the state name, the player type ordinal and the current item, which
		// may be null.
		sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal()).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
	}

	private Intent broadcast(String name) {
		return new Intent("com.draletro.dosendev.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	/** Shows the playback notification, which opens the playlist's screen, and keeps the service in front. */
	void updateNotification(String text) {
		Notification.Builder builder;
		// Creating a channel that already exists is allowed, so this can run on every update.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("playback", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, "playback");
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true);
		if (playlist != null && playlist.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, playlist.ownerClassName);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent. FLAG_IMMUTABLE is
			// required from Android 12 on.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		// The id 1 is shared with startPlayer, so both show the same notification.
		startForeground(1, notification = builder.build());
	}

	String getCurrentTitle() {
		return currentItem != null ? currentItem.title : "";
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The seek comes before the start and applies to every track prepared while auto resume is
		// on. For example, startPosition 30000 starts each at 30 s.
		if (autoResume && startPosition > 0) player.seekTo(startPosition);
		// Playing is set before startPlayer so that updateAudioFocus asks for focus.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getNowPlayingText());
		startPlayer();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		onPlaybackComplete();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		onPlaybackError();
		// Returning true means the error is handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		onBufferingUpdate();
	}

	/** A new track is loaded. */
	protected void onSourceChanged(String url) {
		sendBroadcast(broadcast("TRACK_CHANGED"));
	}

	/** The text naming what plays has changed. */
	protected void onTrackUpdate(String track, long timestamp) {
		nowPlayingText = track;
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", track));
	}

	protected void onBufferingUpdate() {
		sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
	}

	/** The next track by the repeat and shuffle modes, or a stop at the end. */
	protected void onPlaybackComplete() {
		// TRACK_COMPLETED lets the repeat and shuffle modes choose. With no next track, playback
		// stops.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) playCurrent();
		else stop();
	}

	/** Stops first, so the Stopped broadcast does not clear the message that the screen shows. */
	protected void onPlaybackError() {
		// stop releases the player but keeps currentItem, so the title is still there. It is read
		// first all the same.
		String message = getString(R.string.audio_error, getCurrentTitle());
		stop();
		sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	protected void onPlayerReset() {
		sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** In ms; -1 when unknown. */
	public int getDuration() {
		// -1 also while preparing, since prepared is set only on start.
		return hasTrack() ? player.getDuration() : -1;
	}

	/** In ms; -1 when there is no track. */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public String getNowPlayingText() {
		return TextUtils.isEmpty(nowPlayingText) ? getString(R.string.no_track) : nowPlayingText;
	}

	/** A track is prepared in the player. */
	public boolean hasTrack() {
		return player != null && player.prepared;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The track plays from the network. */
	public boolean isStreaming() {
		return player != null && player.streaming;
	}

	public void seekTo(int ms) {
		// Seeks are refused before the start and on live streams. Only a seek that was performed
		// is broadcast.
		if (player != null && player.canPerform(MediaCommands.Command.SEEK_TO)) {
			player.seekTo(ms);
			sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// With no playlist the mode is dropped, and getRepeatMode gives OFF.
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
