/*
 * Manages the signed-in user. It restores a saved profile from shared preferences and lets the
 * user pick a Google account. With that account it requests an OAuth token through AccountManager,
 * then fetches the Google profile on a worker thread. That profile is registered with the backend,
 * and the returned id, name, avatar and email are saved. Control goes from popUpSignInDialog to
 * requestAuthToken, then to OnTokenAcquired, then to getGoogleUserInfo, and finally to a Handler
 * message that shows a success or failure toast. A failed token request is retried every five
 * seconds, up to ten times, through the stored activity context.
 */
package com.melmevel.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melmevel.SeldatroApplication;
import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.api.SeldatroApi;
import com.melmevel.api.SeldatroHttp;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.widget.SignInDialog;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

// save user information locally after login with google account and update to the backend server
public class UserAccount {

	/**
	 * Created on the first getInstance call.
	 */
	private static UserAccount instance = null;

	private final static int MAX_RETRY_TIMES = 10;

	private final static int MSG_GET_GOOGLE_USER_INFO = 0;

	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	private static final String USER_INFO_URL = "https://www.googleapis.com/oauth2/v1/userinfo?access_token=";

	private AccountManager accountManager;
	private SharedPreferences userPrefs;
	private Account account;
	/**
	 * Set by OnTokenAcquired and read by the worker task in getGoogleUserInfo.
	 */
	private String authToken;
	private String userId;
	private String userName;
	private String userAvatar;
	private String userEmail;
	/**
	 * Also used by the delayed retry to call requestAuthToken again.
	 */
	private Context activityContext; // for passing onto the callback

	public final static String PREF_KEY_CHAT_USER_ID = "chat_user_id";
	public final static String PREF_KEY_CHAT_USER_NAME = "chat_user_name";
	public final static String PREF_KEY_CHAT_USER_AVATAR = "chat_user_avatar";
	public final static String PREF_KEY_USER_EMAIL = "user_email";

	// Keep track of how many times we failed to retrieve the google user info
	private int retryGettingGoogleInfoTimes = 0;

	/**
	 * Bound to the looper of the thread that creates this instance, so the worker task's result
	 * message and toast run on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_GOOGLE_USER_INFO:
				String uid = (String)msg.obj;
				// A null or empty id means failure; the worker's exception path sends null.
				if (uid != null && uid.length() > 0) {
					ToastUtils.toast(SeldatroApplication.getContext(), R.string.create_user_account_success);
				} else {
					ToastUtils.toast(SeldatroApplication.getContext(), R.string.create_user_account_fail);
				}
				break;
			}
		}
	};

	public static UserAccount getInstance() {
		if (instance == null) {
			instance = new UserAccount();
		}
		return instance;
	}

	/**
	 * The Google account is restored only if the saved email matches a device account's name;
	 * otherwise account stays null and requestAuthToken does nothing.
	 */
	private UserAccount() {
		Context context = SeldatroApplication.getContext();
		accountManager = AccountManager.get(context);
		userPrefs = context.getSharedPreferences(context.getString(R.string.preference_file_name), Activity.MODE_PRIVATE);

		userId = userPrefs.getString(PREF_KEY_CHAT_USER_ID, null);
		userName = userPrefs.getString(PREF_KEY_CHAT_USER_NAME, null);
		userAvatar = userPrefs.getString(PREF_KEY_CHAT_USER_AVATAR, null);
		userEmail = userPrefs.getString(PREF_KEY_USER_EMAIL, null);

		if (userEmail != null) {
			Account[] list = accountManager.getAccountsByType("com.google");
			if (list != null && list.length > 0) {
				for (int i = 0; i < list.length; i++) {
					if (list[i].name.equals(userEmail)) {
						account = list[i];
						break;
					}
				}
			}
		}
	}

