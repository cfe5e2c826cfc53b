/*
 * Runs RemoteTrackInfoTask against a local server that answers only /7.html with the page field
 * and records the User-Agent of each request. lookup() gathers the listener's two callbacks into
 * an array after idling the main looper, since AsyncTasks run inline. One test parses a good
 * status page into StreamInfo. The other checks the error code and the shared empty StreamInfo for
 * bad pages, a bad URL and a closed port.
 */
package com.draletro.dosendev;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	private String base;
	/**
	 * Both fields are volatile because each is written or read on the server's handler thread and
	 * also on the test thread.
	 */
	private volatile String page;
	private volatile String userAgent;

	@Before
	public void startServer() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", ex -> {
			userAgent = ex.getRequestHeaders().getFirst("User-Agent");
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void statusPageComesBackAsStreamInfo() throws Exception {
		// Six numbers, then a title that keeps its own comma: Artist - Song, Live.
		page = "<html><head></head><body>3,1,10,100,5,128,Artist - Song, Live</body></html>";
		Object[] got = lookup(base + "/;stream.mp3");
		// With no error callback, got[0] stays null.
		assertNull(got[0]);
		StreamInfo info = (StreamInfo) got[1];
		assertEquals("3 1 10 100 5 128", info.currentListeners + " " + info.streamStatus + " " + info.peakListeners + " "
				+ info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
		assertEquals("Artist - Song, Live", info.getSongTitle());
		assertEquals("Mozilla/5.0", userAgent);
	}

	@Test
	public void badPagesAndAddressesGiveTheirErrorCodeAndEmptyInfo() throws Exception {
		// Binding port 0 and then closing the socket gives a port nothing listens on, for the -2
		// case.
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		closed.close();
		// no body, too few fields, a field not a number; a bad URL; nothing listening
		String[][] cases = { { base, "1,1,1,1,1,1,x", "-1" }, { base, "<body>1,1,1</body>", "-1" }, { base, "<body>1,x,1,1,1,1,s</body>", "-1" },
				{ "no url", "", "-3" }, { "http://127.0.0.1:" + closed.getLocalPort() + "/", "", "-2" } };
		for (String[] c : cases) {
			page = c[1];
			Object[] got = lookup(c[0]);
			// Each case's page text is the assertion message; the code is -1 for a bad page, -3
			// for an unparseable URL and -2 when the connection fails.
			assertEquals(c[1], Integer.valueOf(c[2]), got[0]);
			// assertSame: every failure hands back the one shared StreamInfo.empty() instance.
			assertSame(StreamInfo.empty(), got[1]);
		}
	}

	/** Runs a status-page lookup; returns {error code or null, StreamInfo}. */
	private static Object[] lookup(final String url) {
		final Object[] got = new Object[2];
		new RemoteTrackInfoTask(new RemoteTrackInfoTask.DataListener() {
			@Override
			public void onStreamInfo(StreamInfo info) {
				got[1] = info;
			}

			@Override
			public void onError(String u, int code) {
				// A callback for another URL stores a string, so the code comparison fails instead
				// of passing by accident.
				got[0] = url.equals(u) ? code : "wrong url " + u;
			}
		}).execute(url);
		shadowOf(getMainLooper()).idle();
		return got;
	}
}
