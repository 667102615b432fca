/*
 * Computes pixel sizes for layout: screen size for the current orientation, status bar height,
 * dip-to-pixel conversions, and the width and height left for feed content. Screen sizes are
 * cached per orientation in static fields, and the status bar height is cached the same way.
 * getFeedsPageHeight subtracts the status bar, the action bar and either a view-pager strip or an
 * ad banner from the screen height.
 */
package com.melmevel.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;

/**
 * Various util methods for UI sizing
 * 
 */
public class SizeUtils {
	
	/**
	 * 0 means not yet known, so the lookup repeats while it stays 0.
	 */
	private static int statusBarHeight = 0;
	/**
	 * Filled on the first call in each orientation and reused for the rest of the process.
	 */
	private static int[] screenSizePortrait;
	private static int[] screenSizeLandscape;

	public static int[] getScreenSize(Context context) {
		Display display;
		try {
			// A non-Activity context fails the cast and yields {0, 0}, which is returned without
			// being cached.
			display = ((Activity) context).getWindowManager().getDefaultDisplay();
		} catch (Exception e) {
			return new int[]{0, 0};
		}
		
		int[] screenSize; 
		int rotation = display.getRotation();
		// Rotations 0 and 180 share the portrait cache, and 90 and 270 share the landscape cache.
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
			if(screenSizePortrait == null){
				screenSizePortrait = getScreenSizeFromDisplay(display);
			}
			screenSize = screenSizePortrait;
		} else {
			if(screenSizeLandscape == null){
				screenSizeLandscape = getScreenSizeFromDisplay(display);
			}
			screenSize = screenSizeLandscape;
		}
		return screenSize;
	}

	@SuppressLint("NewApi")
	private static int[] getScreenSizeFromDisplay(Display display){
		int coordx = 0;
		int coordy = 0;
		// Display.getSize exists from API 13; older devices use getWidth and getHeight.
		if (Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			display.getSize(size);
			coordx = size.x;
			coordy = size.y;
		} else {
			coordx = display.getWidth();
			coordy = display.getHeight();
		}
		int[] screenSize = new int[] {coordx, coordy};
		return screenSize;
	}

	public static int getStatusBarHeight(Context context) {
		if(statusBarHeight == 0){
			// getIdentifier returns 0 when the system dimension is absent, leaving the height at
			// 0.
			int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight =  context.getResources().getDimensionPixelSize(resourceId);
			}
		}
		
		Log.d("sizeutils","statusbarheight = "+statusBarHeight);
		return statusBarHeight;
	}

	public static int getActionBarDefaultHeight(Context context) {
		return convertDipToPixels(context, 48.0f);
	}

	public static int getViewPagerHeight(Context context) {
		return convertDipToPixels(context, 48.0f);
	}

	public static int convertDipToPixels(Context context, float dips) {
		final float SCALE = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 50 dp at density 1.33 gives
		// 66.5 + 0.5 = 67.
		return (int) (dips * SCALE + 0.5f);
	}

	public static int getFeedItemWidth(Context context) {
		int feedItemPadding = 0;
		// The ItemContainer style's padding is taken from both sides: a 1080 px screen with 24 px
		// padding gives 1032.
		TypedArray a = context.getTheme().obtainStyledAttributes(R.style.ItemContainer, new int[] { android.R.attr.padding });
		feedItemPadding = a.getDimensionPixelOffset(0, 0);
		a.recycle();
		int feedItemWidth = SizeUtils.getScreenSize(context)[0] - feedItemPadding * 2;
		return feedItemWidth;
	}

	public static int getAdsBannerHeight(Context context) {
		return convertDipToPixels(context, 50);
	}

	public static int getFeedsPageHeight(Context context) {

		// For example, a 1920 px tall screen with a 63 px status bar at density 2.625 gives 1920 -
		// 63 - 126 - 131 = 1600 on the ad-banner branch.
		if (context instanceof CategoryActivity && FeatureUtils.isNewsApp(context)) {
			return getScreenSize(context)[1] - getStatusBarHeight(context) - getActionBarDefaultHeight(context)
					- getViewPagerHeight(context);
		} else {
			return getScreenSize(context)[1] - getStatusBarHeight(context) - getActionBarDefaultHeight(context)
					- getAdsBannerHeight(context);
		}
	}
}
