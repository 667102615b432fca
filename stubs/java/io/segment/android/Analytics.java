// Stand-in for the Segment.io analytics library, which no registry here serves: logs each call and
// keeps the latest ones in `log` so tests can read them.
package io.segment.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import io.segment.android.models.EventProperties;
import io.segment.android.models.Traits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Analytics {

	private static final String TAG = "Analytics";

	/** The latest calls, e.g. "track Viewed feed" or "identify u1 {email=a@b.c, created=...}". */
	public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private static void add(String line) {
		Log.d(TAG, line);
		log.add(line);
		if (log.size() > 200)
			log.remove(0);
	}

	public static void onCreate(Context context) {
		add("onCreate " + context.getClass().getSimpleName());
	}

	public static void activityStart(Activity activity) {
		add("activityStart " + activity.getClass().getSimpleName());
	}

	public static void activityPause(Activity activity) {
		add("activityPause " + activity.getClass().getSimpleName());
	}

	public static void activityResume(Activity activity) {
		add("activityResume " + activity.getClass().getSimpleName());
	}

	public static void activityStop(Activity activity) {
		add("activityStop " + activity.getClass().getSimpleName());
	}

	public static void identify(String userId, Traits traits) {
		add("identify " + userId + " " + traits);
	}

	public static void track(String event) {
		add("track " + event);
	}

	public static void track(String event, EventProperties properties) {
		add("track " + event + " " + properties);
	}
}
