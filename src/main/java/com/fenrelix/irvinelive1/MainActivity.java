/*
 * Builds its screen in code: a vertical LinearLayout holding a label and a button. Clicking the
 * button asks StartTimer to schedule a notification 15 seconds later, with fixed ticker, title and
 * text strings.
 */
package com.fenrelix.irvinelive1;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity 
{
	Activity activity;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Kept in a field so the anonymous click listener can hand the Activity to
		// StartTimer.setAlarm.
		activity = this;
		
		
		final LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		setContentView(linearLayout);
		
		TextView textView1 = new TextView(this);
		textView1.setText("Notificaton Test");
		
		Button submitButton = new Button(this);
		submitButton.setText("Send Notification");
		
		//setting up what the button does when clicked
		submitButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{	
				StartTimer.setAlarm(activity, 15, "Ticker Text", "Content Title", "Content Text");
			}
		});
		
		linearLayout.addView(textView1);
		linearLayout.addView(submitButton);
		
	}
}
