// Stand-in for the Localytics client library's LocalyticsProvider, which no registry here serves:
// one SQLite database a Localytics key, holding what ReferralReceiver and LocalyticsSession store.
package com.localytics.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public final class LocalyticsProvider extends SQLiteOpenHelper
{
	private static final Map<String, LocalyticsProvider> sProviders = new HashMap<String, LocalyticsProvider>();

	// one provider a database, which is named after the key
	public static synchronized LocalyticsProvider getInstance(Context context, String apiKey)
	{
		String name = "com.localytics.android." + apiKey;
		String path = context.getDatabasePath(name).getPath();
		LocalyticsProvider provider = sProviders.get(path);
		if (provider == null)
		{
			provider = new LocalyticsProvider(context.getApplicationContext(), name);
			sProviders.put(path, provider);
		}
		return provider;
	}

	private LocalyticsProvider(Context context, String name)
	{
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE info (play_attribution TEXT)");
		db.execSQL("INSERT INTO info (play_attribution) VALUES (NULL)");
		db.execSQL("CREATE TABLE sessions (_id INTEGER PRIMARY KEY AUTOINCREMENT, start_time INTEGER, end_time INTEGER, custom_dimensions TEXT)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER, event_name TEXT, attributes TEXT, customer_value_increase INTEGER)");
		db.execSQL("CREATE TABLE screens (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER, name TEXT)");
		db.execSQL("CREATE TABLE customer_data (key TEXT PRIMARY KEY, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public void runBatchTransaction(Runnable runnable)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try
		{
			runnable.run();
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public int update(String table, ContentValues values, String selection, String[] selectionArgs)
	{
		return getWritableDatabase().update(table, values, selection, selectionArgs);
	}
}
