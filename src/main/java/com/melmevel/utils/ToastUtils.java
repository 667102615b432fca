/*
 * Shows a short toast of a string resource resolved through the given context.
 */
package com.melmevel.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	public static void toast(Context context, int resId) {
		Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
	}
}
