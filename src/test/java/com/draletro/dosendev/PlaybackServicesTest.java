/*
 * Drives the audio, soundboard and playlist-manager services directly under Robolectric, using the
 * Audio190663 tone playlist built from its resource arrays. ShadowMediaPlayer reports every source
 * as one second long, so advancing the main looper by a second finishes a track. sent() turns the
 * recorded broadcasts into "ACTION=value" strings and clears them, so each assertion sees only the
 * steps since the last call. The tests call onStartCommand and onHandleIntent themselves, which
 * keeps every step synchronous.
 */
package com.draletro.dosendev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServicesTest {
	static final String EXTRA = "com.draletro.dosendev.extra.", MANAGER_EXTRA = "com.draletro.dosendev.PlaylistManager.extra.";
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	static Playlist tones(Application app) {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.playlistId = "Audio190663/playlist_664850_417767_190663";
		return builder.addTracks(app, R.array.Audio190663_track_files, R.array.Audio190663_track_titles,
				R.array.Audio190663_track_descriptions, R.array.Audio190663_track_types).build();
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The broadcasts sent since the last call, as "ACTION[=extra]", then forgotten. */
	List<String> sent() {
		List<String> out = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			// The first extra found wins, checked in the order state, now-playing text, seek
			// position, error message, manager status; e.g. a seek becomes "POSITION_CHANGED=300".
			String value = intent.hasExtra(EXTRA + "STATE") ? intent.getStringExtra(EXTRA + "STATE") : intent.hasExtra(EXTRA + "NOW_PLAYING_TEXT") ? intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT")
					: intent.hasExtra(EXTRA + "SEEK_POSITION") ? "" + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1) : intent.hasExtra(EXTRA + "ERROR_MESSAGE") ? intent.getStringExtra(EXTRA + "ERROR_MESSAGE")
					: intent.getStringExtra(MANAGER_EXTRA + "STATUS");
			// Actions with none of these extras stay bare, like "TRACK_CHANGED".
			out.add(value == null ? action : action + "=" + value);
		}
		shadowOf(app).clearBroadcastIntents();
		return out;
	}

	void send(AudioService s, String action, int track) {
		// Every request names the STREAM player type, and the track index picks the item.
		s.onStartCommand(new Intent(action, null, app, s.getClass()).putExtra(EXTRA + "TRACK_INDEX", track).putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()), 0, 1);
		idle(0);
	}

	@Test
	public void audioServicePlaysPausesSeeksSkipsRepeatsAndBroadcasts() {
		Intent bind = new Intent("com.draletro.dosendev.audio.action.START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
		AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
		// The binder holds a reference to the service, and the test drives that instance.
		AudioService s = (AudioService) ((ServiceBinder<?>) created.onBind(bind)).serviceReference.get();
		Playlist p = tones(app);
		s.setPlaylist(p);
		// A start position of 0 and no auto-resume make playback begin at the start of the chosen
		// track.
		s.startPosition = 0;
		s.setAutoResume(false);
		send(s, s.getPlayAction(), 0);
		// Playing from stopped announces the track and its text before going through Preparing to
		// Playing.
		assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=Low Tone", "STATE_CHANGED=Preparing", "STATE_CHANGED=Playing"), sent());
		assertTrue(s.isPlaying() && s.hasTrack() && !s.isStreaming());
		assertSame(p.getItem(0), s.getCurrentItem());
		assertEquals("Low Tone", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

		send(s, s.getPauseAction(), 0);
		s.seekTo(300);
		// Seeking while paused broadcasts the new position and stays paused.
		assertEquals(List.of("STATE_CHANGED=Paused", "POSITION_CHANGED=300"), sent());
		send(s, s.getPlayAction(), 0);
		assertTrue(s.isPlaying());
		assertEquals(300, s.getPosition());
		// A focus loss pauses; focus back resumes.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) s.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(s.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(s.isPlaying());

		send(s, s.getNextAction(), 0);
		assertSame(p.getItem(1), s.getCurrentItem());
		assertTrue(s.isPlaying());
		s.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		sent();
		// After one second track 1 ends; with ALL_TRACKS the service wraps to track 0 and keeps
		// playing.
		idle(1000);
		assertSame(p.getItem(0), s.getCurrentItem());
		assertTrue(sent().containsAll(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=Low Tone", "STATE_CHANGED=Playing")));
		s.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat off, track 0 ends and track 1 plays, and the end of track 1 stops the
		// service.
		idle(1000);
		assertSame(p.getItem(1), s.getCurrentItem());
		idle(1000);
		assertTrue(s.isStopped());
		List<String> last = sent();
		assertEquals("STATE_CHANGED=Stopped", last.get(last.size() - 1));
		// A track that cannot be opened reports the error and stops.
		p.getItem(0).uri = "missing.wav";
		send(s, s.getPlayAction(), 0);
		// The error text is the audio_error string formatted with the track's title.
		assertEquals(List.of("POSITION_CHANGED=0", "STATE_CHANGED=Stopped", "ERROR=" + app.getString(R.string.audio_error, "Low Tone")), sent());
	}

	@Test
	public void soundboardRestartsASoundPlayedAgainFromZero() {
		SoundboardService sb = Robolectric.buildService(SoundboardService.class).create().get();
		sb.setPlaylist(tones(app));
		send(sb, sb.getPlayAction(), 1);
		// 400 ms into the one-second sound, the position reads 400.
		idle(400);
		assertEquals(400, sb.getPosition());
		// Playing the same index again restarts the sound from 0 rather than resuming it.
		send(sb, sb.getPlayAction(), 1);
		assertTrue(sb.isPlaying());
		assertEquals(0, sb.getPosition());
		assertEquals("High Tone (Playing)", shadowOf(sb).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
	}

	Intent pm(String action) {
		// The actions are namespaced for the Audio190663 manager, and every request names the same
		// saved file.
		return new Intent("com.draletro.dosendev.Audio190663.PlaylistManager.action." + action, null, app, Audio190663_PlaylistManager.class)
				.putExtra(MANAGER_EXTRA + "FILENAME", "Audio190663_playlist.json");
	}

	@Test
	public void playlistManagerExpandsSavesLoadsRefusesStaleAndCancels() throws Exception {
		Audio190663_PlaylistManager manager = Robolectric.buildService(Audio190663_PlaylistManager.class).create().get();
		Playlist.PlaylistExpander parent = new Playlist.PlaylistExpander(app);
		parent.playlistId = "Audio190663/playlist_664850_417767_190663";
		// An empty playlist with the right id is installed as the loaded one, and expanding fills
		// it from the arrays.
		Audio190663_PlaylistManager.setLoadedPlaylist(parent.build());
		Intent expand = pm("EXPAND").putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio190663_track_files)
				.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio190663_track_titles).putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio190663_track_descriptions)
				.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio190663_track_types).putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		sent();
		manager.onHandleIntent(expand);
		// SAVE_AFTER_EXPANDING makes the same call save the playlist after expanding it.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
		assertEquals(PlaylistStatus.SAVED, Audio190663_PlaylistManager.getStatus(app));
		Playlist expanded = Audio190663_PlaylistManager.getLoadedPlaylist();

		// Clearing the loaded playlist means a successful LOAD must have read the saved file.
		Audio190663_PlaylistManager.setLoadedPlaylist(null);
		manager.onHandleIntent(pm("LOAD"));
		assertEquals(List.of("PLAYLIST_LOADED"), sent());
		Playlist loaded = Audio190663_PlaylistManager.getLoadedPlaylist();
		assertTrue(loaded.isEqualTo(expanded));
		assertEquals("High Tone", loaded.getItem(1).title);
		assertEquals("Audio190663", loaded.folder);

		// Back-dating the saved file by two days makes LOAD refuse it as STALE.
		new File(app.getFilesDir(), "Audio190663_playlist.json").setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
		manager.onHandleIntent(pm("LOAD"));
		assertEquals(List.of("PLAYLIST_NOT_LOADED=STALE"), sent());
		// A saved file that is no playlist is reported, not left LOADING.
		Files.write(new File(app.getFilesDir(), "Audio190663_playlist.json").toPath(), "not json".getBytes());
		manager.onHandleIntent(pm("LOAD"));
		assertEquals(List.of("PLAYLIST_NOT_LOADED=ERROR_LOADING"), sent());

		// A CANCEL delivered through onStartCommand makes the next expand stop with
		// CANCELLED_EXPANDING instead of running.
		manager.onStartCommand(pm("CANCEL"), 0, 1);
		manager.onHandleIntent(expand);
		assertEquals(List.of("ERROR=CANCELLED_EXPANDING"), sent());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio190663_PlaylistManager.getStatus(app));
	}
}
