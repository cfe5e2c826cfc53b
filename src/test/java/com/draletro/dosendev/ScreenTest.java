/*
 * Drives each listed screen end to end through its real services: the parameterized runner makes
 * one instance per screen class, and open() sets up the shadows and a local HTTP server on port
 * 8000, binds one AudioService and one AudioCacheService, then builds the screen. Every user
 * action goes through click, menu or contextMenu, which end in run(), so intents the screen
 * started reach those same service instances before any assertion. Tests then read state straight
 * from the services, the started list, views, toasts and dialogs. The page field lets a test
 * change mid-test what the server answers for the stream status page.
 */
package com.draletro.dosendev;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The playlist, playback, shuffle and repeat, track info, ringtones, share and the cache on every screen, as a
 * user runs them: the screen opens with AudioService and AudioCacheService bound, and each service it starts is
 * run as the system would. screens() lists the screens; what differs per screen (its arrays, its cache file) is
 * found by the class's simple name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * The {0} name pattern labels each run with its screen class, and each class in the list is
	 * passed to the constructor as screen.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object> screens() {
		return Arrays.asList(Audio190649.class, Audio190653.class, Audio190654.class, Audio190655.class, Audio190656.class, Audio190658.class, Audio190659.class, Audio190662.class, Audio190663.class, Audio190665.class, Audio190666.class);
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final Class<? extends Activity> screen;
	/**
	 * started records, in order, each intent run() handed to a service, so tests can count or
	 * inspect them; binds holds the intents bind() registered, which run() skips.
	 */
	private final List<Intent> started = new ArrayList<Intent>(), binds = new ArrayList<Intent>();
	private HttpServer server;
	private String base;
	/**
	 * Seven comma-separated fields inside body, six numbers and then the song title; the track
	 * info test expects that title and the text 3 (5 unique), built from the first and fifth
	 * fields.
	 */
	private static final String STATUS = "<body>3,1,10,100,5,128,Artist - Song</body>";
	/**
	 * Volatile because the server's handler thread reads it while the test thread swaps it between
	 * STATUS and a bad page.
	 */
	private volatile String page = STATUS;
	private AudioService audio;
	private AudioCacheService cache;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public ScreenTest(Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@Before
	public void open() throws Exception {
		// Every media source reports a 60000 ms duration, which the screen shows as 1:00 and which
		// leaves room for the 30000 ms seek.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// An asset's file descriptor becomes a data source named only by its offset, so metadata
		// registered through DataSource.toDataSource for the same asset descriptor matches it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// AsyncTasks run at once on the calling thread, so their results are queued on the main
		// looper and land on the next idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 8000: Audio190665's arrays name the list at http://localhost:8000/list.m3u; it holds one track.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		// One root context answers every path: /7.html returns page, /list.m3u returns one titled
		// entry pointing back at /tone.wav, and anything else returns the bytes tone, all labelled
		// audio/mpeg. base is read per request, after open() has set it.
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] body = (path.equals("/7.html") ? page : path.equals("/list.m3u") ? "#EXTINF:-1,Listed Tone\n" + base + "/tone.wav\n" : "tone").getBytes();
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Both services are bound before the screen is built, so the screen's bindService calls
		// resolve to these instances rather than to new ones.
		audio = bind(new Intent("com.draletro.dosendev.audio.action.START", null, app, AudioService.class), AudioService.class);
		cache = bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
		// setup() takes the screen through create, start and resume; the run() after it executes
		// whatever service starts those steps queued.
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		run();
	}

	@After
	public void close() {
		server.stop(0);
	}

	/**
	 * Creates the service, records the intent so that run() skips starts equal to it, and has the
	 * shadow application hand back this service's binder whenever that intent is bound.
	 */
	private <T extends Service> T bind(Intent intent, Class<T> type) {
		T service = Robolectric.buildService(type).create().get();
		binds.add(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		return service;
	}

	/** Runs each service the app started (not just bound) as the system would, and delivers their broadcasts. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void run() throws Exception {
		// Idle first, so work posted by the last action, such as a startService, is queued before
		// the loop reads the started list.
		shadowOf(getMainLooper()).idle();
		// Each pass pops one started intent, and the idle in the update clause delivers what that
		// service posted or broadcast before the next intent is taken; the loop ends once no
		// started intent is left.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
			// filterEquals ignores extras, so an intent whose action, data, type, class and
			// categories match a bind intent counts as that bind and is not run again.
			if (binds.stream().anyMatch(i::filterEquals)) {
				continue;
			}
			started.add(i);
			// Every started intent must name its component, or getComponent() is null here.
			Class type = Class.forName(i.getComponent().getClassName());
			if (type == AudioService.class) {
				// Sent to the bound instance with flags 0 and start id 1, so the state the screen
				// sees through its binding and what the test reads are the same object.
				audio.onStartCommand(i, 0, 1);
			} else if (type == AudioCacheService.class) {
				cache.onStartCommand(i, 0, 1);
			} else {
				// Any other service is built new for this intent, and handleIntent runs its
				// onHandleIntent on this thread, so the work is done before the next idle.
				Robolectric.buildIntentService(type, i).create().handleIntent();
			}
		}
	}

	/**
	 * Each action helper ends in run(), so services finish the work they were started for and the
	 * screen receives their broadcasts before the caller asserts.
	 */
	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		run();
	}

	private void menu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		run();
	}

	/**
	 * The item id carries the row position and the group the action; in these tests groups 1 to 3
	 * set a ringtone, notification or alarm sound, 4 shares, 6 opens track info, and 11 to 19
	 * drive the cache.
	 */
	private void contextMenu(int group, int position) throws Exception {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		run();
	}

	/** Opens a track's info; Robolectric prepares a managed dialog only when it creates it, so the last is removed. */
	private void trackInfo(int position) throws Exception {
		activity.removeDialog(2);
		contextMenu(6, position);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Reads from the most recently shown dialog, so it reflects whichever dialog the last action
	 * opened.
	 */
	private String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/**
	 * Resolves the screen's own titles array by name; a missing array gives identifier 0, and
	 * getStringArray then throws.
	 */
	private String[] titles() {
		return app.getResources().getStringArray(app.getResources().getIdentifier(screen.getSimpleName() + "_track_titles", "array", app.getPackageName()));
	}

	@Test
	public void playlistShowsFirstTrackPlaysOnceAndRefreshExpands() throws Exception {
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(titles().length, list.getAdapter().getItemCount());
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals(titles()[0], text(R.id.track_title));
		// Leaving the screen and returning must not start playback again: across the first open
		// and this resume, only one started intent carries the play action.
		controller.pause().stop().restart().resume();
		run();
		assertEquals(1, started.stream().filter(i -> audio.getPlayAction().equals(i.getAction())).count());

		Playlist before = audio.getPlaylist();
		// Refresh swaps in a new Playlist instance with the same number of tracks and writes the
		// screen's playlist JSON into the files directory.
		menu(R.id.refresh);
		assertNotSame(before, audio.getPlaylist());
		assertEquals(titles().length, list.getAdapter().getItemCount());
		assertTrue(new File(app.getFilesDir(), screen.getSimpleName() + "_playlist.json").exists());

		// A fresh screen on the list the service already plays leaves playback where it is.
		click(R.id.next);
		// The title after next is kept so that a restart of playback by the fresh screen would
		// show as a change.
		String playing = audio.getCurrentItem().title;
		Robolectric.buildActivity(screen).setup();
		run();
		assertEquals(playing, audio.getCurrentItem().title);
		// A screen recreated while its manager is busy shows the list the manager holds.
		app.getSharedPreferences("com.draletro.dosendev." + screen.getSimpleName() + ".PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
		// commit() writes synchronously, so the LOADING status is already stored when recreate()
		// runs.
		controller.recreate();
		assertEquals(titles().length, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void controlsDriveTheServiceAndFollowItsBroadcasts() throws Exception {
		// 1:00 is the 60000 ms duration set in open(), shown as minutes and seconds.
		assertEquals("1:00", text(R.id.time_total));
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// Half a second after pausing, the current time view is hidden; pressing play makes it
		// visible again, along with the pause button.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		click(R.id.next);
		assertEquals(titles()[1], text(R.id.track_title));
		click(R.id.prev);
		assertEquals(titles()[0], text(R.id.track_title));
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// The change is reported as coming from the user; the service then stands at 30000 ms,
		// shown as 0:30.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		run();
		assertEquals(30000, audio.getPosition());
		assertEquals("0:30", text(R.id.time_current));
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
		// A track that cannot be played leaves its message on screen.
		audio.getPlaylist().getItem(0).uri = "missing.wav";
		// The first item now names a file that does not exist, so playing it leaves audio_error,
		// formatted with the track's title, in the title view.
		click(R.id.play);
		assertEquals(app.getString(R.string.audio_error, titles()[0]), text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatToggleWithToastAndIconAndAreKept() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		// The rows follow the shuffled order: the row tapped is the track played.
		Playlist playlist = audio.getPlaylist();
		AudioItem first = playlist.getItem(0);
		// Reshuffle up to 40 times until a different track sits first, so the row check below
		// cannot pass just because the order never changed.
		for (int i = 0; i < 40 && playlist.getItem(0) == first; i++) {
			menu(R.id.shuffle_mode_on);
		}
		// The first row's first child is clicked, and its row_title text is compared with the
		// title the service then plays.
		View row = ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(0);
		String shown = ((TextView) row.findViewById(R.id.row_title)).getText().toString();
		row.performClick();
		run();
		assertEquals(shown, audio.getCurrentItem().title);
		// From ALL_TRACKS, two taps on the repeat indicator end at the mode announced by
		// repeating_current_song, whose icon the later screen shows as ic_repeat_one.
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

		// A screen opened later starts with the kept modes.
		Activity again = Robolectric.buildActivity(screen).setup().get();
		run();
		ImageButton repeat = again.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals("SEQUENTIAL", app.getSharedPreferences("com.draletro.dosendev.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
	}

	@Test
	public void trackInfoShowsTagsAndLiveStreamStatus() throws Exception {
		Playlist playlist = audio.getPlaylist();
		// Opens the first track's asset as folder/uri and registers an artist for the data source
		// built from that descriptor, so the dialog finds Dosen.
		AssetFileDescriptor afd = app.getAssets().openFd(playlist.folder + "/" + playlist.getItem(0).uri);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dosen");
		trackInfo(0);
		assertEquals(titles()[0], dialogText(R.id.title_text));
		assertEquals("Dosen", dialogText(R.id.artist_text));
		// A file whose tags cannot be read shows none.
		AudioItem file = playlist.getItem(1);
		// Retyped as FILE with a path whose metadata read throws IllegalArgumentException, so the
		// artist field stays empty.
		file.type = AudioItem.Type.FILE;
		file.uri = "/sdcard/bad.mp3";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.uri), new IllegalArgumentException());
		trackInfo(1);
		assertEquals("", dialogText(R.id.artist_text));
		// An asset that cannot be opened shows its title and description.
		playlist.getItem(0).uri = "missing.wav";
		trackInfo(0);
		assertEquals(playlist.getItem(0).description, dialogText(R.id.description_text));

		AudioItem stream = playlist.getItem(1);
		stream.type = AudioItem.Type.STREAM;
		// A STREAM uri on this server: the dialog's title ends with the song from the status page,
		// and the status line holds 3 listeners with 5 unique.
		stream.uri = base + "/;stream.mp3";
		trackInfo(1);
		assertTrue(dialogText(R.id.title_text).endsWith("Artist - Song"));
		assertTrue(dialogText(R.id.shoutcast_text).contains("3 (5 unique)"));
		// A stream whose status page is bad is not asked again.
		page = "<body>no status</body>";
		trackInfo(1);
		page = STATUS;
		trackInfo(1);
		assertEquals(titles()[1], dialogText(R.id.title_text));
	}

	@Test
	public void soundsGoThroughThePermissionsToSetRingtoneService() throws Exception {
		AppOpsManager ops = app.getSystemService(AppOpsManager.class);
		// With WRITE_SETTINGS errored, accepting the alarm dialog opens the manage-write-settings
		// screen for a result.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(3, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Allowing it and returning RESULT_OK moves on to a request for external storage; granting
		// that under request code 3 lets the service set the default alarm sound.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		String[] storage = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage[0]);
		activity.onRequestPermissionsResult(3, storage, new int[] { PackageManager.PERMISSION_GRANTED });
		run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A live stream cannot be set as a notification sound, and with no phone radio a ringtone
		// cannot be set; each refusal is shown as its toast.
		audio.getPlaylist().getItem(1).type = AudioItem.Type.STREAM;
		contextMenu(2, 1);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		contextMenu(1, 0);
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menusShareListeningToAndOpenAbout() throws Exception {
		// Share sends ACTION_SEND with Listening to and the current title; the row share in group
		// 4 uses that row's title instead.
		menu(R.id.share);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to " + titles()[0], send.getStringExtra(Intent.EXTRA_TEXT));
		contextMenu(4, 1);
		assertEquals("Listening to " + titles()[1], shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.about);
		assertEquals(AndromoAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cacheDownloadsCancelsDeletesAndResetsThroughTheBoundService() throws Exception {
		// During open() the cache service was started with this screen's cache file name as its
		// FILENAME extra.
		String file = screen.getSimpleName() + "_cache.dat";
		assertTrue(started.stream().anyMatch(i -> file.equals(i.getStringExtra("com.draletro.dosendev.extra.FILENAME"))));
		controller.pause().stop().restart().resume();
		run();
		Playlist playlist = audio.getPlaylist();
		// After the screen comes back, the playing first track is marked PLAYING in the cache.
		assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus(playlist.getItem(0).uri));

		AudioItem item = playlist.getItem(1);
		// The second track now points at a URL on the local server; group 12 downloads it, and the
		// file exists at the path the cache reports.
		item.type = AudioItem.Type.URL;
		item.uri = base + "/a.mp3";
		contextMenu(12, 1);
		assertTrue(cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists());
		// A downloaded track plays from its file; "Download and play" plays it once cached, or at once when it is.
		contextMenu(14, 1);
		assertTrue(audio.getCurrentItem() == item && audio.isPlaying() && !audio.isStreaming());
		// Group 11 on an uncached URL downloads it first and then plays from the file; on the
		// already cached second track it plays at once.
		AudioItem other = playlist.getItem(0);
		other.type = AudioItem.Type.URL;
		other.uri = base + "/b.mp3";
		contextMenu(11, 0);
		assertTrue(cache.isCached(other.uri) && audio.getCurrentItem() == other && audio.isPlaying() && !audio.isStreaming());
		contextMenu(11, 1);
		assertTrue(audio.getCurrentItem() == item && audio.isPlaying());
		// With progress set to 5000, group 18 resets it to 0.
		cache.setProgress(item.uri, 5000);
		contextMenu(18, 1);
		assertEquals(0, cache.getItem(item.uri).progress);
		// While the track is marked DOWNLOADING, group 13 leads to a FileDownloader cancel, the
		// last intent run() started.
		cache.setStatus(item.uri, CacheItem.CacheState.DOWNLOADING);
		contextMenu(13, 1);
		assertEquals(FileDownloader.ACTION_CANCEL, started.get(started.size() - 1).getAction());
		// Group 19 removes the track from the cache.
		contextMenu(19, 1);
		assertFalse(cache.isCached(item.uri));
	}
}
