/*
 * Stand-in for the analytics SDK (com.flurry.android.FlurryAgent), which no registry serves with
 * these members. It keeps the session's key and user and logs each event, error and timed
 * event's end instead of sending them.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static String sessionKey;
	private static String userId;

	/**
	 * The context is ignored and nothing is sent; the key only tags later log lines.
	 */
	public static void onStartSession(Context context, String key) {
		sessionKey = key;
		Log.i(TAG, "session " + key);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.i(TAG, "event " + eventId + " " + parameters + (timed ? " timed" : "") + " [" + sessionKey + ", user " + userId + "]");
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.i(TAG, "error " + errorId + ": " + message + " (" + errorClass + ") [" + sessionKey + ", user " + userId + "]");
	}

	public static void endTimedEvent(String eventId) {
		Log.i(TAG, "end " + eventId + " [" + sessionKey + ", user " + userId + "]");
	}

	public static void setUserId(String id) {
		userId = id;
	}
}
