/*
 * Tests local notifications and the kill alarm set on pause, through Robolectric's shadow alarm
 * and notification managers. Alarms are told apart by the NOTIFICATION_BODY extra of their pending
 * intent. fire triggers one and waits for its broadcast, while the controller's pause and resume
 * move the game between background and front.
 */
package com.renvelio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.renvelio.games.skipark.GameActivity;
import com.renvelio.games.skipark.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;

public class NotificationTest extends GameTestBase {

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Returns the first scheduled alarm whose saved intent carries this body, or null; the kill
	 * alarm carries the process id as its body.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarmFor(String body) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
			if (body.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(RCatNotificationHelper.NOTIFICATION_BODY)))
				return alarm;
		return null;
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Fires the alarm, and lets its broadcast go round. */
	private void fire(String body) throws Exception {
		final int sent = shadowOf(app).getBroadcastIntents().size();
		alarms().fireAlarm(alarmFor(body));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).getBroadcastIntents().size() > sent;
			}
		});
		Thread.sleep(100);
		idle();
	}

	@Test
	public void aNotificationShowsWhenDueWhileTheGameIsPausedAndIsDroppedWhileInFront() throws Exception {
		launch();
		RCatNotificationHelper.sheduleLocal("any", "Dropped", "", 60, 0);
		// Fired while the game is in front, so it must show nothing; that is why only one
		// notification is counted below.
		fire("Dropped");
		controller.pause();
		RCatNotificationHelper.sheduleLocal("any", "Fresh snow!", "default", 60, 0);
		RCatNotificationHelper.sheduleLocal("any", "100% fresh", "", 60, 0);
		// Unlike Dropped, which also had an empty sound, a body with a percent sign gets no alarm.
		assertNull(alarmFor("100% fresh"));
		fire("Fresh snow!");

		assertEquals(1, notifications().size());
		Notification shown = notifications().getAllNotifications().get(0);
		// The title is the app's label, not the first argument given to sheduleLocal.
		assertEquals("Ski Park", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Fresh snow!", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.icon, shown.getSmallIcon().getResId());
		assertEquals(Notification.DEFAULT_SOUND, shown.defaults & Notification.DEFAULT_SOUND);
		assertEquals(GameActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		controller.resume();
		assertEquals(0, notifications().size());
		// No alarm is left at all, so resuming also cancels the kill alarm that pausing set.
		assertEquals(0, alarms().getScheduledAlarms().size());
	}

	@Test
	public void pausingSchedulesTheDeepSleepKillAndResumingCancelsItAfterARestart() throws Exception {
		launch();
		controller.pause();
		String pid = String.valueOf(android.os.Process.myPid());
		ShadowAlarmManager.ScheduledAlarm kill = alarmFor(pid);
		assertEquals(RCatNotificationHelper.KILL_APP_PROCESS_NOTIFICATION_ACTION,
				shadowOf(kill.operation).getSavedIntent().getStringExtra(RCatNotificationHelper.NOTIFICATION_ACTION));
		// The kill is due about 20 seconds after pausing; 5 seconds of slack allows for the time
		// the test takes.
		assertTrue(Math.abs(kill.triggerAtTime - System.currentTimeMillis() - 20000) < 5000);

		// A new process knows the request codes only from the preferences.
		setStatic(RCatNotificationHelper.class, "REQUEST_CODE", 0);
		// Resume must now find the kill alarm's request code in the preferences to cancel it.
		controller.resume();
		assertNull(alarmFor(pid));

		controller.pause();
		fire(pid);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
