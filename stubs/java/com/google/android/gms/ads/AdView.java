// Stand-in for Google Play services ads' AdView (AdMob), which no registry here serves: once an ad
// is requested it shows a plain placeholder banner (the ad_banner drawable if the app has one) with "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean loaded;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The request is ignored and the banner shows at once; AdMob fetches an ad over the network
	 * and shows it later.
	 */
	public void loadAd(AdRequest request) {
		loaded = true;
		int banner = getResources().getIdentifier("ad_banner", "drawable", getContext().getPackageName());
		if (banner != 0)
			setBackgroundResource(banner);
		else
			setBackgroundColor(0xFF607D8B);
		Log.d("AdView", "placeholder banner");
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!loaded)
			return;
		paint.setColor(Color.WHITE);
		paint.setTextSize(getHeight() / 2f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.65f, paint);
	}
}
