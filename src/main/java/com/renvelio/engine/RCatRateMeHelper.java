/*
 * Static front for one shared RCatAppirater instance, forwarding launch, foreground and
 * significant-event notices and their showPrompt flags. initialize must run first, because every
 * other method dereferences the field and would throw while it is null.
 */
package com.renvelio.engine;

public class RCatRateMeHelper {

	private final static String TAG = "RCatTapJoyHelper";

	private static RCatAppirater appirater;
	
	/**
	 * Each call replaces the instance and its configuration.
	 */
	static void initialize(String appId, String appDisplayName, double daysBeforeReminding, double daysUntilPromt, int significantEventsUntilPromt, int usesUntilPromt) {
		appirater = new RCatAppirater(RCatGameActivity.getContext(), appId, appDisplayName, new AppiraterConfigParams(daysBeforeReminding, daysUntilPromt, significantEventsUntilPromt, usesUntilPromt));
	}
	
	static void setMessage(String title, String body, String rateButtonTittle, String remindButtonTitle, String cancelButtonTitle) {
		appirater.setMessageBody(title, body, rateButtonTittle, remindButtonTitle, cancelButtonTitle);
	}
	
	static void registerAppLaunching(boolean showPrompt) {
		appirater.appLaunched(showPrompt);
	}
	
	static void registerAppEnteringForeground(boolean showPrompt) {
		appirater.appEnteredForeground(showPrompt);
	}
	
	static void registerSignificantEvent(boolean showPrompt) {
		appirater.userDidSignificantEvent(showPrompt);
	}
	
	static void forceRateApp() {
		appirater.rateApp();
	}
	
	/**
	 * Inverts the already-rated flag.
	 */
	static boolean isRatingAllowed() {
		return !appirater.userAlreadyRatedApp();
	}
}
