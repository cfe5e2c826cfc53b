/*
 * Checks that AudioCacheLoader, given a cache file it cannot parse, answers with a single ERROR
 * broadcast naming that file.
 */
package com.draletro.dosendev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void unreadableCacheFileAnswersError() throws Exception {
		// Plain text is written where a cache map is expected, so reading it fails.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bad.dat").toPath(), "junk".getBytes());
		Intent request = new Intent().putExtra("com.draletro.dosendev.extra.FILENAME", "bad.dat");
		// handleIntent runs the load on the test thread, so the load has finished before the
		// broadcasts are checked.
		Robolectric.buildIntentService(AudioCacheLoader.class, request).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Requiring exactly one broadcast also rules out a LOADED broadcast sent alongside the
		// ERROR.
		assertEquals(1, sent.size());
		assertEquals("com.draletro.dosendev.AudioCacheLoader.broadcast.ERROR", sent.get(0).getAction());
		assertEquals("bad.dat", sent.get(0).getStringExtra("com.draletro.dosendev.extra.FILENAME"));
	}
}
