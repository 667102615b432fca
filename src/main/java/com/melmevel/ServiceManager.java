/*
 * Runs feed loads on the API thread pool and reports to the registered receivers on the main
 * thread. loadFeed sends 16 at once. A worker then fetches and parses the feed, saves the items
 * through DatabaseHandler and stamps lastLoadTime in the preferences. The new list replaces
 * feedItems on the main thread before 6 is sent; any failure becomes a 7 through sendError.
 */
package com.melmevel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.melmevel.activity.CategoryActivity;
import com.melmevel.api.SeldatroApi;
import com.melmevel.threading.ThreadPoolManager;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the feed off the UI thread and tells the receivers on the main thread:
 * 16 load begun, 6 loaded, 7 error (Bundle: type, message, error).
 */
public class ServiceManager {

	private static final String TAG = "ServiceManager";

	public interface MessageReceiver {
		void handleMessage(Message msg);
	}

	private static ServiceManager instance;

	/**
	 * addReceiver skips duplicates, so a receiver registered twice still gets each message once.
	 */
	private ArrayList<MessageReceiver> receivers = new ArrayList<MessageReceiver>();
	private ArrayList<NewsItem> feedItems = new ArrayList<NewsItem>();

	/**
	 * Delivers every message to all receivers on the main looper; looping over a copy lets a
	 * receiver add or remove receivers during delivery.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			for (MessageReceiver receiver : new ArrayList<MessageReceiver>(receivers)) {
				receiver.handleMessage(msg);
			}
		}
	};

	public static synchronized ServiceManager getInstance() {
		if (instance == null) {
			instance = new ServiceManager();
		}
		return instance;
	}

	public void addReceiver(MessageReceiver receiver) {
		if (!receivers.contains(receiver))
			receivers.add(receiver);
	}

	public void removeReceiver(MessageReceiver receiver) {
		receivers.remove(receiver);
	}

	public ArrayList<NewsItem> getFeedItems() {
		return feedItems;
	}

	public void loadFeed(final String filter, final String lang) {
		mHandler.sendEmptyMessage(16);
		ThreadPoolManager.startApiRequestTask(new Runnable() {
			public void run() {
				try {
					JSONArray feed = new SeldatroApi().getFeed(filter, lang).getJSONArray("feed");
					final ArrayList<NewsItem> items = new ArrayList<NewsItem>();
					for (int i = 0; i < feed.length(); i++) {
						items.add(new NewsItem(feed.getJSONObject(i)));
					}
					Context context = SeldatroApplication.getContext();
					SeldatroApplication.getApplication(context).getDatabaseHandler().saveItems(items);
					context.getSharedPreferences(context.getString(R.string.preference_file_name), Context.MODE_PRIVATE).edit()
							.putLong("lastLoadTime", System.currentTimeMillis()).commit();
					mHandler.post(new Runnable() {
						public void run() {
							// Replaced inside a posted runnable, so the new list is on the main
							// thread and in place before 6 reaches any receiver.
							feedItems = items;
							mHandler.sendEmptyMessage(6);
						}
					});
				} catch (IOException e) {
					// IOException, which includes a non-2xx answer from SeldatroHttp, counts as an
					// internet error; JSON and database failures fall to the general case.
					sendError(CategoryActivity.ERROR_TYPE_INTERNET, "Could not reach the server.", e);
				} catch (Exception e) {
					sendError(CategoryActivity.ERROR_TYPE_GENERAL, "The feed could not be read.", e);
				}
			}
		});
	}

	private void sendError(int type, String message, Exception e) {
		Log.d(TAG, "feed load failed: " + e);
		Message msg = mHandler.obtainMessage(7);
		Bundle b = new Bundle();
		b.putInt("type", type);
		b.putString("message", message);
		b.putString("error", e.toString());
		msg.setData(b);
		mHandler.sendMessage(msg);
	}
}
