// Stand-in for Google Play services ads' InterstitialAd (AdMob), which no registry here serves:
// loadAd loads at once; show() uses up the loaded ad and counts it in shownCount.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

	private static final String TAG = "InterstitialAd";

	public static int shownCount;

	private String adUnitId;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String id) {
		adUnitId = id;
	}

	public void loadAd(AdRequest request) {
		// Loaded at once; in AdMob, isLoaded stays false until the network load finishes.
		loaded = true;
		Log.d(TAG, "loaded " + adUnitId);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded)
			return;
		loaded = false;
		shownCount++;
		Log.d(TAG, "shown " + adUnitId);
	}
}
