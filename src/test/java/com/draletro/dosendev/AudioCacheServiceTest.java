/*
 * Exercises the audio cache service and its worker IntentServices against a local HTTP server on a
 * free port. The root context serves "tone" as audio/mpeg, or an HTML page for paths ending in
 * .html. /slow.mp3 calls the midway hook between two 100-byte writes. Requests go in through
 * onStartCommand. runNext then takes the next started service intent, runs it on the test thread
 * and idles the looper, so the results can be followed step by step: download, overwrite,
 * rejection, save, switch, load and delete.
 */
package com.draletro.dosendev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String EXTRA = "com.draletro.dosendev.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Set by the test and called on the server thread between the slow handler's two writes, so
	 * the test can act in the middle of a transfer.
	 */
	private volatile Runnable midway;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run inline on the calling thread, so their work is done before the next
		// assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port, which the tests read back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/slow.mp3", ex -> {
			// A length of 0 makes the server use chunked transfer, so the client does not learn
			// the total size up front.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(new byte[100]);
			ex.getResponseBody().flush();
			midway.run();
			ex.getResponseBody().write(new byte[100]);
			ex.close();
		});
		// "/" matches every path not claimed by /slow.mp3, including /a.mp3 and /a.mp3.html.
		server.createContext("/", ex -> {
			boolean html = ex.getRequestURI().getPath().endsWith(".html");
			byte[] body = (html ? "<html></html>" : "tone").getBytes();
			ex.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Runs the next service the app started, as the system would, and delivers its broadcasts. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private String runNext() throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService((Class) Class.forName(intent.getComponent().getClassName()), intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		// getShortClassName drops the package, giving e.g. ".AudioCacheSaver
		// Audio190649_cache.dat".
		return intent.getComponent().getShortClassName() + " " + intent.getStringExtra(EXTRA + "FILENAME");
	}

	private void send(AudioCacheService service, String action, String key, String value) {
		service.onStartCommand(new Intent("com.draletro.dosendev.AudioCache.action." + action).putExtra(EXTRA + key, value), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean sent(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().equals("com.draletro.dosendev." + action)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void downloadsDeletesAndKeepsTheCacheMap() throws Exception {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		send(service, "LOAD_CACHE", "FILENAME", "Audio190649_cache.dat");
		runNext();
		assertTrue(sent("AudioCache.broadcast.LOADED"));

		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
		send(service, "DOWNLOAD", "FROM_URI", url);
		runNext();
		// getPath maps the URL to a file whose folder must be the cache folder.
		File file = new File(service.getPath(url));
		assertEquals(service.getCacheFolder(), file.getParent());
		assertEquals("tone", new String(Files.readAllBytes(file.toPath())));
		assertTrue(sent("FileDownloader.broadcast.DOWNLOADED") && sent("AudioCache.broadcast.DOWNLOADED"));
		assertTrue(service.isCached(url));
		// A download with OVERWRITE replaces the file that is there.
		Files.write(file.toPath(), "old".getBytes());
		service.onStartCommand(new Intent("com.draletro.dosendev.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", true), 0, 1);
		runNext();
		assertEquals("tone", new String(Files.readAllBytes(file.toPath())));

		// This URL returns an HTML page instead of audio; the test expects an error, an ERROR
		// entry and no file.
		send(service, "DOWNLOAD", "FROM_URI", url + ".html");
		runNext();
		assertTrue(sent("FileDownloader.broadcast.ERROR"));
		assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url + ".html"));
		assertFalse(new File(service.getPath(url + ".html")).exists());

		send(service, "SAVE_CACHE", "FILENAME", "Audio190649_cache.dat");
		assertEquals(".AudioCacheSaver Audio190649_cache.dat", runNext());
		assertTrue(sent("AudioCache.broadcast.SAVED") && new File(app.getFilesDir(), "Audio190649_cache.dat").exists());
		// Switching first saves the current map under the old name and then loads the new file,
		// which does not hold url.
		service.switchCache("Audio190653_cache.dat");
		assertEquals(".AudioCacheSaver Audio190649_cache.dat", runNext());
		assertEquals(".AudioCacheLoader Audio190653_cache.dat", runNext());
		assertFalse(service.contains(url));
		// Loading the first file back restores the entry, which shows the save kept it.
		send(service, "LOAD_CACHE", "FILENAME", "Audio190649_cache.dat");
		runNext();
		assertTrue(service.isCached(url));

		send(service, "DELETE", "FROM_URI", url);
		// No runNext here: the delete completes within onStartCommand and the idle, with no worker
		// service.
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		assertTrue(sent("AudioCache.broadcast.DELETED"));

		// A delete that reports back after the service is destroyed still completes.
		send(service, "DOWNLOAD", "FROM_URI", url);
		runNext();
		service.onStartCommand(new Intent("com.draletro.dosendev.AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 1);
		// The service is destroyed before the delete's reply is delivered; the idle that follows
		// must still remove the file.
		service.onDestroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
	}

	@Test
	public void aCancelledDownloadLeavesNoFileAtTheCachePath() throws Exception {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
		File file = new File(app.getFilesDir(), "slow");
		// The downloader is driven directly, not through the cache service, and writes to a path
		// in the files directory.
		Intent download = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", file.getPath());
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		// The cancel arrives through onStartCommand with a second start id while onHandleIntent is
		// still inside the transfer.
		midway = () -> downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(EXTRA + "FROM_URI", url), 0, 2);
		downloader.onHandleIntent(download);
		assertTrue(sent("FileDownloader.broadcast.CANCELLED"));
		// Neither the target file nor its ".tmp" partner may remain after a cancel.
		assertFalse(file.exists() || new File(file.getPath() + ".tmp").exists());
	}
}
