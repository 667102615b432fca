/*
 * Tests of discussion topics: the discussion page list, the discussion button on feed cards, the
 * chat screen and its favourite action. A new backend and main screen are started before each
 * test. Helpers flip the feed to a card and press its discussion button, open a chat screen from a
 * captured intent, and read the favourite icon's resource from a menu built as the chat screen
 * builds it. Topics pass between screens as a ChatThreadItem under the com.melmevel.TopicItem
 * extra.
 */
package com.melmevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.aphidmobile.flip.FlipViewController;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.ChatThreadDetailActivity;
import com.melmevel.api.SeldatroApi;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.stub.BackendStub;
import com.melmevel.utils.UserAccount;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DiscussionTest extends AppTestBase {

	private CategoryActivity main;

	@Before
	public void freshBackend() throws Exception {
		// The backend started in setUpApp is stopped and replaced by a newly started one before
		// the main screen opens.
		backend.stop();
		backend = BackendStub.start(PORT);
		main = startMain().get();
	}

	private ChatThreadItem topic(Intent i) {
		return (ChatThreadItem) i.getSerializableExtra("com.melmevel.TopicItem");
	}

	/**
	 * Returns null when the click started no activity, as when a card's thread still has to be
	 * created on the backend.
	 */
	private Intent clickCard(int position) {
		((FlipViewController) main.findViewById(R.id.flip_view)).setSelection(position);
		main.findViewById(R.id.feed_item_discussion_bt_layout).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	private ChatThreadDetailActivity chat(Intent i) {
		return Robolectric.buildActivity(ChatThreadDetailActivity.class, i).setup().get();
	}

	/**
	 * onCreateOptionsMenu takes an ActionBarSherlock menu, so the Robolectric menu is wrapped in
	 * MenuWrapper; the result is the resource the favourite icon was created from.
	 */
	private int icon(ChatThreadDetailActivity chat) {
		RoboMenu m = new RoboMenu(chat);
		chat.onCreateOptionsMenu(new MenuWrapper(m));
		return shadowOf(m.findItem(R.id.action_favorite).getIcon()).getCreatedFromResId();
	}

	@Test // Discussion page: list and tap
	public void discussionPageOpensTopic() {
		ListView list = (ListView) main.findViewById(R.id.discussion_list);
		// The backend's feed holds two discussion items.
		assertEquals(2, list.getCount());
		list.performItemClick(null, 0, 0);
		ChatThreadItem t = topic(shadowOf(main).getNextStartedActivity());
		// Every field parsed from the backend's JSON, the nested user name included, travels in
		// the intent.
		assertEquals("d1|Which song should open the tour?|mina|4|Tell us your pick for the first song of the night.|2014-03-10 07:05",
				t.id + "|" + t.title + "|" + t.user.userName + "|" + t.replyCount + "|" + t.description + "|" + t.datetime);
		// Topics opened from the discussion page carry no feed item.
		assertNull(t.feedItem);
	}

	@Test // Discussion button on a feed card: existing thread, failed and successful create
	public void cardDiscussionButton() throws Exception {
		// Card 2 already has thread c0, so it opens at once with its feed item n4 attached.
		ChatThreadItem t = topic(clickCard(2));
		assertEquals("c0 n4", t.id + " " + t.feedItem.getContentId());
		backend.stop();
		// With the backend down, card 0, which has no thread yet, starts nothing; the
		// ProgressDialog shows until the failure toast and then closes.
		assertNull(clickCard(0));
		Dialog box = ShadowDialog.getLatestDialog();
		assertTrue(box instanceof ProgressDialog && box.isShowing());
		waitFor(() -> "Could not load data.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(box.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
		backend = BackendStub.start(PORT);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// System.out is redirected during the click to capture the request log, and restored in
		// finally whatever happens.
		System.setOut(new PrintStream(log, true));
		try {
			clickCard(0);
			waitFor(() -> ServiceManager.getInstance().getFeedItems().get(0).getChatThreadItem() != null);
		} finally {
			System.setOut(out);
		}
		// The new thread is requested with the card's title, URL-encoded, as topic and its content
		// id as feed_item_id.
		assertTrue(log.toString().contains("POST /chats?topic=Seoul%20band%20tops%20the%20chart&feed_item_id=n1 -> 200"));
		t = topic(shadowOf(main).getNextStartedActivity());
		assertEquals("Seoul band tops the chart n1", t.title + " " + t.feedItem.getContentId());
		// The created thread is stored on the feed item, so the card now has a thread of its own.
		assertEquals(t.id, ServiceManager.getInstance().getFeedItems().get(0).getChatThreadItem().id);
		assertFalse(box.isShowing());
	}

	@Test // Chat screen: topic, replies, focus, Send signed out and signed in
	public void chatScreenSendsReply() throws Exception {
		((ListView) main.findViewById(R.id.discussion_list)).performItemClick(null, 0, 0);
		Intent i = shadowOf(main).getNextStartedActivity();
		ChatThreadDetailActivity chat = chat(i);
		EditText in = (EditText) chat.findViewById(R.id.chat_reply_input);
		// Without the startTyping extra the reply box takes focus.
		assertTrue(in.hasFocus());
		assertEquals("mina", ((TextView) chat.findViewById(R.id.chat_topic_user)).getText().toString());
		in.setText("Spring Letter");
		chat.findViewById(R.id.chat_reply_send).performClick();
		settle();
		// Signed out, Send asks for Google sign-in and posts nothing, as the empty replies list
		// from the backend shows.
		assertEquals(app.getString(R.string.sign_in_with_google), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, new SeldatroApi().getReplies("d1").getJSONArray("replies").length());
		// Saves a user directly; the second Send posts, and the reply shows as name, colon, text.
		UserAccount.getInstance().saveUserInfo("u7", "jin", "", "jin@example.com");
		chat.findViewById(R.id.chat_reply_send).performClick();
		ListView replies = (ListView) chat.findViewById(R.id.chat_reply_list);
		waitFor(() -> replies.getCount() == 1);
		assertEquals("jin: Spring Letter", replies.getItemAtPosition(0));
		// The same intent with startTyping false gives no focus, and the reply sent above is
		// loaded again from the backend.
		chat = chat(i.putExtra("startTyping", false));
		assertFalse(chat.findViewById(R.id.chat_reply_input).hasFocus());
		ListView again = (ListView) chat.findViewById(R.id.chat_reply_list);
		waitFor(() -> again.getCount() == 1);
	}

	@Test // Action-bar favourite on the chat screen; bookmark in the news app
	public void chatFavourite() {
		Intent i = clickCard(2);
		ChatThreadDetailActivity chat = chat(i);
		// The topic from card 2 starts unfavourited.
		assertEquals(R.drawable.action__add_to_favorite, icon(chat));
		shadowOf(chat).clickMenuItem(R.id.action_favorite);
		assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
		// Adding raises the card's favourite count on the main screen from 42 to 43.
		assertEquals("43", ((TextView) main.findViewById(R.id.feed_item_favorite_cnt)).getText().toString());
		assertEquals(R.drawable.action__favorite, icon(chat(i)));
		shadowOf(chat).clickMenuItem(R.id.action_favorite);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove this from your favorites?", shadowOf(d).getMessage());
		// The negative button keeps the favourite, so the database still returns 1 for "4".
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals(1, SeldatroApplication.getApplication(app).getDatabaseHandler().getFavorited("4"));
		shadowOf(chat).clickMenuItem(R.id.action_favorite);
		// Confirming removes it: toast, count back to 42, and 0 in the database.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
		assertEquals("42", ((TextView) main.findViewById(R.id.feed_item_favorite_cnt)).getText().toString());
		assertEquals(0, SeldatroApplication.getApplication(app).getDatabaseHandler().getFavorited("4"));
		// With news_app set, the same action uses bookmark icons and texts.
		setFlag("news_app", true);
		chat = chat(i);
		assertEquals(R.drawable.action__add_to_bookmark, icon(chat));
		shadowOf(chat).clickMenuItem(R.id.action_favorite);
		assertEquals("Added to bookmarks", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.action__bookmark, icon(chat(i)));
		shadowOf(chat).clickMenuItem(R.id.action_favorite);
		assertEquals("Remove this from your bookmarks?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
