/*
 * Covers the shell around the feed: start-up wiring and tracking pings, the slide-in menu opened
 * by button or swipe, back-key handling, code 7 error dialogs, the happy card, interstitial timing
 * and touch listener forwarding. Helpers dispatch real touch and key events to the activity, then
 * idle the main looper for a second so posted callbacks run before asserts read visibility or
 * finishing state.
 */
package com.melmevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.Settings;
import com.google.ads.conversiontracking.GoogleConversionPing;
import com.google.android.gms.ads.InterstitialAd;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.fragments.CategoryFlipFragment;

import io.segment.android.Analytics;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class MainScreenTest extends AppTestBase {

	private CategoryActivity a;

	private CategoryActivity go() {
		return a = startMain().get();
	}

	private View bar(int bar, int id) {
		return a.getSupportFragmentManager().findFragmentById(bar).getView().findViewById(id);
	}

	private boolean open() {
		return a.findViewById(R.id.pager_main_menu).getVisibility() == View.VISIBLE;
	}

	private void idle() {
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	/**
	 * A down at (200,400) and an up offset by dx,dy; swipe(150,0) is a 150 px rightward drag with
	 * no vertical move.
	 */
	private void swipe(float dx, float dy) {
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 400, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200 + dx, 400 + dy, 0));
		idle();
	}

	private void pressBack() {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/**
	 * Waits until a dialog exists and is showing, since the happy card is not up as soon as start
	 * returns.
	 */
	private Dialog happyCard() {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private ViewPager pager() {
		return (ViewPager) a.findViewById(R.id.mainPager);
	}

	// Start
	@Test
	public void start() {
		// These counters are static and accumulate across tests, so they are snapshotted and the
		// test checks that this start raised both.
		int pings = GoogleConversionPing.remarketingPings, installs = Settings.installPings;
		go();
		assertNotNull(bar(R.id.feed_actionbar, R.id.actionbar_menu_button));
		assertNotNull(bar(R.id.discussion_actionbar, R.id.actionbar_menu_button));
		assertNotNull(a.getSupportFragmentManager().findFragmentById(R.id.category_flip).getView());
		assertFalse(a.getSupportActionBar().isShowing());
		assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
		assertTrue(Analytics.log.containsAll(List.of("onCreate CategoryActivity", "activityStart CategoryActivity", "track Viewed feed")));
		assertTrue(GoogleConversionPing.remarketingPings > pings && Settings.installPings > installs);
		// A second start leaves the stored categories at 4 rather than adding them again.
		go();
		assertEquals(4, SeldatroApplication.getApplication(a).getDatabaseHandler().getCategories().size());
	}

	// Start: xlarge screens request landscape
	@Test
	@Config(qualifiers = "xlarge")
	public void xlargeLandscape() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, go().getRequestedOrientation());
	}

	// Menu
	@Test
	public void menu() {
		go();
		// Favouriting the first item directly in the database makes the opened menu read Favorites
		// (1).
		SeldatroApplication.getApplication(a).getDatabaseHandler().toggleFavorite(ServiceManager.getInstance().getFeedItems().get(0).getId());
		bar(R.id.feed_actionbar, R.id.actionbar_menu_button).performClick();
		assertTrue(open());
		assertEquals("Favorites (1)", ((TextView) a.findViewById(R.id.menu_favorites_text)).getText().toString());
		a.findViewById(R.id.feedImage).performClick();
		idle();
		assertFalse(open());
		// A 150 px rightward swipe opens the menu and a leftward one closes it; a 90 px drag, a
		// drag with 100 px of vertical travel, and any swipe in news-app mode leave it closed.
		swipe(150, 50);
		assertTrue(open());
		swipe(-150, 0);
		assertFalse(open());
		swipe(90, 0);
		swipe(150, 100);
		assertFalse(open());
		setFlag("news_app", true);
		swipe(150, 0);
		assertFalse(open());
	}

	// Back
	@Test
	public void back() {
		go();
		// Dismissing the start-up card leaves the goodbye card as the next latest dialog.
		happyCard().dismiss();
		pager().setCurrentItem(1);
		// Each back press unwinds one layer: page 1 to page 0, then the menu, then the filter
		// list, without finishing; the next press shows the goodbye card, and only closing it
		// finishes.
		pressBack();
		assertEquals(0, pager().getCurrentItem());
		swipe(150, 0);
		pressBack();
		assertFalse(open());
		bar(R.id.feed_actionbar, R.id.actionbar_filter_button).performClick();
		pressBack();
		assertEquals(View.GONE, bar(R.id.feed_actionbar, R.id.actionbar_option_list).getVisibility());
		assertFalse(a.isFinishing());
		pressBack();
		Dialog bye = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.happy_card_bye), ((TextView) bye.findViewById(R.id.happy_card_text)).getText().toString());
		bye.findViewById(R.id.happy_card_close).performClick();
		idle();
		assertTrue(a.isFinishing());
		// With contentType news, or with the happy card flag off, the first back finishes the
		// activity.
		a = Robolectric.buildActivity(CategoryActivity.class, new Intent(app, CategoryActivity.class).putExtra("contentType", "news")).setup().get();
		pressBack();
		assertTrue(a.isFinishing());
		setFlag("happy_card", false);
		go();
		pressBack();
		assertTrue(a.isFinishing());
	}

	// Page change
	@Test
	public void pageChange() {
		go();
		bar(R.id.feed_actionbar, R.id.actionbar_filter_button).performClick();
		pager().setCurrentItem(1);
		assertEquals(View.GONE, bar(R.id.feed_actionbar, R.id.actionbar_option_list).getVisibility());
		// Each page change logs its own view event as the latest analytics entry.
		assertEquals("track Viewed discussion list", Analytics.log.get(Analytics.log.size() - 1));
		pager().setCurrentItem(0);
		assertEquals("track Viewed feed", Analytics.log.get(Analytics.log.size() - 1));
	}

	private String shown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d.isShowing() ? shadowOf(d).getMessage().toString() : null;
	}

	/**
	 * Builds a code 7 message carrying type, message and error extras, hands it straight to the
	 * activity and returns whatever dialog text is showing.
	 */
	private String error(int type, String msg) {
		Message m = Message.obtain(null, 7);
		Bundle b = new Bundle();
		b.putInt("type", type);
		b.putString("message", msg);
		b.putString("error", "E");
		m.setData(b);
		a.handleMessage(m);
		return shown();
	}

	private void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void fullError(boolean on) {
		prefs().edit().putBoolean("displayFullError", on).commit();
	}

	// Load messages
	@Test
	public void loadMessages() {
		go();
		assertEquals("Error:\nboom", error(CategoryActivity.ERROR_TYPE_GENERAL, "boom"));
		// While an error dialog is up a second one is not shown, so the text stays at the first
		// message until OK closes it.
		assertEquals("Error:\nboom", error(CategoryActivity.ERROR_TYPE_GENERAL, "two"));
		ok();
		assertNull(shown());
		backend.stop();
		CategoryFlipFragment.getInstance().loadFeed();
		waitFor(() -> shown() != null);
		assertEquals("Please check your internet connection.", shown());
		ok();
		// After the internet error from the stopped backend is dismissed, another internet-type
		// error leaves no dialog showing.
		assertNull(error(CategoryActivity.ERROR_TYPE_INTERNET, "x"));
		fullError(true);
		// With displayFullError on, the raw error extra E replaces the message; the fatal type
		// appends a reset hint.
		assertEquals("Error: E", error(CategoryActivity.ERROR_TYPE_GENERAL, "x"));
		ok();
		fullError(false);
		assertEquals("Fatal error:\nbad\nPlease try resetting the app.", error(CategoryActivity.ERROR_TYPE_FATAL, "bad"));
	}

	// Happy card
	@Test
	public void happyCardShowsAndCloses() {
		go();
		Dialog card = happyCard();
		assertEquals(a.getString(R.string.happy_card_text), ((TextView) card.findViewById(R.id.happy_card_text)).getText().toString());
		card.findViewById(R.id.happy_card_close).performClick();
		assertFalse(card.isShowing());
	}

	// Interstitial
	@Test
	public void interstitialFromThirdResume() {
		InterstitialAd.shownCount = 0;
		org.robolectric.android.controller.ActivityController<CategoryActivity> c = startMain();
		// Start counts as the first resume, so the ad stays unshown on the second and shows only
		// on the third.
		c.pause().resume();
		assertEquals(0, InterstitialAd.shownCount);
		c.pause().resume();
		assertEquals(1, InterstitialAd.shownCount);
	}

	// registerMyOnTouchListener
	@Test
	public void touchListener() {
		go();
		final List<Integer> seen = new ArrayList<Integer>();
		a.registerMyOnTouchListener(new CategoryActivity.MyOnTouchListener() {
			public boolean onTouch(MotionEvent ev) {
				return seen.add(ev.getAction());
			}
		});
		swipe(150, 0);
		// One swipe delivers exactly down then up to the registered listener, in that order.
		assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), seen);
	}
}
