/*
 * Tests the Audio190665 screen and its playlist manager against a local HTTP server on port 8000
 * that serves the M3U list. The listServed flag decides whether that list can be fetched. Setup
 * registers binders for the audio and cache services, so the screen's bindService calls connect.
 * run() stands in for the system: it hands each started playlist-manager intent to a fresh
 * IntentService and idles the looper, so the broadcasts reach the screen. The tests then read the
 * screen's rows to check the expanded list.
 */
package com.draletro.dosendev;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Audio190665's arrays hold an M3U list at http://localhost:8000/list.m3u: its playlist manager expands, saves and loads it. */
@RunWith(RobolectricTestRunner.class)
public class Audio190665Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> handled = new ArrayList<String>();
	private HttpServer server;
	/**
	 * volatile because the server's handler thread reads the flag while the test thread sets it.
	 */
	private volatile boolean listServed = true;

	@Before
	@SuppressWarnings("unchecked")
	public void serve() throws Exception {
		// The port is fixed rather than 0 because the list URL in the app's arrays names port
		// 8000; setup throws if that port is taken.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		server.createContext("/list.m3u", ex -> {
			byte[] body = "#EXTINF:-1,Listed Tone\nhttp://127.0.0.1:8000/tone.wav\n".getBytes();
			// A 404 with length -1 sends no body, so fetching the list fails.
			ex.sendResponseHeaders(listServed ? 200 : 404, listServed ? body.length : -1);
			ex.getResponseBody().write(listServed ? body : new byte[0]);
			ex.close();
		});
		server.start();
		for (Intent bind : List.of(new Intent("com.draletro.dosendev.audio.action.START", null, app, AudioService.class), new Intent(app, AudioCacheService.class))) {
			// Each service is created for real, and its onBind result is registered for that exact
			// intent, so a bindService with an equal intent receives that binder.
			Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(bind.getComponent().getClassName())).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
		}
	}

	@After
	public void close() {
		server.stop(0);
	}

	/** Runs the playlist manager's requests as the system would, and delivers their broadcasts. */
	private void run() {
		shadowOf(getMainLooper()).idle();
		// The loop runs until no started service is left, idling after each one, so requests
		// started by earlier broadcasts are handled in the same call; intents for other services
		// are taken off the queue but not run.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
			if (i.getComponent().getClassName().equals(Audio190665_PlaylistManager.class.getName())) {
				// Keeps the action's last segment only, e.g. "...action.LOAD" gives "LOAD".
				handled.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
				Robolectric.buildIntentService(Audio190665_PlaylistManager.class, i).create().handleIntent();
			}
		}
	}

	private List<String> rows(Activity activity) {
		// The rows are taken to be the children of the recycler's first child.
		ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	@Test
	public void expandsSavesLoadsWhenReopenedAndReportsAListThatCannotBeFetched() {
		Activity activity = Robolectric.buildActivity(Audio190665.class).setup().get();
		run();
		assertEquals(List.of("Low Tone", "High Tone", "Listed Tone"), rows(activity));
		assertTrue(new File(app.getFilesDir(), "Audio190665_playlist.json").exists());

		handled.clear();
		Activity again = Robolectric.buildActivity(Audio190665.class).setup().get();
		run();
		// Reopening must load the saved file rather than expand the list again.
		assertTrue(handled.contains("LOAD") && !handled.contains("EXPAND"));
		assertEquals(List.of("Low Tone", "High Tone", "Listed Tone"), rows(again));

		listServed = false;
		shadowOf(again).clickMenuItem(R.id.refresh);
		run();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio190665_PlaylistManager.getStatus(app));
	}

	@Test
	public void aTrackInfoLookupRunningWhenTheScreenTurnsWaitsForTheList() {
		ActivityController<Audio190665> controller = Robolectric.buildActivity(Audio190665.class).setup();
		run();
		// With a no-op executor, AsyncTasks started from here on never run, so the lookup is still
		// pending when the activity is recreated.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);
		controller.get().onContextItemSelected(trackInfo);
		controller.recreate();
		// Android prepares the restored progress dialog at once; Robolectric leaves that to showDialog.
		controller.get().showDialog(3);
		run();
		// The recreated screen must still show the full list even though the earlier lookup never
		// finished.
		assertEquals(List.of("Low Tone", "High Tone", "Listed Tone"), rows(controller.get()));
	}
}
