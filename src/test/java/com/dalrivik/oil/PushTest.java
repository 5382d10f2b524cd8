package com.dalrivik.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.dalrivik.oil.receiver.AlarmReceiver;
import com.dalrivik.oil.service.PushService;
import com.dalrivik.oil.util.AzkHelper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/** The push poll the app starts, its notification, and the alarm that polls again. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ShadowNotificationManager notifications;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		AppRunner.freshServer();
		// PushService keeps the notification manager in a static: drop the one of an earlier test's app.
		Field manager = PushService.class.getDeclaredField("notificationManager");
		manager.setAccessible(true);
		manager.set(null, null);
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Runs the service for the intent the app started (onHandleIntent runs on its own thread) until it sets the next alarm. */
	private ScheduledAlarm poll() {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
		AppRunner.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
		return alarms.peekNextScheduledAlarm();
	}

	@Test
	public void appStartPollsNotifiesOncePerMessageAndPollsAgain() {
		AzkHelper.setBooleanPref(app, app.getString(R.string.pref_guide), true);
		long now = SystemClock.elapsedRealtime();
		ScheduledAlarm next = poll();
		assertEquals(1, notifications.size());
		assertEquals("上海93#油价今日起下调0.15元/升", shadowOf(notifications.getAllNotifications().get(0)).getContentText());
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.type);
		assertTrue(next.triggerAtTime >= now + AlarmManager.INTERVAL_HALF_HOUR);
		assertEquals(AlarmReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());

		// The alarm starts the service again; the same message isn't shown twice.
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		alarms.fireAlarm(next);
		assertNull(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		poll();
		assertEquals(0, notifications.size());
	}

	@Test
	public void beforeTheGuideNothingIsShownButPollingGoesOn() {
		poll();
		assertEquals(0, notifications.size());

		// After a reboot the boot receiver starts the poll again.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		poll();
	}
}
