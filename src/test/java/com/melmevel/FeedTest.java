/*
 * Drives the main CategoryActivity under Robolectric against a local backend stub and checks how
 * the feed reaches the flip cards. It covers the load message order, the error dialog when the
 * backend is down, filtering, the unviewed counter, the card buttons, content-language reloads and
 * page sizes. The helpers always re-read the card the flip view is showing at that moment, so an
 * assertion after a flip or click sees the current card, not a held one.
 */
package com.melmevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevel.activity.CategoryActivity;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.stub.BackendStub;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.SizeUtils;
import com.melmevel.widget.FlowTextView;

import io.segment.android.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

public class FeedTest extends AppTestBase {

	private CategoryActivity a;

	/**
	 * Runs before and after every test so backend event counts never carry over between tests;
	 * stop comes first because the new stub binds the same PORT.
	 */
	@Before
	@After
	public void freshBackend() throws Exception {
		backend.stop();
		backend = BackendStub.start(PORT);
	}

	/**
	 * The flip view holds only the visible card as its single child, so re-read it after any flip
	 * or click that may rebind rather than keeping an old reference.
	 */
	private View card() {
		return ((ViewGroup) a.findViewById(R.id.flip_view)).getChildAt(0);
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private int shown(View v, int id) {
		return v.findViewById(id).getVisibility();
	}

	private int res(View v, int id) {
		return shadowOf(v.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private void click(int id) {
		card().findViewById(id).performClick();
	}

	/**
	 * Sends a down at y=100 and an up at y=100+dy, and the flip view moves only past 50 px:
	 * flip(-80) gives dy=-80, moving from card 0 to card 1, flip(80) moves back, and flip(30)
	 * would do nothing.
	 */
	private void flip(int dy) {
		View f = a.findViewById(R.id.flip_view);
		f.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 10, 100, 0));
		f.dispatchTouchEvent(MotionEvent.obtain(0, 0, 1, 10, 100 + dy, 0));
	}

	private View bar() {
		return a.getSupportFragmentManager().findFragmentById(R.id.feed_actionbar).getView();
	}

	@Test // Feed: 16 then 6, cards beside the thumbnail, lastLoadTime
	public void feedLoadsIntoCards() {
		final ArrayList<Integer> msgs = new ArrayList<Integer>();
		ServiceManager.getInstance().addReceiver(m -> msgs.add(m.what));
		a = startMain().get();
		// The initial load must deliver exactly codes 16 then 6, so an extra or reordered message
		// fails the list comparison.
		assertEquals(Arrays.asList(16, 6), msgs);
		View c = card();
		assertEquals("Seoul band tops the chart", text(c, R.id.title_text));
		assertEquals(View.VISIBLE, shown(c, R.id.image));
		// The title flows beside the thumbnail, its first paragraph starting 8 px past the image
		// width; a 100 px image puts it at 108.
		assertEquals(c.findViewById(R.id.image).getLayoutParams().width + 8, ((TextView) c.findViewById(R.id.title_text)).getLayout().getParagraphLeft(0));
		assertTrue(text(c, R.id.desc_text).startsWith("The quartet"));
		assertTrue(prefs().getLong("lastLoadTime", 0) > 0);
	}

	@Test // Feed: 7 with the internet type when the backend is down
	public void feedFailsWithoutBackend() throws Exception {
		setFlag("happy_card", false);
		backend.stop();
		Robolectric.buildActivity(CategoryActivity.class).setup();
		// The failure surfaces asynchronously, so the test waits for a dialog before reading its
		// message, and the feed is left empty.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Please check your internet connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(ServiceManager.getInstance().getFeedItems().isEmpty());
	}

	@Test // Filter
	public void filterReloadsFeed() {
		a = startMain().get();
		View b = bar();
		ListView l = (ListView) b.findViewById(R.id.actionbar_option_list);
		b.findViewById(R.id.actionbar_filter_button).performClick();
		assertEquals(View.VISIBLE, l.getVisibility());
		assertEquals(4, l.getCount());
		assertEquals("Music", l.getItemAtPosition(2));
		shadowOf(l).performItemClick(2);
		// Picking row 2 hides the list at once, stores the lowercase key music and keeps the row
		// checked for the next opening.
		assertEquals(View.GONE, l.getVisibility());
		assertEquals("music", a.getFeedFilter());
		assertEquals(2, l.getCheckedItemPosition());
		waitFor(() -> ServiceManager.getInstance().getFeedItems().size() == 1);
		assertEquals("New video: Spring Letter", text(card(), R.id.title_text));
		// Reopens the list to show that back closes it first and does not finish the activity.
		b.findViewById(R.id.actionbar_filter_button).performClick();
		a.onBackPressed();
		assertEquals(View.GONE, l.getVisibility());
		assertFalse(a.isFinishing());
	}

	@Test // Unviewed board; official_mv items show no buttons
	public void unviewedBoardAndVideoCard() {
		a = startMain().get();
		// The counter drops from 4 to 3 on reaching the second card and stays 3 after flipping
		// back and forward again, so a card counts only once.
		assertEquals("4", text(bar(), R.id.actionbar_unview_board));
		flip(-80);
		assertEquals("3", text(bar(), R.id.actionbar_unview_board));
		assertEquals(View.GONE, shown(card(), R.id.feed_item_favorite_layout));
		assertEquals(View.GONE, shown(card(), R.id.feed_item_discussion_bt_layout));
		flip(80);
		flip(-80);
		assertEquals("3", text(bar(), R.id.actionbar_unview_board));
	}

	@Test // Favourite on a card (fan app)
	public void favouriteCard() {
		a = startMain().get();
		View c = card();
		TextView cnt = (TextView) c.findViewById(R.id.feed_item_favorite_cnt);
		assertEquals("1,234", cnt.getText().toString());
		assertEquals(0xFFFFFFFF, cnt.getCurrentTextColor());
		assertEquals(R.drawable.feed__add_to_favorite_white, res(c, R.id.feed_item_favorite_bt));
		assertEquals(R.drawable.feed__discussion_white, res(c, R.id.feed_item_discusstion_icon));
		assertEquals(0x99000000, ((ColorDrawable) c.findViewById(R.id.feed_item_buttons).getBackground()).getColor());
		// Favouriting raises the count from 1,234 to 1,235, swaps the icon and rebinds, so c is no
		// longer the shown card, yet the new card shows the same count.
		c.findViewById(R.id.feed_item_favorite_layout).performClick();
		assertEquals("1,235", cnt.getText().toString());
		assertEquals(R.drawable.feed__favorite, res(c, R.id.feed_item_favorite_bt));
		assertNotSame(c, card());
		assertEquals("1,235", text(card(), R.id.feed_item_favorite_cnt));
		assertEquals(1, SeldatroApplication.getApplication(a).getDatabaseHandler().getFavorited("1"));
		WebView w = (WebView) a.findViewById(R.id.article_webview);
		assertEquals(View.VISIBLE, w.getVisibility());
		assertEquals("http://example.com/articles/n1", shadowOf(w).getLastLoadedUrl());
		waitFor(() -> backend.favoriteEvents("n1") == 1);
		// The German default locale proves the count is formatted at bind time: unfavouriting
		// renders 1234 as 1.234, not 1,234.
		Locale.setDefault(Locale.GERMANY);
		click(R.id.feed_item_favorite_layout);
		assertEquals("1.234", text(card(), R.id.feed_item_favorite_cnt));
		assertEquals(R.drawable.feed__add_to_favorite_white, res(card(), R.id.feed_item_favorite_bt));
		assertEquals(0, SeldatroApplication.getApplication(a).getDatabaseHandler().getFavorited("1"));
		assertTrue(Analytics.log.contains("track Unliked content {contentType=news, ref=content, contentId=n1}"));
		assertTrue(Analytics.log.contains("track Liked content {contentType=news, ref=content, contentId=n1}"));
		// Four forward flips reach the fifth card, whose count is hidden at zero; one favourite
		// shows 1 and removing it hides the count again.
		for (int i = 0; i < 4; i++)
			flip(-80);
		assertEquals(View.GONE, shown(card(), R.id.feed_item_favorite_cnt));
		click(R.id.feed_item_favorite_layout);
		assertEquals("1", text(card(), R.id.feed_item_favorite_cnt));
		click(R.id.feed_item_favorite_layout);
		assertEquals(View.GONE, shown(card(), R.id.feed_item_favorite_cnt));
	}

	@Test // Bookmark and share (news app)
	public void bookmarkAndShare() {
		// News-app mode with Korean content: no thumbnail, no button bar background, and bookmark
		// and share icons instead of favourite and discussion.
		setFlag("news_app", true);
		SettingsUtils.getInstance().updateCurrentContentLanguage("ko");
		a = startMain().get();
		View c = card();
		assertEquals(View.GONE, shown(c, R.id.image));
		assertNull(c.findViewById(R.id.feed_item_buttons).getBackground());
		assertEquals(R.drawable.feed__add_to_bookmark, res(c, R.id.feed_item_favorite_bt));
		assertEquals(R.drawable.feed__share, res(c, R.id.feed_item_discusstion_icon));
		click(R.id.feed_item_favorite_layout);
		assertEquals(R.drawable.feed__bookmark, res(card(), R.id.feed_item_favorite_bt));
		// The discussion button here fires ACTION_SEND with the item's share URL on the local
		// backend, and the backend share event is awaited.
		click(R.id.feed_item_discussion_bt_layout);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("http://localhost:18080/share/n3", i.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(Analytics.log.contains("track Shared content {contentType=news, contentId=n3}"));
		waitFor(() -> backend.shareEvents("n3") == 1);
	}

	@Test // Discussion button (fan app)
	public void discussionButtonOpensChat() {
		a = startMain().get();
		assertEquals(View.GONE, shown(card(), R.id.feed_item_discussion_cnt));
		click(R.id.feed_item_discussion_bt_layout);
		// The chat start is awaited rather than checked at once; its topic is built from the first
		// card's title.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		ChatThreadItem t = (ChatThreadItem) shadowOf(a).getNextStartedActivity().getSerializableExtra("com.melmevel.TopicItem");
		assertEquals("Seoul band tops the chart", t.title);
		// The third card shows 2 discussions and the fourth 4; the fourth card's button opens
		// ChatThreadDetailActivity for thread d1.
		flip(-80);
		flip(-80);
		assertEquals("2", text(card(), R.id.feed_item_discussion_cnt));
		flip(-80);
		assertEquals("4", text(card(), R.id.feed_item_discussion_cnt));
		click(R.id.feed_item_discussion_bt_layout);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("d1", ((ChatThreadItem) i.getSerializableExtra("com.melmevel.TopicItem")).id);
		assertEquals("com.melmevel.activity.ChatThreadDetailActivity", i.getComponent().getClassName());
	}

	/**
	 * Native graphics gives real text layout, which the ellipsis and 11-line checks depend on.
	 */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test // Content language changed in its dialog; FlowTextView trims to the height
	public void contentLanguageReloadsFeed() {
		a = startMain().get();
		bar().findViewById(R.id.actionbar_menu_button).performClick();
		a.findViewById(R.id.menu_content_language).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(2);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ServiceManager.getInstance().getFeedItems().get(0).getId().equals("9"));
		a.onBackPressed();
		settle();
		// The longer item is trimmed to the card height, both texts ending in an ellipsis and the
		// description keeping exactly 11 lines.
		assertTrue(text(card(), R.id.title_text).endsWith("..."));
		assertTrue(text(card(), R.id.desc_text).endsWith("..."));
		assertEquals(11, ((TextView) card().findViewById(R.id.desc_text)).getLineCount());
		// No assertion follows; this fails only if laying out a FlowTextView with its image hidden
		// and null arguments throws.
		FlowTextView f = new FlowTextView(a);
		f.hideImage();
		f.setContents(100, "t", null, null);
		a.setContentView(f);
		settle();
	}

	@Test // SizeUtils
	public void sizes() throws Exception {
		a = startMain().get();
		// Resets these statics so values left by earlier calls are not reused.
		setStatic(SizeUtils.class, "screenSizePortrait", null);
		setStatic(SizeUtils.class, "statusBarHeight", 0);
		// Page height is 470 - 24 - 48 - 50 = 348 and item width is 320 minus 8 on each side =
		// 304.
		assertEquals(470 - 24 - 48 - 50, SizeUtils.getFeedsPageHeight(a));
		assertEquals(320 - 2 * 8, SizeUtils.getFeedItemWidth(a));
		setFlag("news_app", true);
		// In news-app mode the last term is 48, giving 350.
		assertEquals(470 - 24 - 48 - 48, SizeUtils.getFeedsPageHeight(a));
	}
}
