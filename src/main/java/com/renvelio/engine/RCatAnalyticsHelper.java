/*
 * Static pass-through calls to the Flurry agent: a session is opened with the game's context and
 * product key, then events, errors and user IDs are forwarded unchanged.
 */
package com.renvelio.engine;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class RCatAnalyticsHelper {

	private static final String TAG = "RCatAnalytics";

	static void initialize(String productKey) {
		FlurryAgent.onStartSession(RCatGameActivity.getContext(), productKey);
	}

	/**
	 * The raw map goes straight to Flurry; when timedOperation is true, the event stays open until
	 * endTimedEvent is called with the same name.
	 */
	static void logEvent(String eventId,
			@SuppressWarnings("rawtypes") HashMap entriesMap,
			boolean timedOperation) {
		FlurryAgent.logEvent(eventId, entriesMap, timedOperation);
	}

	static void logError(String errorId, String errorMessage,
			String errorClass) {
		FlurryAgent.onError(errorId, errorMessage, errorClass);
	}

	static void endTimedEvent(String eventName) {
		FlurryAgent.endTimedEvent(eventName);
	}

	static void setUserId(String id) {
		FlurryAgent.setUserId(id);
	}

}
