package com.draletro.dosendev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.draletro.dosendev.CacheItem.CacheState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void settersCreateEntriesAndStatusReachesTheListener() {
		AudioCacheMap map = new AudioCacheMap();
		List<String> heard = new ArrayList<String>();
		map.setListener((uri, status) -> heard.add(uri + " " + status));
		assertFalse(map.contains("u"));
		assertEquals(CacheState.NONE, map.getStatus("u"));

		map.setDownloaded("u", true);
		assertTrue(map.contains("u") && map.isCached("u") && heard.isEmpty());
		map.setStatus("u", CacheState.QUEUED);
		map.setItem("v", 5, CacheState.PAUSED);
		assertEquals(Arrays.asList("u QUEUED", "v PAUSED"), heard);
		assertFalse(map.isCached("v"));

		// a parcelled copy keeps the entries but not the listener
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isCached("u"));
		assertEquals(5, copy.getItem("v").progress);
		copy.setStatus("u", CacheState.ERROR);
		assertEquals(2, heard.size());
	}

	@Test
	public void unreadableCacheFileAnswersError() throws Exception {
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bad.dat").toPath(), "junk".getBytes());
		Intent request = new Intent().putExtra("com.draletro.dosendev.extra.FILENAME", "bad.dat");
		Robolectric.buildIntentService(AudioCacheLoader.class, request).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals("com.draletro.dosendev.AudioCacheLoader.broadcast.ERROR", sent.get(0).getAction());
		assertEquals("bad.dat", sent.get(0).getStringExtra("com.draletro.dosendev.extra.FILENAME"));
	}
}
