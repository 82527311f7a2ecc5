/*
 * Handles the Play Store install-referrer broadcast. The referrer is URL-decoded and split into
 * key=value pairs, and the five utm parameters among them are saved to private SharedPreferences.
 * The raw referrer is then written to the Localytics provider for the app key from
 * DatapointHelper. retrieveReferralParams reads the same file back with the same key list, and
 * MainActivity uses it on a later launch.
 */
package com.zenrorex.analytics;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.localytics.android.DatapointHelper;
import com.localytics.android.LocalyticsProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

// ================================================================================================

public class ReferralReceiver extends BroadcastReceiver
{
	/**
	 * Used by both store and retrieve, together with EXPECTED_PARAMETERS, so values round-trip
	 * between the two.
	 */
	private static final String PREFS_FILE_NAME = "ReferralParamsFile";

	// INSTALLREFERRER NOTE
	//
	// to keep thing simple, i'm going to store the install referral parameters in a Map
	// it contains only five values, so the Map is overkill, especially if we pre-initialize
	// with all keys to "none" or whatever, but this gives us the maximum flexibility going
	// forward
	//
	// the list of parameters used are:
	//   utm_source
	//   utm_medium
	//   utm_term
	//   utm_content
	//   utm_campaign
	//
	// so when the referral comes back to us, we decode it and plug in any parameters we find
	// into the referral map
	//
	// INSTALLREFERRER NOTE

	private static final String[] EXPECTED_PARAMETERS = new String[] { "utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign" };

	// ------------------------------------------------------------------------

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("ReferralReceiver.onReceive", "===== called");

		if(intent != null)
		{
			try
			{
				Bundle extras = intent.getExtras();
				if (extras != null)
				{
					// touching the extras unparcels them, so a malformed bundle fails here
					extras.containsKey(null);
				}
			}
			catch (Exception ex)
			{
				// Any exception while reading the extras drops the broadcast before anything is
				// parsed or stored.
				return;
			}
		}

		Map<String, String> referralParams = new HashMap<String, String>();

		if (intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
		{
			String referrer = intent.getStringExtra("referrer");

			if (referrer != null)
			{
				// An empty referrer ends handling, so neither the preferences nor Localytics are
				// updated.
				if (referrer.length() == 0)
				{
					return;
				}

				String referrerString = "";

				try
				{
					// UTF-8 is always supported, so this catch only satisfies the checked
					// exception.
					referrerString = URLDecoder.decode(referrer, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					return;
				}

				// Decoding happens before splitting, so an encoded & or = inside a value also
				// splits. Example: utm_source=google&utm_medium=cpc&x gives two entries and skips
				// x; a=b=c keeps a→b; utm_term= has no value after split and is skipped.
				String[] pieces = referrerString.split("&");
				for (String piece : pieces)
				{
					String[] kvp = piece.split("=");
					if (kvp.length < 2)
					{
						continue;
					}
					referralParams.put(kvp[0], kvp[1]);
				}

				Log.d("ReferralReceiver.onReceive", "===== storing Northwind referral data");
				// Only keys listed in EXPECTED_PARAMETERS reach the preferences; this happens even
				// if the Localytics app key below is missing.
				storeReferralParams(context, referralParams);

				String appKey;

				Log.d("ReferralReceiver.onReceive", "===== Localytics referral 0");

				// this is from DatapointHelper class
				appKey = DatapointHelper.getLocalyticsAppKeyOrNull(context);

				Log.d("ReferralReceiver.onReceive", "===== Localytics referral 1");

				if (appKey == null || appKey.length() == 0)
				{
					Log.d("ReferralReceiver.onReceive", "===== ERROR: appKey is null");
					return;
				}

				Log.d("ReferralReceiver.onReceive", "===== Localytics referral 2");

				// Reads the raw, undecoded referrer again; this form, not the decoded one, is what
				// Localytics receives.
				final String referrerForLocalytics = intent.getStringExtra("referrer"); // could be null
				if (referrerForLocalytics == null || referrerForLocalytics.length() == 0)
				{
					Log.d("ReferralReceiver.onReceive", "===== ERROR: referrerForLocalytics is null");
					return;
				}

				Log.d("ReferralReceiver.onReceive", "===== storing Localytics referral data");

				final LocalyticsProvider provider = LocalyticsProvider.getInstance(context, appKey);
				// The update runs inside the provider's batch transaction and sets
				// play_attribution in the info table with no selection arguments.
				provider.runBatchTransaction(new Runnable()
				{
					/**
					 * @see java.lang.Runnable#run()
					 */
					public void run()
					{
						final ContentValues values = new ContentValues();
						values.put("play_attribution", referrerForLocalytics);
						provider.update("info", values, null, null);
					}
				});
			}
		}
	}

	// INSTALLREFERRER NOTE
	public static void storeReferralParams(Context context, Map<String, String> referralParams)
	{
		Log.d("ReferralReceiver.storeReferralParams", "<===== called " + context.getPackageName());

		SharedPreferences storage = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();

		// Missing keys are skipped, not removed, so values from an earlier referral stay in the
		// file.
		for (String expectation : EXPECTED_PARAMETERS)
		{
			String value = referralParams.get(expectation);
			if (value != null)
			{
				editor.putString(expectation, value);
			}
		}

		// commit writes synchronously on the calling thread, and its boolean result is ignored.
		editor.commit();
	}

	public static Map<String, String> retrieveReferralParams(Context context)
	{
		Log.d("ReferralReceiver.retrieveReferralParams", "<===== called" + context.getPackageName());

		// Never null; empty when nothing was stored, which MainActivity relies on when it takes
		// keySet.
		Map<String, String> referralParams = new HashMap<String, String>();
		
		SharedPreferences storage = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		for (String expectation : EXPECTED_PARAMETERS)
		{
			String value = storage.getString(expectation, null);
			if (value != null)
			{
				referralParams.put(expectation, value);
			}
		}

		return referralParams;
	}
}
