/*
 * Schedules a one-shot wake-up broadcast to TimeAlarm after a given number of seconds. The ticker,
 * title and text strings travel as intent extras, which TimeAlarm reads back by the same keys to
 * build the notification.
 */
package com.fenrelix.irvinelive1;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

public class StartTimer 
{
	private static StartTimer m_instance;
	public static StartTimer instance()
	{			
		if( m_instance == null ) 
			m_instance = new StartTimer();
		return m_instance; 
	}
	
    static void setAlarm(Activity activity, int seconds, String tickerText, String contentTitle, String contentText)
    {
    	Log.d("Notification", "Beginning set alarm; seconds are " + seconds);
    	
    	AlarmManager am = (AlarmManager)activity.getSystemService(activity.ALARM_SERVICE);
    	
    	Intent intent = new Intent(Intent.ACTION_MAIN);
    	intent.setClass(activity.getApplicationContext(), TimeAlarm.class);
    	intent.putExtra("tickerText", tickerText);
    	intent.putExtra("contentTitle", contentTitle);
    	intent.putExtra("contentText", contentText);
    	
    	// Request code 0 with FLAG_UPDATE_CURRENT matches the same PendingIntent on every call, so
    	// a pending alarm is replaced and takes the newest extras.
    	final PendingIntent pIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	// Trigger time is wall-clock milliseconds, e.g. 15 seconds gives now + 15000.
    	am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (seconds*1000), pIntent);
    	
    	Log.d("Notification", "start timer has ended");
    }
    
}
