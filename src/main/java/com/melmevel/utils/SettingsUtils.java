/*
 * Keeps the user's content-language and notification-time choices in shared preferences and tells
 * observers when a language choice is confirmed. One instance is built when the class loads, from
 * the application context. It caches each setting in a field. Each dialog changes the cached value
 * as the user taps an item. Confirm writes it to preferences, and Cancel puts back the value
 * captured when the dialog opened. A confirmed language is also pushed to observers, and a
 * confirmed notification time is sent to the backend through SeldatroApi.
 */
package com.melmevel.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.melmevel.SeldatroApplication;
import com.melmevel.R;
import com.melmevel.api.SeldatroApi;

import java.util.Locale;
import java.util.Observable;

public class SettingsUtils extends Observable {

	/**
	 * Created eagerly on first class access, so the application context must already exist; with a
	 * null context the constructor leaves preferences null.
	 */
	private static SettingsUtils instance = new SettingsUtils(SeldatroApplication.getContext());

	private Context context;
	private SharedPreferences preferences;
	
	private String currentContentLanguage;
	private String currentNotificationTime;
	
	private static String PREF_LAUNCH_TIMES_KEY = "launch_times";
	
	/**
	 * -1 means the counter has not been read yet in this process; after the first read it holds
	 * the stored value.
	 */
	private int launcheTimes = -1;

	public static SettingsUtils getInstance() {
		return instance;
	}

	private SettingsUtils(Context context) {
		this.context = context;
		if (context != null && context.getString(R.string.preference_file_name) != null) {
			preferences = context.getSharedPreferences(context.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
		}
	}
	
	/**
	 * Returns the count stored before this launch and bumps the stored value once per process:
	 * stored 0 returns 0 and writes 1, stored 2 returns 2 and writes nothing. Later calls return
	 * the cached value without writing again.
	 */
	public int getPrevLaunchTimes() {
		if (launcheTimes != -1){
			return launcheTimes;
		}else{
			launcheTimes = preferences.getInt(PREF_LAUNCH_TIMES_KEY, 0);
			if (launcheTimes < 2){ // The stored counter only counts up to two launches.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(PREF_LAUNCH_TIMES_KEY, launcheTimes + 1);
				editor.commit();
			}
			return launcheTimes;
		} 
	}

	public void displayLanguageSelectingDialog(Context activity) {

		// Captured so Cancel can restore the language that was active when the dialog opened.
		final String lan = getCurrentContentLanguage();

		final String[] values = context.getResources().getStringArray(R.array.content_language_entry_values);

		// Falls back to index 0 when the language is not among the entry values, so the first item
		// is preselected; entry values and entries must share the same order.
		int pos = 0;
		if (lan != null) {
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(lan)) {
					pos = i;
					break;
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.settings_content_language_list_title).setSingleChoiceItems(R.array.content_language_entries, pos,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						// Only changes the in-memory value; nothing is persisted until Confirm.
						updateCurrentContentLanguage(values[which]);
					}
				}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Persist first so observers reading preferences see the new language.
				setLanguagePref();
				notifyChangesToObservers();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				updateCurrentContentLanguage(lan);
			}
		}).create().show();

	}
	/**
	 * Matches the device locale's language against the entry values, falling back to index 0 (e.g.
	 * an unlisted locale selects the first value), stores and persists that value, and returns the
	 * display label at the same index.
	 */
	private String setDefaultContentLanguage() {
		String lan = Locale.getDefault().getLanguage();

		String[] values = context.getResources().getStringArray(R.array.content_language_entry_values);

		int pos = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(lan)) {
				pos = i;
				break;
			}
		}
		currentContentLanguage = values[pos];
		setLanguagePref();

		String[] entries = context.getResources().getStringArray(R.array.content_language_entries);
		return entries[pos];
	}

	/**
	 * Resolves lazily: cached field, then the stored preference, then the device locale language,
	 * which is cached here but neither persisted nor checked against the entry list.
	 */
	public String getCurrentContentLanguage() {
		if (currentContentLanguage == null) {
			currentContentLanguage = preferences.getString(context.getString(R.string.settings_content_language_key), null);
			if (currentContentLanguage == null) {
				currentContentLanguage = Locale.getDefault().getLanguage();
			}
		}
		return currentContentLanguage;
	}
	
	public void refreshCurrentContentLanguage() {
		// Can set the field to null, in which case the next getCurrentContentLanguage call
		// resolves it again.
		currentContentLanguage = preferences.getString(context.getString(R.string.settings_content_language_key), null);
	}

	public void updateCurrentContentLanguage(String currentLanguage) {
		this.currentContentLanguage = currentLanguage;
	}

	/**
	 * Writes whatever the field holds, including null.
	 */
	public void setLanguagePref() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(context.getString(R.string.settings_content_language_key), currentContentLanguage);
		editor.commit();
	}

	private String getCurrentNotificationTime() {
		if (currentNotificationTime == null) {
			currentNotificationTime = preferences.getString(context.getString(R.string.settings_notification_time_key), null);
		}
		return currentNotificationTime;
	}

	public void displayNotificationTimeSelectingDialog(Context activity) {

		final String time = getCurrentNotificationTime();

		final String[] values = context.getResources().getStringArray(R.array.notification_time_entry_values);

		// -1 makes the dialog open with no item checked when no time is stored or it is not in the
		// list.
		int pos = -1;
		if (time != null) {
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(time)) {
					pos = i;
					break;
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(R.string.settings_notification_time_list_title)
				.setSingleChoiceItems(R.array.notification_time_entries, pos, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						currentNotificationTime = values[which];
					}
				}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Still null only if nothing was stored and the user picked no item, so
						// nothing is saved or sent.
						if(currentNotificationTime != null){
						     setNotificationTimePref();
						     
						     // tell the backend api
						     SeldatroApi seldatroApi = new SeldatroApi();
						     // Entry values must be integer strings, or parseInt throws
						     // NumberFormatException.
						     seldatroApi.updateNotificationTimeInThread(Integer.parseInt(currentNotificationTime));
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						currentNotificationTime = time;
					}
				}).create().show();

	}

	private void setNotificationTimePref() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(context.getString(R.string.settings_notification_time_key), currentNotificationTime);
		editor.commit();
	}

	/**
	 * setChanged is required because Observable.notifyObservers does nothing unless the changed
	 * flag is set; the flag is cleared again after notifying.
	 */
	public void notifyChangesToObservers() {
		instance.setChanged();
		instance.notifyObservers();
	}
}
