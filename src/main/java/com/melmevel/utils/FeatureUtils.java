/*
 * Each public check reads one boolean from the application's manifest meta-data through getFlag.
 */
package com.melmevel.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Build flags of the app, kept as meta-data of the manifest's application element.
 */
public class FeatureUtils {

	public static boolean isNewsApp(Context context) {
		return getFlag(context, "news_app");
	}

	public static boolean checkHappyCardOpen(Context context) {
		return getFlag(context, "happy_card");
	}

	/**
	 * A missing meta-data bundle, a missing key or a failed package lookup all read as false, so a
	 * flag is on only when set to true.
	 */
	private static boolean getFlag(Context context, String name) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return metaData != null && metaData.getBoolean(name, false);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