	/**
	 * With no accounts it returns silently, with one it picks it without asking, and with several
	 * it shows a dialog that cannot be cancelled, with the first account preselected.
	 */
	public void getUserGoogleAccount(Context context) {
		final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");

		final CharSequence[] emailAddresses = new CharSequence[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			emailAddresses[i] = accounts[i].name;
		}

		if (emailAddresses.length == 0) {
			return;
		}
		if (emailAddresses.length == 1) {
			setGoogleAccount(accounts[0]);
			gotUserEmailCallback((String)emailAddresses[0]);
		} else if (emailAddresses.length > 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(context.getString(R.string.email_select));
			builder.setCancelable(false);
			builder.setSingleChoiceItems(emailAddresses, 0, null).setPositiveButton(context.getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// The item listener is null, so the choice is read from the list's
							// checked position, which is -1 if none is checked.
							int which = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
							if (which >= 0) {
								setGoogleAccount(accounts[which]);
								gotUserEmailCallback((String)emailAddresses[which]);
							}
						}
					});
			builder.show();
		}
	}

	/**
	 * The signup date is written only the first time, in yyyy-MM-dd form with the US locale,
	 * before the activity runs its email-related tasks.
	 */
	private void gotUserEmailCallback(String email) {
		updateUserEmail(email);
		if (getUserSignupDate() == null)
			userPrefs.edit().putString("userSignupDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())).commit();
		CategoryActivity.getInstance().runUserEmailRelatedTasks();
	}

	public boolean checkUserAccountValid(Context context) {
		boolean isLogin = true;
		// Returns false after showing the sign-in prompt.
		if (getInstance().getUserId() == null) { // If uid is null, the user is not login yet.
			popUpSignInDialog(context);
			isLogin = false;
		}
		return isLogin;
	}

	public void popUpSignInDialog(final Context context) {
		// Non-news builds show a plain dialog whose Sign in button starts the token request; news
		// builds show SignInDialog instead.
		if (!FeatureUtils.isNewsApp(context)) {
			new AlertDialog.Builder(context).setMessage(context.getString(R.string.sign_in_with_google))
					.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							requestAuthToken(context);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
						}
					}).show();
		} else {
			new SignInDialog(context).show();
		}
	}
	
	public void setGoogleAccount(Account acnt) {
		this.account = acnt;
	}

	public Account getGoogleAccount() {
		return this.account;
	}

	/**
	 * All four values go in one commit, and the fields are updated whatever commit returns, unlike
	 * the update methods below.
	 */
	public void saveUserInfo(String id, String name, String avatar, String email) {
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putString(PREF_KEY_CHAT_USER_ID, id);
		editor.putString(PREF_KEY_CHAT_USER_NAME, name);
		editor.putString(PREF_KEY_CHAT_USER_AVATAR, avatar);
		editor.putString(PREF_KEY_USER_EMAIL, email);
		editor.commit();
		userId = id;
		userName = name;
		userAvatar = avatar;
		userEmail = email;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserAvatar() {
		return userAvatar;
	}
	
	public String getUserEmail() {
		return userEmail;
	}

	/**
	 * Static and reads preferences directly, so it works without an instance.
	 */
	public static String getUserSignupDate() {
		Context context = SeldatroApplication.getContext();
		SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_file_name), Activity.MODE_PRIVATE);
		String userSignupDate = pref.getString("userSignupDate", null);
		return userSignupDate;
	}

	/**
	 * The cached field changes only if commit reports success, and that result is returned.
	 */
	public boolean updateUserName(String name) {
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putString(UserAccount.PREF_KEY_CHAT_USER_NAME, name);
		boolean save = editor.commit();
		if (save) {
			userName = name;
		}
		return save;
	}

	public boolean updateUserAvatar(String url) {
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putString(UserAccount.PREF_KEY_CHAT_USER_AVATAR, url);
		boolean save = editor.commit();
		if (save) {
			userAvatar = url;
		}
		return save;
	}
	
	public boolean updateUserEmail(String email) {
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putString(UserAccount.PREF_KEY_USER_EMAIL, email);
		boolean save = editor.commit();
		if (save) {
			userEmail = email;
		}
		return save;
	}

	// Requests an OAuth token for the selected Google account
	public void requestAuthToken(Context context) {
		// Does nothing until an account is chosen or restored. The context must be an Activity for
		// the cast, and the callback runs on a Handler for the calling thread.
		if (account != null) {
			Bundle options = new Bundle();
			activityContext = context;
			accountManager.getAuthToken(account, SCOPE, options, (Activity)context, new OnTokenAcquired(), new Handler());
		}
	}

	// Retries requesting the auth token up to MAX_RETRY_TIMES times
	private void handleSettingUpAccountFailure() {
		// The counter is not reset in this class, so the ten retries cover the whole life of the
		// instance; after that only a failure toast is shown.
		if (retryGettingGoogleInfoTimes < MAX_RETRY_TIMES) {
			retryGettingGoogleInfoTimes++;
			// Retry after 5 second
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (activityContext != null) {
						requestAuthToken(activityContext);
						Log.d("UserAccount", "retry getting google account for the " + retryGettingGoogleInfoTimes);
					}
				}
			}, 5000);
		} else {
			Context context = SeldatroApplication.getContext();

			ToastUtils.toast(context, R.string.create_user_account_fail);
		}
	}

	private class OnTokenAcquired implements AccountManagerCallback<Bundle> {

		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				// getResult throws when the request fails or is cancelled, which leads to the
				// retry path.
				Bundle bundle = result.getResult();
				authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
				Log.d("UserAccount", "authToken acquired");
				getGoogleUserInfo();

			} catch (Exception e) {
				e.printStackTrace();
				Log.d("UserAccount", "failed to get authToken: " + e.getMessage());
				handleSettingUpAccountFailure();
			}
		}
	}

	private void getGoogleUserInfo() {
		
		Runnable r = new Runnable() {
			private SeldatroApi seldatroApi = null;
			@Override
			public void run() {
				try {
					// The token is passed as a query parameter of the userinfo endpoint.
					URL url = new URL(USER_INFO_URL + authToken);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					InputStream in = new BufferedInputStream(conn.getInputStream());
					String returnedJsonString = SeldatroHttp.readStream(in);

					Log.d("user_account", returnedJsonString);

					JSONObject obj = new JSONObject(returnedJsonString);
					// getString throws if name or picture is missing, and the catch block then
					// reports failure.
					String uName = obj.getString("name");
					String uAvatar = obj.getString("picture");
					// The email comes from the chosen account, not from the profile response.
					String uEmail = account.name;

					if (seldatroApi  == null){
						seldatroApi = new SeldatroApi();
					}
					// Both values are URL-encoded, so characters such as & in the avatar URL stay
					// inside its parameter.
					String params = "name=" + URLEncoder.encode(uName, "UTF-8") + "&image_url=" + URLEncoder.encode(uAvatar, "UTF-8");
					JSONObject seldatroUserResponse = seldatroApi.postUser(params);
					// The backend response must contain user.id, or a JSONException ends in the
					// failure message.
					String uId = seldatroUserResponse.getJSONObject("user").getString("id");

					if (uId != null && uId.length() > 0) {
						saveUserInfo(uId, uName, uAvatar, uEmail);
					}
					// Sent even for an empty id so the handler can show the failure toast.
					Message msg = mHandler.obtainMessage(MSG_GET_GOOGLE_USER_INFO, uId);
					mHandler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					Message msg = mHandler.obtainMessage(MSG_GET_GOOGLE_USER_INFO, null);
					mHandler.sendMessage(msg);
				}
			}
		};
		// Runs the network work on the pool instead of the calling thread.
		ThreadPoolManager.startApiRequestTask(r);

	}
}
