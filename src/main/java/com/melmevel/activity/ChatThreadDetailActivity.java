/*
 * Shows a chat topic passed in the Intent, lists its replies and posts new ones. Replies are
 * fetched and posted on the API thread pool, and each result is added to the adapter back on the
 * UI thread. The favourite action appears only when the topic is tied to a feed item, and
 * FeedButtonUtils handles it.
 */
package com.melmevel.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melmevel.R;
import com.melmevel.api.SeldatroApi;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.FeedButtonUtils;
import com.melmevel.utils.UserAccount;
import com.melmevel.widget.ToastBox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A chat topic and its replies, with a box to send a reply.
 */
public class ChatThreadDetailActivity extends SherlockActivity {

	private static final String TAG = "ChatThreadDetailActivity";

	private ChatThreadItem topicItem;
	private ArrayAdapter<String> replies;
	private EditText replyInput;
	private FeedButtonUtils buttonUtils;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_thread);
		// The extra must hold a ChatThreadItem; topicItem is dereferenced right away.
		topicItem = (ChatThreadItem) getIntent().getSerializableExtra("com.melmevel.TopicItem");
		buttonUtils = FeedButtonUtils.newInstance(this);

		((TextView) findViewById(R.id.chat_topic_title)).setText(topicItem.title);
		((TextView) findViewById(R.id.chat_topic_user)).setText(topicItem.user == null ? "" : topicItem.user.userName);
		((TextView) findViewById(R.id.chat_topic_description)).setText(topicItem.description);
		((TextView) findViewById(R.id.chat_topic_datetime)).setText(topicItem.datetime);

		replies = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.chat_reply_list)).setAdapter(replies);
		replyInput = (EditText) findViewById(R.id.chat_reply_input);
		// A startTyping extra of true puts focus in the reply box at once.
		if (getIntent().getBooleanExtra("startTyping", false))
			replyInput.requestFocus();

		findViewById(R.id.chat_reply_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendReply();
			}
		});
		loadReplies();
	}

	/**
	 * Appends the server's replies in list order; a failure is only logged and leaves the list
	 * empty.
	 */
	private void loadReplies() {
		ThreadPoolManager.startApiRequestTask(new Runnable() {
			public void run() {
				try {
					final JSONArray list = new SeldatroApi().getReplies(topicItem.id).getJSONArray("replies");
					runOnUiThread(new Runnable() {
						public void run() {
							for (int i = 0; i < list.length(); i++) {
								replies.add(formatReply(list.optJSONObject(i)));
							}
						}
					});
				} catch (Exception e) {
					Log.d(TAG, "replies not loaded: " + e);
				}
			}
		});
	}

	private void sendReply() {
		final String text = replyInput.getText().toString().trim();
		// Blank or whitespace-only text is dropped, and nothing is sent unless UserAccount accepts
		// the account.
		if (text.length() == 0 || !UserAccount.getInstance().checkUserAccountValid(this))
			return;
		ThreadPoolManager.startApiRequestTask(new Runnable() {
			public void run() {
				try {
					// The reply the server returns is what gets listed, not the local text, so the
					// shown name comes from the backend.
					final JSONObject reply = new SeldatroApi().postReply(topicItem.id, text).getJSONObject("reply");
					runOnUiThread(new Runnable() {
						public void run() {
							replies.add(formatReply(reply));
							// The box is cleared only after a successful send; a failed send keeps
							// the text and shows the loading-failure toast.
							replyInput.setText("");
						}
					});
				} catch (Exception e) {
					Log.d(TAG, "reply not sent: " + e);
					runOnUiThread(new Runnable() {
						public void run() {
							new ToastBox(ChatThreadDetailActivity.this).toastDataLoadingFailure();
						}
					});
				}
			}
		});
	}

	/**
	 * Formats a reply as name, colon, text: user name "N" and text "hi" give "N: hi".
	 */
	private static String formatReply(JSONObject reply) {
		return reply.optJSONObject("user").optString("name") + ": " + reply.optString("text");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without a linked feed item there is nothing to favourite, so no action_favorite item is
		// added to the menu.
		if (topicItem.feedItem != null) {
			MenuItem item = menu.add(Menu.NONE, R.id.action_favorite, Menu.NONE, R.string.favorites_title);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			buttonUtils.initialActionbarIcon(item, topicItem.feedItem);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_favorite) {
			buttonUtils.setupToggleButtonDialog(item, topicItem.feedItem);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
