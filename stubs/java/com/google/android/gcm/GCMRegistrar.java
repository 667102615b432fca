// Stand-in for Google Cloud Messaging's client library, which no registry here serves: register()
// makes a new registration id and keeps it in the "gcm" preferences, so the next start finds it.
// checkDevice fails when the device lacks the push service's package, com.google.android.gsf.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String TAG = "GCMRegistrar";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}

	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("no push service on this device");
		}
	}

	public static void checkManifest(Context context) {
		// Checks nothing here, unlike GCM, whose checkManifest throws when the manifest lacks its
		// declarations.
		Log.d(TAG, "checkManifest");
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	public static void register(Context context, String... senderIds) {
		String id = "reg-" + UUID.randomUUID();
		prefs(context).edit().putString("regId", id).commit();
		Log.d(TAG, "registered " + id);
	}
}
