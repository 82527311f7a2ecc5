/*
 * Receives the alarm broadcast scheduled by StartTimer and posts a notification built from its
 * tickerText, contentTitle and contentText extras. Tapping the notification opens
 * UnityPlayerActivity, and the clear-top and single-top flags bring back an existing instance.
 */
package com.fenrelix.irvinelive1;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class TimeAlarm extends BroadcastReceiver
{
	NotificationManager nm;
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.d("Notifications", "reached onReceive!");
		nm = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
		
		//Change UnityPlayerActivity.class to [classname] if the launch activity is renamed
		Intent nIntent = new Intent(context, UnityPlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 and no flags, so every alarm produces a matching PendingIntent for the
		// same launch intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, nIntent, 0);
		                        
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
													.setSmallIcon(R.drawable.app_icon)
													.setContentTitle(intent.getStringExtra("contentTitle"))
													.setContentText(intent.getStringExtra("contentText"))
													.setTicker(intent.getStringExtra("tickerText"))
													.setAutoCancel(true)
													.setOnlyAlertOnce(true) //Only triggers alert on first incident
													.setContentIntent(contentIntent)
													.setDefaults(Notification.DEFAULT_ALL);//Adds sound, lights, vibrate rules
		// Fixed id 1 means each alarm replaces the previous notification rather than adding
		// another.
		nm.notify(1, mBuilder.build());
	}
}
