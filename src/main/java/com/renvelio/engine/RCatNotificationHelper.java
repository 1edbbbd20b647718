/*
 * Schedules local notifications as AlarmManager alarms that start RCatNotificationService with
 * action, body and sound extras. Each alarm takes a fresh request code from a counter, so the
 * PendingIntents stay distinct. The counter is saved to the default SharedPreferences on pause and
 * restored on resume, which lets cancelAllLocal cancel every code from 0 up to it. onResume
 * cancels everything and resets the counter. onPause schedules a kill-process alarm that carries
 * the current pid and fires DEEP_SLEEP_INTERVAL_SECONDS later.
 */
package com.renvelio.engine;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class RCatNotificationHelper {
	public static final boolean ALLOW_NOTIFICATION_WHEN_APP_ACTIVE = false;
	public static final String APP_NAME = "CFBundleDisplayName";
	public static final String NOTIFICATION_ACTION = "notification_action";
	public static final String NOTIFICATION_BODY = "notification_body";
	public static final String NOTIFICATION_SOUND = "notification_sound";
	public static final boolean KILL_APP_PROCESS_ON_DEEP_SLEEP = true;
	public static final String KILL_APP_PROCESS_NOTIFICATION_ACTION = "KillAppProcess";

	public static final int DEEP_SLEEP_INTERVAL_SECONDS = 20;

	private static final String TAG = "RCatNotificationHelper";

	private static int REQUEST_CODE = 0;
	private static String REQUEST_CODE_KEY = "REQUEST_CODE";

	private static int getRequestCode() {
		// Post-increment: with the counter at 3 this returns 3 and leaves 4, so cancelAllLocal's
		// loop over i < 4 still covers code 3.
		return REQUEST_CODE++;
	}

	public static void onResume(Activity activity) {
		RCatNotificationService.onResume(activity);
		restoreRequestCode(activity);

		// Runs after restoreRequestCode so the loop knows how many codes were used before the
		// pause, including the kill-process alarm set in onPause.
		cancelAllLocal();
	}

	public static void onPause(Activity activity) {
		RCatNotificationService.onPause(activity);

		if (KILL_APP_PROCESS_ON_DEEP_SLEEP) {
			int pid = android.os.Process.myPid();
			// The pid travels as the notification body, and this action name is kept as the action
			// instead of being replaced by the app name.
			sheduleLocal(KILL_APP_PROCESS_NOTIFICATION_ACTION, "" + pid, "", DEEP_SLEEP_INTERVAL_SECONDS, 0);
		}

		// Saved after scheduling so the code taken by the kill-process alarm is counted.
		saveRequestCode(activity);
	}

	static void restoreRequestCode(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		REQUEST_CODE = prefs.getInt(REQUEST_CODE_KEY, 0);
	}

	static void saveRequestCode(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(REQUEST_CODE_KEY, REQUEST_CODE);
		editor.commit();
	}

	static void sheduleLocal(String action, String body, String sound, int interval, int badgeNumber) {
		// Bodies containing '%' are dropped without scheduling anything.
		if (body.contains("%")) {
			return;
		}

		String notice_action = "";
		if (action.equals(KILL_APP_PROCESS_NOTIFICATION_ACTION)) {
			notice_action = action;
		} else {
			notice_action = RCatGameActivity.getMainBundleInfo(RCatNotificationHelper.APP_NAME);
		}

		Calendar cal = Calendar.getInstance();
		// The interval is in seconds from now, measured on the wall clock used by RTC_WAKEUP.
		cal.add(Calendar.SECOND, interval);

		Intent intent = new Intent(RCatGameActivity.getContext(), RCatNotificationService.class);
		intent.putExtra(NOTIFICATION_ACTION, notice_action);
		intent.putExtra(NOTIFICATION_BODY, body);
		intent.putExtra(NOTIFICATION_SOUND, sound);

		// PendingIntent matching ignores extras, so a distinct request code is what keeps each
		// alarm from replacing the previous one.
		PendingIntent sender = PendingIntent.getService(RCatGameActivity.getContext(), getRequestCode(), intent, 0);
		AlarmManager am = (AlarmManager) RCatGameActivity.getService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
	}

	static void removeIconBadges() {
		// Нет возможности в Android
	}

	static void cancelAllLocal() {
		NotificationManager notificationManager = (NotificationManager) RCatGameActivity.getService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		AlarmManager am = (AlarmManager) RCatGameActivity.getService(Context.ALARM_SERVICE);

		for (int i = 0; i < REQUEST_CODE; ++i) {
			Intent intent = new Intent(RCatGameActivity.getContext(), RCatNotificationService.class);
			// The intent is rebuilt without extras; it still matches the scheduled one because
			// only the component and request code decide the match here.
			PendingIntent sender = PendingIntent.getService(RCatGameActivity.getContext(), i, intent, 0);
			am.cancel(sender);
		}
		// Reset only after every code has been canceled, so numbering restarts at 0.
		REQUEST_CODE = 0;
	}
}
