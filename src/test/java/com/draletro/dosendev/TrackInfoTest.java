package com.draletro.dosendev;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	private String base;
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
		page = "<html><head></head><body>3,1,10,100,5,128,Artist - Song, Live</body></html>";
		Object[] got = lookup(base + "/;stream.mp3");
		assertNull(got[0]);
		StreamInfo info = (StreamInfo) got[1];
		assertEquals("3 1 10 100 5 128", info.currentListeners + " " + info.streamStatus + " " + info.peakListeners + " "
				+ info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
		assertEquals("Artist - Song, Live", info.getSongTitle());
		assertEquals("Mozilla/5.0", userAgent);
	}

	@Test
	public void badPagesAndAddressesGiveTheirErrorCodeAndEmptyInfo() throws Exception {
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		closed.close();
		// no body, too few fields, a field not a number; a bad URL; nothing listening
		String[][] cases = { { base, "1,1,1,1,1,1,x", "-1" }, { base, "<body>1,1,1</body>", "-1" }, { base, "<body>1,x,1,1,1,1,s</body>", "-1" },
				{ "no url", "", "-3" }, { "http://127.0.0.1:" + closed.getLocalPort() + "/", "", "-2" } };
		for (String[] c : cases) {
			page = c[1];
			Object[] got = lookup(c[0]);
			assertEquals(c[1], Integer.valueOf(c[2]), got[0]);
			assertSame(StreamInfo.empty(), got[1]);
		}
	}

	@Test
	public void assetTagsComeBackAsTrackInfo() throws Exception {
		// The default transform reads FileDescriptor.fd by reflection, which the JDK's modules forbid here.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio190663/tone1.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dosen");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
		TrackInfo[] got = new TrackInfo[2];
		new AssetInfoTask(info -> got[0] = info).execute(afd);
		// A file whose tags cannot be read gives an empty TrackInfo.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException());
		new FileInfoTask(info -> got[1] = info).execute("/sdcard/bad.mp3");
		shadowOf(getMainLooper()).idle();
		assertEquals("Dosen Tests ", got[0].artist + " " + got[0].album + " " + got[0].year);
		assertEquals("", got[1].artist + got[1].album + got[1].year);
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
				got[0] = url.equals(u) ? code : "wrong url " + u;
			}
		}).execute(url);
		shadowOf(getMainLooper()).idle();
		return got;
	}
}
