/*
 * Reads the action, body and sound extras that RCatNotificationHelper set. The kill action treats
 * body as a process id, and any other action becomes the title, with body as the text.
 */
package com.renvelio.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives RCatNotificationService.BROADCAST when the game's own receiver has not aborted it: ends
 * the process for the deep-sleep kill, else shows the notification, which opens the game.
 */
public class RCatNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getStringExtra(RCatNotificationHelper.NOTIFICATION_ACTION);
		String body = intent.getStringExtra(RCatNotificationHelper.NOTIFICATION_BODY);
		String sound = intent.getStringExtra(RCatNotificationHelper.NOTIFICATION_SOUND);

		if (RCatNotificationHelper.KILL_APP_PROCESS_NOTIFICATION_ACTION.equals(action)) {
			// Integer.parseInt throws NumberFormatException unless body holds a decimal process
			// id.
			android.os.Process.killProcess(Integer.parseInt(body));
			return;
		}

		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(action)
				.setContentText(body)
				.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, 0))
				.setAutoCancel(true);
		// Any non-empty sound value plays the default sound; the value itself is not used.
		if (sound != null && sound.length() > 0)
			builder.setDefaults(Notification.DEFAULT_SOUND);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The current time truncated to int serves as the id, so successive notifications do not
		// usually replace each other.
		notificationManager.notify((int) System.currentTimeMillis(), builder.build());
	}
}
