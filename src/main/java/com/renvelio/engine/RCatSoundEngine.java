/*
 * Holds no state: the one static call changes only the given activity's volume control stream, so
 * it applies to that activity alone.
 */
package com.renvelio.engine;

import android.app.Activity;
import android.media.AudioManager;

public class RCatSoundEngine {

	/**
	 * The hardware volume keys control the game's music stream.
	 */
	public static void initSoundManager(Activity activity) {
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
}
