/*
 * Stand-in for the ad network's SDK (com.applifier.android.discovery), which no registry serves:
 * the listener that the game implements.
 */
package com.applifier.android.discovery;

public interface IApplifierViewListener {
	void onBannerReady();

	void onInterstitialReady();

	void onFeaturedGamesReady();

	void onCustomInterstitialReady();

	void onAnimatedReady();
}
