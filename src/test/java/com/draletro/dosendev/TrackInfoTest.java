package com.draletro.dosendev;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	private String base;
	private volatile String page;
	private volatile String userAgent;

	@Before
	public void startServer() throws Exception {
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
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.streamStatus);
		assertEquals(10, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(5, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, Live", info.getSongTitle());
		assertEquals("Mozilla/5.0", userAgent);
	}

	@Test
	public void statusPageRulesAndErrors() throws Exception {
		page = "<html><body>0,0,0,32,0,0,</body></html>";
		Object[] got = lookup(base);
		assertNull(got[0]);
		assertEquals("", ((StreamInfo) got[1]).getSongTitle());
		assertEquals(32, ((StreamInfo) got[1]).maxListeners);
		for (String bad : new String[]{"<html><body>not a status page</body></html>", "<body>1,1,1</body>", "1,1,1,1,1,1,x"}) {
			page = bad;
			got = lookup(base);
			assertEquals(-1, got[0]);
			assertSame(StreamInfo.empty(), got[1]);
		}
		got = lookup("no url");
		assertEquals(-3, got[0]);
		assertSame(StreamInfo.empty(), got[1]);
		ServerSocket closed = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		got = lookup("http://127.0.0.1:" + closed.getLocalPort() + "/");
		assertEquals(-2, got[0]);
		assertSame(StreamInfo.empty(), got[1]);
	}

	@Test
	public void assetTagsComeBackAsTrackInfo() throws Exception {
		// The default transform reads FileDescriptor.fd by reflection, which the JDK's modules forbid here.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio190663/track1.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dosen");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
		Object[] got = new Object[2];
		new AssetInfoTask(info -> got[1] = info).execute(afd);
		TrackInfo info = (TrackInfo) await(got)[1];
		assertEquals("Tone", info.title);
		assertEquals("Dosen", info.artist);
		assertEquals("Tests", info.album);
		assertEquals("", info.year);
		// A file whose tags cannot be read gives an empty TrackInfo.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException());
		got[1] = null;
		new FileInfoTask(i -> got[1] = i).execute("/sdcard/bad.mp3");
		info = (TrackInfo) await(got)[1];
		assertEquals("", info.title + info.artist + info.album + info.year);
	}

	/** Runs a status-page lookup; returns {error code or null, StreamInfo}. */
	private static Object[] lookup(final String url) throws InterruptedException {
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
		return await(got);
	}

	private static Object[] await(Object[] got) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; got[1] == null && System.currentTimeMillis() < end; ) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull(got[1]);
		return got;
	}
}
