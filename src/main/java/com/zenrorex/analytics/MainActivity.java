/*
 * Unity player activity that exposes install-referral data and a Localytics analytics session
 * through public methods, reached via the static instance(). onCreate loads the persisted referrer
 * parameters from ReferralReceiver into a static map and a key-array snapshot, which the getters
 * read. A session exists only after startSession or startSessionWithCustomDimensions; until then
 * the tag and customer-data calls log an error and do nothing. onResume reopens the session and
 * onPause closes and uploads it; endSession clears it, so the lifecycle callbacks stop touching
 * it.
 */
package com.zenrorex.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.localytics.android.LocalyticsSession;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainActivity extends UnityPlayerActivity
{
	/**
	 * Gates every DebugLog call; when false, the log lines are dropped but the work around them
	 * still runs.
	 */
	static boolean mDoLogging = true;

	/**
	 * Set in onCreate and returned by instance(), so it is null until the activity has been
	 * created.
	 */
	private static MainActivity mInstance = null;
	private static Map<String, String> mReferralParams = null;
	/**
	 * Keys snapshotted once in onCreate, in HashMap iteration order, so an index has no fixed
	 * meaning and doesn't reflect values stored later.
	 */
	private static String[] mKeys = null;

	public static MainActivity instance()
	{
		return mInstance;
	}

	private void DebugLog(String methodName, String message)
	{
		if (mDoLogging)
		{
			Log.d(methodName, message);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mInstance = this;

		Context ctx = getApplicationContext();
		// retrieveReferralParams returns a non-null map holding only the utm keys that were saved,
		// possibly none.
		mReferralParams = ReferralReceiver.retrieveReferralParams(ctx);

		Collection<String> keys = mReferralParams.keySet();
		// An empty map yields a zero-length array, so every getReferralParamKey call then takes
		// the out-of-bounds branch.
		mKeys = keys.toArray(new String[0]);

		dumpReferralMap();
	}

	// ---- LOCALYTICS RELATED ----- //

	private LocalyticsSession mLocalyticsSession; // Localytics

	@Override
	public void onResume()
	{
		super.onResume();

		if (mLocalyticsSession != null)
		{
			mLocalyticsSession.open();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Closed and uploaded on every pause, then reopened by onResume as long as the field is
		// still set.
		if (mLocalyticsSession != null)
		{
			mLocalyticsSession.close();
			mLocalyticsSession.upload();
		}
	}

	private void dumpReferralMap()
	{
		DebugLog("MainActivity.dumpReferralMap", "====== start dumpReferralMap ======");

		Iterator iter = mReferralParams.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry pair = (Map.Entry) iter.next();
			DebugLog("MainActivity.dumpReferralMap", pair.getKey() + " = " + pair.getValue());
		}

		DebugLog("MainActivity.dumpReferralMap", "====== end dumpReferralMap ======");
	}

	// --- referral param getter interface

	// call getReferralParamKey(int index) until an empty string is returned to retrieve all referral params
	// the number of possible params can be retrieved by calling
	//   int getNumReferralParams() { return mReferralParams.size(); }
	//
	// call
	//   String getReferralParamValue(String sKey)
	// to get the value associated with the referral param key

	public int getNumReferralParams()
	{
		return mReferralParams.size();
	}

	public String getReferralParamKey(int index)
	{
		String sKey = "";

		// Only the upper bound is checked: with three keys, index 3 logs an error and returns the
		// empty default, while a negative index goes straight to the array access.
		if (index >= mKeys.length)
		{
			DebugLog("MainActivity.getReferralParamKey", "======ERROR: index out of bounds");
		}
		else
		{
			sKey = mKeys[index];
		}

		return sKey;
	}

	public String getReferralParamValue(String sKey)
	{
		// Returns null for a key that was never stored.
		return mReferralParams.get(sKey);
	}

	// returns a fixed value, a simple way to verify the call works

	public int returnAnInt()
	{
		return 42;
	}

	// ---- LOCALYTICS ---- //

	public void startSession(String apiKey)
	{
		DebugLog("MainActivity.startSession", "====== apiKey received");

		mLocalyticsSession = new LocalyticsSession(this.getApplicationContext(), apiKey);
		if (mLocalyticsSession != null)
		{
			DebugLog("MainActivity.startSession", "====== created mLocalyticsSession. calling open & upload");

			mLocalyticsSession.open();
			mLocalyticsSession.upload();
		}
		else
		{
			DebugLog("MainActivity.startSession", "======ERROR: no mLocalyticsSession");
		}
	}

	// variant which supports 'opening' with custom dimensions
	// the first element is the api key, the rest are custom dimensions
	// if there are no custom dimensions, then this is the same as a call to open() without params
	// otherwise we'll call open() with the custom dimensions

	public void startSessionWithCustomDimensions(String[] apiKeyAndCustDims)
	{
		// An empty array fails here with an index exception; a one-element array means no
		// dimensions.
		String apiKey = apiKeyAndCustDims[0];
		DebugLog("MainActivity.startSessionWithCustomDimensions", "====== apiKey received");

		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and remove(0)
		// on it would throw; e.g. {key, a, b} leaves [a, b].
		List<String> custDims = new ArrayList<String>(Arrays.asList(apiKeyAndCustDims));
		custDims.remove(0);

		int i = 0;
		for (String s : custDims)
		{
			DebugLog("MainActivity.startSessionWithCustomDimensions", "====== custDims[" + i + "] = " + s);
			i++;
		}

		mLocalyticsSession = new LocalyticsSession(this.getApplicationContext(), apiKey);
		if (mLocalyticsSession != null)
		{
			// With no dimensions left, falls back to the no-argument open.
			if (custDims.size() != 0)
			{
				mLocalyticsSession.open(custDims);
				DebugLog("MainActivity.startSessionWithCustomDimensions", "====== calling open with custDims");
			}
			else
			{
				mLocalyticsSession.open();
				DebugLog("MainActivity.startSessionWithCustomDimensions", "======ERROR: calling open WITHOUT custDims");
			}

			mLocalyticsSession.upload();
		}
		else
		{
			DebugLog("MainActivity.startSessionWithCustomDimensions", "======ERROR: no mLocalyticsSession");
		}
	}

	public void endSession()
	{
		if (mLocalyticsSession == null)
		{
			DebugLog("MainActivity.endSession", "======ERROR: no mLocalyticsSession");
		}
		else
		{
			DebugLog("MainActivity.endSession", "====== ending session");

			mLocalyticsSession.close();

			// Closed without an upload, then cleared so onResume, onPause and the tag calls skip
			// it until a new start call.
			mLocalyticsSession = null;
		}
	}

	public void setCustomerData(String key, String val)
	{
		if (mLocalyticsSession == null)
		{
			DebugLog("MainActivity.setCustomerData", "======ERROR: no mLocalyticsSession");
		}
		else
		{
			DebugLog("MainActivity.setCustomerData", "====== key=" + key + " val=" + val);
			mLocalyticsSession.setCustomerData(key, val);
		}
	}

	public void tagEvent(String event)
	{
		if (mLocalyticsSession == null)
		{
			DebugLog("MainActivity.tagEvent", "======ERROR: no mLocalyticsSession");
		}
		else
		{
			DebugLog("MainActivity.tagEvent", "====== event=" + event);
			mLocalyticsSession.tagEvent(event);
		}
	}

	public void tagScreen(String screen)
	{
		if (mLocalyticsSession == null)
		{
			DebugLog("MainActivity.tagScreen", "======ERROR: no mLocalyticsSession");
		}
		else
		{
			DebugLog("MainActivity.tagScreen", "====== screen=" + screen);
			mLocalyticsSession.tagScreen(screen);
		}
	}

	public void tagEventWithAttributes(String event, String attributesJson)
	{
		// Passes a value increase of 0, sharing the null-session check and JSON parsing of the
		// method below.
		tagEventWithAttributesAndValueIncrease(event, attributesJson, 0);
	}

	public void tagEventWithValueIncrease(String event, long custValueIncrease)
	{
		// Passes null attributes, so the JSON branch below is skipped.
		tagEventWithAttributesAndValueIncrease(event, null, custValueIncrease);
	}

	public void tagEventWithAttributesAndValueIncrease(String event, String attributesJson, long custValueIncrease)
	{
		if (mLocalyticsSession == null)
		{
			DebugLog("MainActivity.tagEventWithAttributesAndValueIncrease", "======ERROR: no mLocalyticsSession");
		}
		else
		{
			DebugLog("MainActivity.tagEventWithAttributesAndValueIncrease", "====== event=" + event);
			DebugLog("MainActivity.tagEventWithAttributesAndValueIncrease", "====== CVI=" + custValueIncrease);

			Map<String, String> attributes = null;

			if (attributesJson != null)
			{
				DebugLog("MainActivity.tagEventWithAttributesAndValueIncrease", "====== attrib json=" + attributesJson);

				Gson gson = new Gson();
				// Parses a JSON object of string pairs, e.g. {"level":"3"} gives a one-entry map;
				// malformed JSON throws from Gson and is not caught here.
				attributes = gson.fromJson(attributesJson, new TypeToken<Map<String, String>>() {}.getType());

				// Gson can return null, e.g. for the JSON literal null, hence the guarded size.
				DebugLog("MainActivity.tagEventWithAttributesAndValueIncrease", "====== attrib map size=" + (attributes == null ? 0 : attributes.size()));
			}
			else
			{
				DebugLog("MainActivity.tagEventWithAttributesAndValueIncrease", "====== attribs are null");
			}

			// attributes stays null when no JSON was passed.
			mLocalyticsSession.tagEvent(event, attributes, null, custValueIncrease);
		}
	}
}
