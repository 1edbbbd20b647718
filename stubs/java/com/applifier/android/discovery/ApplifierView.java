/*
 * Stand-in for the ad network's SDK (com.applifier.android.discovery), which no registry serves:
 * the view that the game drives. Once resumed, it tells its listener that its interstitial and
 * featured games are ready; asked to show one, it logs what it shows.
 */
package com.applifier.android.discovery;

import android.app.Activity;
import android.util.Log;

public class ApplifierView {
	private static final String TAG = "ApplifierView";

	private final IApplifierViewListener listener;
	private Activity activity;

	public ApplifierView(Activity activity, IApplifierViewListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void resume(Activity activity) {
		this.activity = activity;
		listener.onInterstitialReady();
		listener.onFeaturedGamesReady();
	}

	public void showInterstitial() {
		// Logs only, where the SDK shows the interstitial over the activity.
		Log.i(TAG, "showing interstitial in " + activity.getLocalClassName());
	}

	public void showFeaturedGames() {
		Log.i(TAG, "showing featured games in " + activity.getLocalClassName());
	}
}
