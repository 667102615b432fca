/*
 * Process-wide holder for the application context and a single lazily built DatabaseHandler, which
 * the API client, ServiceManager and the screens reach statically.
 */
package com.melmevel;

import android.app.Application;
import android.content.Context;

import com.melmevel.data.DatabaseHandler;

public class SeldatroApplication extends Application {

	/**
	 * Set in onCreate; getContext returns null and getShareEndpoint fails if they are called
	 * before that.
	 */
	private static Context context;

	private DatabaseHandler databaseHandler;

	@Override
	public void onCreate() {
		context = getApplicationContext();
		super.onCreate();
	}

	public static Context getContext() {
		return context;
	}

	public static SeldatroApplication getApplication(Context con) {
		return (SeldatroApplication) con.getApplicationContext();
	}

	/**
	 * Synchronized, so a worker thread and the main thread asking at the same moment still share
	 * one handler.
	 */
	public synchronized DatabaseHandler getDatabaseHandler() {
		if (databaseHandler == null) {
			databaseHandler = new DatabaseHandler(this);
		}
		return databaseHandler;
	}

	public static String getShareEndpoint() {
		return context.getString(R.string.share_endpoint);
	}
}
