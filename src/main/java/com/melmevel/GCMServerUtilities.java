/*
 * Sends a push registration id to the backend through SeldatroApi and returns whether that worked,
 * logging either outcome instead of throwing.
 */
package com.melmevel;

import android.content.Context;
import android.util.Log;

import com.melmevel.api.SeldatroApi;

/**
 * Hands the device's push registration id to the app's backend.
 */
public final class GCMServerUtilities {

	private static final String TAG = "GCMServerUtilities";

	/**
	 * Any exception from the request, such as a non-2xx answer or an unparseable reply, gives
	 * false.
	 */
	public static boolean register(Context context, String regId) {
		try {
			new SeldatroApi().registerDevice(regId);
			Log.d(TAG, "device registered on server: " + regId);
			return true;
		} catch (Exception e) {
			Log.d(TAG, "device not registered on server: " + e);
			return false;
		}
	}
}
