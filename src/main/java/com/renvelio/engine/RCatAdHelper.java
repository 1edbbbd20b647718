/*
 * Keeps one static ApplifierView for the whole process. onResume must run before either show
 * method, because both use the view without a null check.
 */
package com.renvelio.engine;

import android.app.Activity;

import com.applifier.android.discovery.ApplifierView;
import com.applifier.android.discovery.IApplifierViewListener;

/**
 * Drives the ad network's view. The activity that first resumes it is its listener.
 */
public class RCatAdHelper {
	private static final String TAG = "RCatAdHelper";
	private static ApplifierView applifierView;

	public static void onResume(Activity activity) {
		// The cast throws ClassCastException unless the activity implements
		// IApplifierViewListener.
		if (applifierView == null)
			applifierView = new ApplifierView(activity, (IApplifierViewListener) activity);
		applifierView.resume(activity);
	}

	public static void showInterstitial() {
		applifierView.showInterstitial();
	}

	public static void showFeaturedGames() {
		applifierView.showFeaturedGames();
	}
}
