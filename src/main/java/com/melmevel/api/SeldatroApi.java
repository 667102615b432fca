/*
 * Builds requests to the backend under the api_endpoint string and turns the answers into
 * JSONObjects; SeldatroHttp does the transport. Several calls run on the caller's thread and throw
 * on failure. postChat returns null instead, and the favourite, share and notification-time calls
 * post on the API thread pool and only log errors. User identity comes from the app's shared
 * preferences file.
 */
package com.melmevel.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melmevel.R;
import com.melmevel.SeldatroApplication;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.UserAccount;

import io.segment.android.Analytics;
import io.segment.android.models.EventProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Client of the app's backend; the address is the api_endpoint setting.
 */
public class SeldatroApi {

	private static final String TAG = "SeldatroApi";

	private Context context;
	private String endpoint;

	/**
	 * SeldatroApplication must already be created. The endpoint is used as a plain prefix, so it
	 * must end with a slash for paths such as feed to join it.
	 */
	public SeldatroApi() {
		context = SeldatroApplication.getContext();
		endpoint = context.getString(R.string.api_endpoint);
	}

	public static void track(String event) {
		Analytics.track(event);
	}

	public static void track(String event, EventProperties properties) {
		Analytics.track(event, properties);
	}

	public JSONObject getFeed(String filter, String lang) throws Exception {
		// Filter news and lang en request endpoint + feed?filter=news&lang=en; null values become
		// empty through encode.
		return new JSONObject(SeldatroHttp.get(endpoint + "feed?filter=" + encode(filter) + "&lang=" + encode(lang)));
	}

	/** Posts the form params with the stored email; answers {"user":{"id":...}}. */
	public JSONObject postUser(String params) throws Exception {
		// params is appended as it is, so it must already be form-encoded; the stored email is
		// added as one more field.
		return new JSONObject(SeldatroHttp.post(endpoint + "users", params + "&email=" + encode(pref(UserAccount.PREF_KEY_USER_EMAIL))));
	}

	/** Creates a chat topic; answers {"chat":{...}}, or null when the request fails. */
	public JSONObject postChat(List<NameValuePair> getParams, List<NameValuePair> postParams) {
		try {
			StringBuilder query = new StringBuilder();
			for (NameValuePair pair : getParams) {
				// The first pair opens the query with ? and later pairs use &: [a=1, b=2] gives
				// ?a=1&b=2.
				query.append(query.length() == 0 ? "?" : "&").append(pair.getName()).append('=').append(pair.getValue());
			}
			StringBuilder body = new StringBuilder();
			for (NameValuePair pair : postParams) {
				// Body pairs are joined with & with no leading separator, and values are encoded:
				// title "Hi there" gives title=Hi+there.
				body.append(body.length() == 0 ? "" : "&").append(pair.getName()).append('=').append(encode(pair.getValue()));
			}
			return new JSONObject(SeldatroHttp.post(endpoint + "chats" + query, body.toString()));
		} catch (Exception e) {
			Log.d(TAG, "postChat failed: " + e);
			return null;
		}
	}

	public JSONObject getReplies(String chatId) throws Exception {
		return new JSONObject(SeldatroHttp.get(endpoint + "chats/" + encode(chatId) + "/replies"));
	}

	public JSONObject postReply(String chatId, String text) throws Exception {
		// A preference key that is missing gives an empty value, so the request still goes out
		// with blank identity fields.
		String params = "text=" + encode(text) + "&user_id=" + encode(pref(UserAccount.PREF_KEY_CHAT_USER_ID))
				+ "&user_name=" + encode(pref(UserAccount.PREF_KEY_CHAT_USER_NAME))
				+ "&avatar_url=" + encode(pref(UserAccount.PREF_KEY_CHAT_USER_AVATAR));
		return new JSONObject(SeldatroHttp.post(endpoint + "chats/" + encode(chatId) + "/replies", params));
	}

	public JSONObject registerDevice(String regId) throws Exception {
		return new JSONObject(SeldatroHttp.post(endpoint + "devices",
				"reg_id=" + encode(regId) + "&email=" + encode(pref(UserAccount.PREF_KEY_USER_EMAIL))));
	}

	public void updateNotificationTimeInThread(final int time) {
		// time is an int, so it goes into the body unencoded.
		postInThread("users/notification_time", "time=" + time + "&email=" + encode(pref(UserAccount.PREF_KEY_USER_EMAIL))
				+ "&user_id=" + encode(pref(UserAccount.PREF_KEY_CHAT_USER_ID)));
	}

	public void popularityTrackFeedFavorite(String contentId) {
		postInThread("popularity/favorite", "content_id=" + encode(contentId));
	}

	public void popularityTrackFeedShare(String contentId) {
		postInThread("popularity/share", "content_id=" + encode(contentId));
	}

	/**
	 * Returns at once; the post runs on the thread pool, and a failure is only logged.
	 */
	private void postInThread(final String path, final String params) {
		ThreadPoolManager.startApiRequestTask(new Runnable() {
			public void run() {
				try {
					SeldatroHttp.post(endpoint + path, params);
				} catch (Exception e) {
					Log.d(TAG, path + " failed: " + e);
				}
			}
		});
	}

	/**
	 * Opens the preference file on every call; an absent key gives the empty string.
	 */
	private String pref(String key) {
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
		return prefs.getString(key, "");
	}

	private static String encode(String value) {
		try {
			// Null becomes the empty string; UTF-8 is a charset every Java platform must support.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
