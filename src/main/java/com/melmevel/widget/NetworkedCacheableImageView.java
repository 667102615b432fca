/*
 * A cached URL is set at once. Otherwise the picture is downloaded and decoded on
 * ThreadPoolManager's API pool, stored in a cache shared by every instance, and posted back to the
 * view's thread.
 */
package com.melmevel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.melmevel.threading.ThreadPoolManager;

import java.io.InputStream;
import java.net.URL;

/**
 * An ImageView that loads its picture from a URL off the UI thread and keeps it in a memory cache.
 */
public class NetworkedCacheableImageView extends ImageView {

	/**
	 * LruCache counts entries here, not bytes, so it keeps the 40 most recently used bitmaps.
	 */
	private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);

	private String url;

	public NetworkedCacheableImageView(Context context) {
		super(context);
	}

	public NetworkedCacheableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadImage(final String imageUrl) {
		// Recorded first, so a download for an earlier URL that finishes late can be recognized
		// and dropped.
		url = imageUrl;
		Bitmap cached = cache.get(imageUrl);
		if (cached != null) {
			setImageBitmap(cached);
			return;
		}
		ThreadPoolManager.startApiRequestTask(new Runnable() {
			public void run() {
				try {
					InputStream in = new URL(imageUrl).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// An undecodable stream caches nothing and leaves the current image.
					if (bitmap == null)
						return;
					cache.put(imageUrl, bitmap);
					post(new Runnable() {
						public void run() {
							// If loadImage was called again meanwhile, as when a list row is
							// reused, the older bitmap stays cached but is not shown.
							if (imageUrl.equals(url))
								setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					Log.d("NetworkedImageView", "image not loaded: " + imageUrl + " " + e);
				}
			}
		});
	}
}
