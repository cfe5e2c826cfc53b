/*
 * Tests Playlist navigation and the expander that builds a Playlist from parallel arrays of uris,
 * titles, descriptions and types. orderAndRepeat traces wrap-around and how each repeat mode
 * changes advance() after a finished track compared with a manual step.
 * shuffleKeepsTheCurrentTrack shuffles repeatedly and checks that the current item stays the same
 * object. The last test serves an m3u from a local HTTP server and checks that its entries replace
 * the list entry. Each test builds its own Playlist and shares no state with the others.
 */
package com.draletro.dosendev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Uses the file names as both uris and titles, and one null-filled array for both descriptions
	 * and types; the id A/x yields folder A, as orderAndRepeat checks.
	 */
	static Playlist list(String id, String... files) {
		String[] none = new String[files.length];
		return new Playlist.PlaylistExpander(id, "t").expand(files, files, none, none).build();
	}

	@Test
	public void orderAndRepeat() {
		Playlist p = list("A/x", "a.wav", "b.wav", "c.wav");
		assertEquals(0, p.getCurrentIndex());
		assertEquals("A", p.folder);
		// Stepping back from index 0 wraps to the last of three, 2; a manual advance from 2 then
		// wraps to 0 and returns true.
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		// In the default mode a finished last track returns false and stays at 2; ONE_TRACK
		// replays the same index on completion, yet a manual step still moves on and wraps to 0.
		assertFalse(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		assertTrue(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrack() {
		Playlist p = list("A/x", "a.wav", "b.wav", "c.wav", "d.wav");
		p.setCurrentIndex(1);
		AudioItem current = p.getCurrentItem();
		for (int i = 0; i < 20; i++) {
			p.shuffle();
			assertSame(current, p.getCurrentItem());
		}
	}

	@Test
	public void playlistEntriesAreReadIntoTheirTracks() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			byte[] body = "#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1/radio.mp3\nclip.wav\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// The playlist-typed source is fetched and replaced by its two entries, giving
			// intro.wav, Radio and clip.wav, 3 in all; clip.wav takes the list entry's
			// description.
			Playlist p = new Playlist.PlaylistExpander("A/x", "t").expand(new String[] { "intro.wav", base + "/list.m3u" },
					new String[] { "Intro", "List" }, new String[] { "", "From the list" }, new String[] { "asset", "playlist" }).build();
			assertEquals(3, p.size());
			assertEquals("Radio", p.getItem(1).title);
			assertTrue(p.getItem(1).isDownloadable() && p.getItem(2).isAsset());
			assertEquals("From the list", p.getItem(2).description);
			// No context matches /missing.m3u, so the server answers 404 and build() returns null.
			assertNull(new Playlist.PlaylistExpander("A/x", "t").expand(new String[] { base + "/missing.m3u" },
					new String[] { "" }, new String[] { "" }, new String[] { "" }).build());
		} finally {
			server.stop(0);
		}
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio190663_track_types, R.array.Audio190663_track_files));
	}
}
