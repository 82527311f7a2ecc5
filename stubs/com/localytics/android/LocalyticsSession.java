// Stand-in for the Localytics client library's LocalyticsSession, which no registry here serves:
// it records sessions, events, screens and customer data in the key's LocalyticsProvider;
// upload() stands in for sending them to the Localytics service, which is not rebuilt.
package com.localytics.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public final class LocalyticsSession
{
	private final LocalyticsProvider mProvider;
	private long mSessionId = -1; // the open session's row, -1 while none is open

	public LocalyticsSession(Context context, String apiKey)
	{
		mProvider = LocalyticsProvider.getInstance(context, apiKey);
	}

	public void open()
	{
		open(null);
	}

	public void open(List<String> customDimensions)
	{
		if (mSessionId != -1)
		{
			return;
		}
		ContentValues values = new ContentValues();
		values.put("start_time", System.currentTimeMillis());
		if (customDimensions != null)
		{
			values.put("custom_dimensions", new JSONArray(customDimensions).toString());
		}
		mSessionId = db().insert("sessions", null, values);
	}

	public void close()
	{
		if (mSessionId == -1)
		{
			return;
		}
		ContentValues values = new ContentValues();
		values.put("end_time", System.currentTimeMillis());
		mProvider.update("sessions", values, "_id = ?", new String[] { String.valueOf(mSessionId) });
		mSessionId = -1;
	}

	public void tagEvent(String event)
	{
		tagEvent(event, null, null, 0);
	}

	public void tagEvent(String event, Map<String, String> attributes, List<String> customDimensions, long customerValueIncrease)
	{
		ContentValues values = new ContentValues();
		values.put("session_id", mSessionId);
		values.put("event_name", event);
		if (attributes != null)
		{
			values.put("attributes", new JSONObject(attributes).toString());
		}
		values.put("customer_value_increase", customerValueIncrease);
		db().insert("events", null, values);
	}

	public void tagScreen(String screen)
	{
		ContentValues values = new ContentValues();
		values.put("session_id", mSessionId);
		values.put("name", screen);
		db().insert("screens", null, values);
	}

	public void setCustomerData(String key, String value)
	{
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		db().insertWithOnConflict("customer_data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void upload()
	{
		long waiting = DatabaseUtils.queryNumEntries(db(), "events");
		Log.d("LocalyticsSession.upload", waiting + " recorded events wait to go; this stand-in sends nothing");
	}

	private SQLiteDatabase db()
	{
		return mProvider.getWritableDatabase();
	}
}
