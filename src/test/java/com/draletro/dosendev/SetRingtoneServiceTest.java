package com.draletro.dosendev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
	public void assetBecomesRingtoneNotificationAndAlarmButUnreadableSourceDoesNot() throws Exception {
		Playlist playlist = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio190663_track_files,
				R.array.Audio190663_track_titles, R.array.Audio190663_track_descriptions, R.array.Audio190663_track_types).build();
		playlist.folder = "Audio190663";
		AudioItem item = playlist.getItem(0);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < types.length; i++) {
			assertEquals("com.draletro.dosendev.SetRingtoneService.RINGTONE_SET", set(playlist, item, types[i]));
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			assertTrue(app.getContentResolver().openInputStream(uri).read() >= 0);
		}
		assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.alarm_sound)));

		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		playlist.folder = "missing";
		assertEquals("com.draletro.dosendev.SetRingtoneService.ERROR", set(playlist, item, RingtoneManager.TYPE_ALARM));
		assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
