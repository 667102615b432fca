// Stand-in for the Facebook SDK's Settings (install attribution), which no served version has:
// logs the install ping and counts it.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {

	public static int installPings;

	/**
	 * This stub only counts and logs. The SDK call sends the install attribution request in the
	 * background.
	 */
	public static void publishInstallAsync(Context context, String appId) {
		installPings++;
		Log.d("FacebookSettings", "publishInstall " + appId);
	}
}
