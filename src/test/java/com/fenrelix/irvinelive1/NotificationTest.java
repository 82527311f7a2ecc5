/*
 * Checks the notification screen of the irvinelive1 MainActivity under Robolectric. It checks the
 * screen's two views, the alarm that tapping the button schedules, and the notification the fired
 * alarm posts. Each test taps the button through the same helper, which reads back the alarm from
 * the shadow AlarmManager. Firing that alarm means sending its PendingIntent and idling the main
 * looper, since Robolectric never fires alarms on its own.
 */
package com.fenrelix.irvinelive1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
	/**
	 * JUnit makes a new instance for every test method, so each test gets a freshly built activity
	 * with no alarms or notifications left over from another test.
	 */
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	private LinearLayout screen()
	{
		// The content view's first child is the screen's LinearLayout, with the title at index 0
		// and the button at index 1.
		return (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * This returns the alarm the tap scheduled, or null if the tap scheduled none.
	 */
	private ScheduledAlarm tapSendNotification()
	{
		screen().getChildAt(1).performClick();
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	@Test
	public void screenShowsTitleAndButton()
	{
		assertEquals("Notificaton Test", ((TextView) screen().getChildAt(0)).getText().toString());
		assertEquals("Send Notification", ((TextView) screen().getChildAt(1)).getText().toString());
	}

	@Test
	public void buttonSetsAlarmFifteenSecondsAhead()
	{
		long now = System.currentTimeMillis();
		ScheduledAlarm alarm = tapSendNotification();

		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The check allows 1000 ms either way: with now = 1,000,000 the trigger time must lie
		// between 1,014,000 and 1,016,000.
		assertEquals(now + 15000, alarm.getTriggerAtMs(), 1000);
		// getSavedIntent gives the Intent wrapped in the alarm's PendingIntent. Its extras carry
		// the notification's three texts on to TimeAlarm.
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(TimeAlarm.class.getName(), intent.getComponent().getClassName());
		assertEquals("Ticker Text", intent.getStringExtra("tickerText"));
		assertEquals("Content Title", intent.getStringExtra("contentTitle"));
		assertEquals("Content Text", intent.getStringExtra("contentText"));
	}

	@Test
	public void firedAlarmPostsNotification() throws Exception
	{
		// send() hands the saved intent to TimeAlarm, and idling the main looper lets that
		// receiver run and post the notification.
		tapSendNotification().operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Content Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Content Text", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Ticker Text", notification.tickerText.toString());
		assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
		// FLAG_AUTO_CANCEL means tapping the notification dismisses it.
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// The content intent opens the Unity player activity, which the game's MainActivity
		// extends.
		assertEquals(UnityPlayerActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
