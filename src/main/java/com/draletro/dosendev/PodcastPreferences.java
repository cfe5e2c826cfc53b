package com.draletro.dosendev;

import android.content.Context;

/**
 * Playback preferences. The app has only the streaming player, so that is the type chosen.
 */
public class PodcastPreferences {

	public static PlayerType getPlayerType(Context context) {
		// Ignores the context: with a single PlayerType there is no stored choice to read.
		return PlayerType.STREAM;
	}
}
