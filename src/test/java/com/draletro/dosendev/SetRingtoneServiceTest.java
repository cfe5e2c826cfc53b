/*
 * Calls SetRingtoneService's handler directly with an intent carrying a track, its folder and a
 * sound type, then reads the last broadcast it sent. The test points the folder at a missing
 * directory and expects an error broadcast, no default alarm and the unable_to_set_sound toast.
 */
package com.draletro.dosendev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs onHandleIntent on this thread, idles the main looper so posted toasts and broadcasts
	 * land, and returns the action of the newest broadcast; if none was sent, get(-1) throws.
	 */
	private String set(Playlist playlist, AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra("com.draletro.dosendev.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.draletro.dosendev.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
				.putExtra("com.draletro.dosendev.SetRingtoneService.RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void anUnreadableSoundIsNotMadeTheDefault() throws Exception {
		Playlist playlist = PlaybackServicesTest.tones(app);
		// A folder with no assets leaves the first track unreadable.
		playlist.folder = "missing";
		assertEquals("com.draletro.dosendev.SetRingtoneService.ERROR", set(playlist, playlist.getItem(0), RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertEquals(app.getString(R.string.unable_to_set_sound, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
	}
}
