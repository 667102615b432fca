/*
 * Attaches click handlers to three side-menu entries: favorites opens FavoritesActivity, and the
 * other two open dialogs of the SettingsUtils singleton.
 */
package com.melmevel.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.melmevel.R;
import com.melmevel.activity.FavoritesActivity;

/**
 * Wires the entries of the side menu.
 */
public class MainMenuUtils {

	public MainMenuUtils() {
	}

	/**
	 * The entries are looked up inside menuLayout, so it must already hold all three ids; the
	 * captured activity starts the new screen and hosts the dialogs.
	 */
	public void setupMenuActions(final Activity activity, LinearLayout menuLayout) {
		menuLayout.findViewById(R.id.menu_favorites_text).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, FavoritesActivity.class));
			}
		});
		menuLayout.findViewById(R.id.menu_content_language).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SettingsUtils.getInstance().displayLanguageSelectingDialog(activity);
			}
		});
		menuLayout.findViewById(R.id.menu_notification_time).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SettingsUtils.getInstance().displayNotificationTimeSelectingDialog(activity);
			}
		});
	}
}
