// Stand-in for Google's conversion tracking library, which no registry here serves: logs and counts pings.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class GoogleConversionPing {

	public static int remarketingPings;

	public static void recordRemarketingPing(Context context, String conversionId, String label, String screenName,
			Map<String, String> customParams) {
		remarketingPings++;
		Log.d("ConversionPing", "remarketing " + conversionId + " " + label + " " + screenName + " " + customParams);
	}
}
