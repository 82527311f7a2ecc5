/*
 * Runs the whole app once as a single JUnit method and prints what it produced, with log output
 * going to stdout. The install referral is delivered first and the main looper idled, so its
 * parameters are already stored when the game activity is built and reads them. The game activity
 * is then driven as the Unity scripts would drive it, and paused. After that, the notification
 * screen's button is tapped and its alarm is fired by hand, and the notification that results is
 * read back.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.fenrelix.irvinelive1.MainActivity;
import com.localytics.android.DatapointHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

// The start, not a test (start.sh runs it): the app under Robolectric, with the part of its hosts played here,
// the Play Store's install referral, the Unity scripts' calls and the alarm service firing.
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run() throws Exception
	{
		// Sends android.util.Log output, including the stubs' logs, to stdout so it mixes with the
		// println lines below.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();

		// The referrer comes from the "referrer" system property, and sendBroadcast only queues
		// the intent. The idle below delivers it to the receiver before any activity exists.
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", System.getProperty("referrer")));
		shadowOf(Looper.getMainLooper()).idle();

		ActivityController<com.zenrorex.analytics.MainActivity> game = Robolectric.buildActivity(com.zenrorex.analytics.MainActivity.class).setup();
		// instance() gives the activity that setup() just built, as AnalyticsTest asserts with
		// assertSame.
		com.zenrorex.analytics.MainActivity unity = com.zenrorex.analytics.MainActivity.instance();
		// The first element is the Localytics key, and the rest are custom dimensions. Here the
		// only dimension is "new_player". The key is the manifest's LOCALYTICS_APP_KEY, or null
		// when the manifest has none.
		unity.startSessionWithCustomDimensions(new String[] { DatapointHelper.getLocalyticsAppKeyOrNull(context), "new_player" });
		for (int i = 0; i < unity.getNumReferralParams(); i++)
		{
			String key = unity.getReferralParamKey(i);
			System.out.println("referral param " + key + " = " + unity.getReferralParamValue(key));
		}
		unity.tagScreen("shop");
		unity.setCustomerData("tier", "gold");
		unity.tagEventWithAttributes("purchase", System.getProperty("attributes"));
		// Pausing closes the open session and logs another upload, as AnalyticsTest shows.
		game.pause();

		// Child 1 of the content root is the "Send Notification" button, which schedules an alarm
		// 15 seconds ahead.
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		// This advances the clock past the alarm's time. The shadow AlarmManager never fires
		// alarms itself, so the next line sends the alarm's PendingIntent directly, and the idle
		// after it runs the receiver.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		// TimeAlarm posts its notification under id 1, so that is the id read here.
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		System.out.println("notification 1: title \"" + notification.extras.getString(Notification.EXTRA_TITLE) + "\", text \""
				+ notification.extras.getString(Notification.EXTRA_TEXT) + "\", ticker \"" + notification.tickerText + "\"");
	}
}
