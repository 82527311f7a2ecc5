/*
 * Checks the install-referral receiver and the game MainActivity's bridge to Localytics under
 * Robolectric. The receiver stores the decoded parameters in the "ReferralParamsFile" preferences
 * and the raw referrer in the key's Localytics database. The activity reads those preferences back
 * and records sessions, events, screens and customer data through the session stub. Results are
 * checked in three ways: by querying the SQLite database the stub provider keeps for KEY, by
 * checking whether its file exists, and by counting log lines. Each error the activity logs
 * carries the "======ERROR" marker.
 */
package com.zenrorex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.localytics.android.LocalyticsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
	private static final String KEY = "your-localytics-app-key"; // the manifest's LOCALYTICS_APP_KEY
	private final Context context = RuntimeEnvironment.getApplication();

	private void sendReferrer(String referrer)
	{
		// The broadcast is only queued, so the idle is needed before the receiver has written
		// anything.
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Map<String, ?> storedParams()
	{
		return context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE).getAll();
	}

	// each row of the query in the key's Localytics database, its columns joined by '|'
	private List<String> rows(String sql)
	{
		List<String> rows = new ArrayList<String>();
		// getInstance caches one provider for each database path, so this reads the same database
		// the receiver and the session wrote to. Note that opening it creates the file and its
		// tables if they are absent.
		try (Cursor cursor = LocalyticsProvider.getInstance(context, KEY).getReadableDatabase().rawQuery(sql, null))
		{
			while (cursor.moveToNext())
			{
				// A NULL column comes back from getString as null and is written as the text
				// "null". For example, a row with _id 1 and end_time NULL becomes "1|null".
				StringBuilder row = new StringBuilder(String.valueOf(cursor.getString(0)));
				for (int i = 1; i < cursor.getColumnCount(); i++)
				{
					row.append('|').append(cursor.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	private long errorLines()
	{
		// This counts log lines carrying the error marker, across every tag.
		return ShadowLog.getLogs().stream().filter(log -> log.msg.contains("======ERROR")).count();
	}

	@Test
	public void referralFillsPreferencesAndPlayAttribution()
	{
		// The encoded referrer holds three pairs, but only utm_source and utm_medium end up in the
		// preferences and gclid is not stored. play_attribution keeps the whole referrer still
		// encoded.
		sendReferrer("utm_source%3Dgoogle%26utm_medium%3Dcpc%26gclid%3D7");

		assertEquals(Map.of("utm_source", "google", "utm_medium", "cpc"), storedParams());
		assertEquals(List.of("utm_source%3Dgoogle%26utm_medium%3Dcpc%26gclid%3D7"), rows("SELECT play_attribution FROM info"));
	}

	@Test
	public void emptyReferrerStoresNothing()
	{
		sendReferrer("");

		assertTrue(storedParams().isEmpty());
		// rows() creates the database if needed, and its onCreate seeds one NULL row, so "null"
		// shows the empty referrer never set play_attribution.
		assertEquals(List.of("null"), rows("SELECT play_attribution FROM info"));
	}

	@Test
	public void withoutAppKeyOnlyPreferencesAreWritten()
	{
		// Removing the meta-data makes DatapointHelper return null for the key. The receiver then
		// writes only the preferences.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData.remove("LOCALYTICS_APP_KEY");
		sendReferrer("utm_campaign%3Dwinter");

		assertEquals(Map.of("utm_campaign", "winter"), storedParams());
		// This checks the file directly, because calling rows() would itself create the database.
		assertFalse(context.getDatabasePath("com.localytics.android." + KEY).exists());
	}

	@Test
	public void gameActivityReadsStoredParams()
	{
		sendReferrer("utm_term%3Dsword");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertSame(activity, MainActivity.instance());
		assertEquals(1, activity.getNumReferralParams());
		assertEquals("utm_term", activity.getReferralParamKey(0));
		assertEquals("sword", activity.getReferralParamValue("utm_term"));
		// An index past the one stored parameter gives "" and logs exactly one error line, which
		// is the count checked next.
		assertEquals("", activity.getReferralParamKey(1));
		assertEquals(1, errorLines());
		assertEquals(42, activity.returnAnInt());
	}

	@Test
	public void sessionOpensClosesAndUploads()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Starting a session adds row 1 with no end_time and logs one upload.
		controller.get().startSession(KEY);
		assertEquals(List.of("1|null"), rows("SELECT _id, end_time FROM sessions"));
		assertEquals(1, ShadowLog.getLogsForTag("LocalyticsSession.upload").size());

		// Pausing sets end_time on the open session and uploads again. Resuming then opens row 2,
		// and endSession closes it.
		controller.pause();
		assertEquals(List.of(), rows("SELECT _id FROM sessions WHERE end_time IS NULL"));
		assertEquals(2, ShadowLog.getLogsForTag("LocalyticsSession.upload").size());

		controller.resume();
		assertEquals(List.of("2"), rows("SELECT _id FROM sessions WHERE end_time IS NULL"));

		controller.get().endSession();
		assertEquals(List.of(), rows("SELECT _id FROM sessions WHERE end_time IS NULL"));
	}

	@Test
	public void sessionOpensWithCustomDimensionsWhereThereAreAny()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each call adds a session row. The first has the two dimensions after the key stored as a
		// JSON array. The second has only the key, so custom_dimensions stays NULL.
		activity.startSessionWithCustomDimensions(new String[] { KEY, "gold", "eu" });
		activity.startSessionWithCustomDimensions(new String[] { KEY });

		assertEquals(List.of("[\"gold\",\"eu\"]", "null"), rows("SELECT custom_dimensions FROM sessions"));
	}

	@Test
	public void tagsAreRecorded()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.startSession(KEY);
		activity.tagEvent("level_up");
		activity.tagEventWithAttributes("buy", "{\"item\":\"sword\"}");
		activity.tagEventWithValueIncrease("spend", 5);
		activity.tagEventWithAttributesAndValueIncrease("gift", "{\"to\":\"ann\"}", 7);
		activity.tagScreen("shop");
		activity.setCustomerData("tier", "gold");

		// The attribute strings come back as JSON text. A missing value increase is stored as 0,
		// and all four events belong to session 1, the only session opened.
		assertEquals(List.of("level_up|null|0", "buy|{\"item\":\"sword\"}|0", "spend|null|5", "gift|{\"to\":\"ann\"}|7"),
				rows("SELECT event_name, attributes, customer_value_increase FROM events WHERE session_id = 1"));
		assertEquals(List.of("shop"), rows("SELECT name FROM screens WHERE session_id = 1"));
		// Customer data has no session column, and the table's primary key means a repeated key
		// replaces the earlier value.
		assertEquals(List.of("tier|gold"), rows("SELECT key, value FROM customer_data"));
	}

	@Test
	public void tagsWithoutSessionOnlyLogTheirError()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no session open, each of these five calls logs one error line and writes nothing,
		// so the key's database file is never created.
		activity.tagEvent("level_up");
		activity.tagEventWithAttributes("buy", "{\"item\":\"sword\"}");
		activity.tagScreen("shop");
		activity.setCustomerData("tier", "gold");
		activity.endSession();

		assertEquals(5, errorLines());
		assertFalse(context.getDatabasePath("com.localytics.android." + KEY).exists());
	}
}
