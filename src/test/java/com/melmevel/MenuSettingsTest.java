/*
 * Exercises the settings reached from the slide-in menu: the content-language and
 * notification-time choice dialogs, the favourites list with its count, and the launch counter.
 * The dialog tests check that Cancel leaves both the setting and prefs untouched, while OK stores
 * the choice, pushes it where needed and preselects it on the next opening.
 */
package com.melmevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.aphidmobile.flip.FlipViewController;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.FavoritesActivity;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.UserAccount;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuSettingsTest extends AppTestBase {

	private CategoryActivity main;

	private AlertDialog open(int entry) {
		// Opens the menu only when it is not visible (0 is View.VISIBLE), then clicks the entry
		// and returns the dialog it raised.
		if (main.findViewById(R.id.pager_main_menu).getVisibility() != 0)
			main.findViewById(R.id.actionbar_menu_button).performClick();
		main.findViewById(entry).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		settle();
	}

	@Test // Content language dialog from the menu
	public void contentLanguage() {
		main = startMain().get();
		// An unknown code xx leaves row 0 checked, and picking another row then cancelling keeps
		// xx and writes no pref.
		SettingsUtils.getInstance().updateCurrentContentLanguage("xx");
		AlertDialog d = open(R.id.menu_content_language);
		assertEquals(0, d.getListView().getCheckedItemPosition());
		shadowOf(d).clickOnItem(2);
		press(d, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("xx", SettingsUtils.getInstance().getCurrentContentLanguage());
		assertNull(prefs().getString("content_language", null));
		d = open(R.id.menu_content_language);
		shadowOf(d).clickOnItem(1);
		// Row 1 is ko: OK stores it, the feed reloads in Korean, and the dialog reopens with that
		// row checked.
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("ko", prefs().getString("content_language", null));
		waitFor(() -> ServiceManager.getInstance().getFeedItems().get(0).getTitle().equals("콘서트 일정 발표"));
		assertEquals(1, open(R.id.menu_content_language).getListView().getCheckedItemPosition());
	}

	@Test // Notification time dialog from the menu
	public void notificationTime() {
		UserAccount.getInstance().updateUserEmail("fan@example.com");
		main = startMain().get();
		AlertDialog d = open(R.id.menu_notification_time);
		// Nothing is checked before a time is chosen, and OK without a pick stores nothing locally
		// or on the backend.
		assertEquals(-1, d.getListView().getCheckedItemPosition());
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertNull(prefs().getString("notification_time", null));
		assertNull(backend.notificationTime("fan@example.com"));
		d = open(R.id.menu_notification_time);
		shadowOf(d).clickOnItem(2);
		// Row 2 stores 18 and is awaited on the backend for the account; a later pick cancelled
		// keeps row 2 checked.
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("18", prefs().getString("notification_time", null));
		waitFor(() -> Integer.valueOf(18).equals(backend.notificationTime("fan@example.com")));
		d = open(R.id.menu_notification_time);
		assertEquals(2, d.getListView().getCheckedItemPosition());
		shadowOf(d).clickOnItem(0);
		press(d, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, open(R.id.menu_notification_time).getListView().getCheckedItemPosition());
	}

	@Test // Favourites list from the menu
	public void favouritesList() {
		main = startMain().get();
		FlipViewController flip = (FlipViewController) main.findViewById(R.id.flip_view);
		// Favourites the first card, jumps to the third and favourites it too, so the menu reads
		// Favorites (2).
		main.findViewById(R.id.feed_item_favorite_layout).performClick();
		flip.setSelection(2);
		main.findViewById(R.id.feed_item_favorite_layout).performClick();
		TextView entry = (TextView) main.findViewById(R.id.menu_favorites_text);
		main.findViewById(R.id.actionbar_menu_button).performClick();
		assertEquals("Favorites (2)", entry.getText().toString());
		entry.performClick();
		FavoritesActivity fav = Robolectric.buildActivity(FavoritesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) fav.findViewById(R.id.favorites_list);
		settle();
		assertEquals(2, list.getCount());
		assertEquals("Seoul band tops the chart", ((TextView) list.getChildAt(0).findViewById(R.id.feed_item_title)).getText().toString());
		// Unfavouriting from the list removes its row and clears item 1 while item 4 stays
		// favourited; the label shows 1 after the menu is closed and reopened.
		list.getChildAt(0).findViewById(R.id.feed_item_favorite_layout).performClick();
		assertEquals(1, list.getCount());
		DatabaseHandler db = SeldatroApplication.getApplication(app).getDatabaseHandler();
		assertEquals("0 1", db.getFavorited("1") + " " + db.getFavorited("4"));
		main.findViewById(R.id.actionbar_menu_button).performClick();
		main.findViewById(R.id.actionbar_menu_button).performClick();
		assertEquals("Favorites (1)", entry.getText().toString());
	}

	@Test // Launch counter
	public void launchCounter() throws Exception {
		assertEquals(0, SettingsUtils.getInstance().getPrevLaunchTimes());
		assertEquals(0, SettingsUtils.getInstance().getPrevLaunchTimes());
		// Repeated calls on one instance return the same count, while three fresh instances report
		// 1, 2 and 2.
		for (int expected : new int[] { 1, 2, 2 })
			assertEquals(expected, ((SettingsUtils) newInstance(SettingsUtils.class)).getPrevLaunchTimes());
	}
}
