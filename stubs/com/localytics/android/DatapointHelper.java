// Stand-in for the Localytics client library's DatapointHelper, which no registry here serves:
// only the member that ReferralReceiver calls.
package com.localytics.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class DatapointHelper
{
	// the application's LOCALYTICS_APP_KEY meta-data from the manifest, or null where there is none
	public static String getLocalyticsAppKeyOrNull(Context context)
	{
		try
		{
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return metaData == null ? null : metaData.getString("LOCALYTICS_APP_KEY");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
}
