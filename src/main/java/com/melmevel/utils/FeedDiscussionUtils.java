/*
 * Opens the chat screen for a feed item's discussion, creating the chat on the server first when
 * the item has none. Discussion-type items are turned into a ChatThreadItem locally, and items
 * with an attached thread open it directly. Otherwise startComment shows the loading box, posts
 * the title and content id on a pool thread and passes the JSON reply to mHandler. The handler
 * stores the new thread on the item and enters it, or reports failure on a null or malformed
 * reply, and it dismisses the loading box in both cases.
 */
package com.melmevel.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.melmevel.NewsItem;
import com.melmevel.activity.ChatThreadDetailActivity;
import com.melmevel.api.SeldatroApi;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.ChatUserItem;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.widget.ToastBox;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedDiscussionUtils {

	private static final int HANDLER_MSG_TYPE_POST_CHAT_COMPLETE = 0;
	
	private Context context;
	private NewsItem selectedItem;
	private ToastBox loadingBox;

	public FeedDiscussionUtils(Context con, NewsItem item, ToastBox toastBox) {
		context = con;
		selectedItem = item;
		loadingBox = toastBox;
	}

	// communication in the topic
	public synchronized void startComment() {
		
		if (selectedItem.getType().equals(NewsItemTypeEnum.DISCUSSION.getType())) {
			ChatThreadItem topicItem = assembleTopicItem(selectedItem);
			
			Intent intent = new Intent(context, ChatThreadDetailActivity.class);
			intent.putExtra("com.melmevel.TopicItem", topicItem);
			intent.putExtra("startTyping", true);
			context.startActivity(intent);
		} else {
			if (selectedItem.getChatThreadItem() != null) { // existing topic
				enterChat(selectedItem.getChatThreadItem());
			} else { // create topic and chat
				if (loadingBox != null) {
					loadingBox.loading();
				}
				
				// process post topic and create chat
				Runnable postChatTask = new Runnable() {    
		            public void run() {
		                // this runs on background thread:
		                try{
		    				String topic = selectedItem.getTitle();
		    				
		    				List<NameValuePair> getParams = new ArrayList<NameValuePair>();

		    				// The title is URL-encoded with spaces as %20 instead of +, so "a b"
		    				// becomes "a%20b".
		    				getParams.add(new BasicNameValuePair("topic", URLEncoder.encode(topic, "UTF-8").replace("+", "%20")));
		    				
		    				String itemId = selectedItem.getContentId();
		    				getParams.add(new BasicNameValuePair("feed_item_id", itemId));
		    				
		    				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		    				
		    				// build api request
		    				SeldatroApi api = new SeldatroApi();
		    				// The post body is empty; all request data travels in getParams.
		    				JSONObject jObj = api.postChat(getParams, postParams);
		    				
		    				Message msg = mHandler.obtainMessage(HANDLER_MSG_TYPE_POST_CHAT_COMPLETE, jObj);
		    				mHandler.sendMessage(msg);
						} catch(Exception e){
							e.printStackTrace();
						}
		    		}
		        };
		        
		        // start task
		        ThreadPoolManager.startApiRequestTask(postChatTask);
			}
		}
	}
	
	private void enterChat(ChatThreadItem topicItem) {
		// Links the thread back to its feed item before the thread is put in the intent.
		topicItem.feedItem = selectedItem;
		
		Intent intent = new Intent(context, ChatThreadDetailActivity.class);
		intent.putExtra("com.melmevel.TopicItem", topicItem);
		intent.putExtra("startTyping", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// for topic detail
	public static ChatThreadItem assembleTopicItem(NewsItem newsItem) {
		ChatThreadItem topicItem = new ChatThreadItem();
		topicItem.id = newsItem.getContentId();
		topicItem.title = newsItem.getTitle();
		
		topicItem.user = new ChatUserItem();
		topicItem.user.userName = newsItem.getSourceName();
		topicItem.user.avatarUrl = newsItem.getSourceImage();
		
		topicItem.replyCount = newsItem.getRepliesCnt();
		topicItem.description = newsItem.getDescription();
		topicItem.datetime = newsItem.getDateString();
		
        return topicItem;
	}
	
	/**
	 * Handlers
	 */
	private Handler mHandler = new Handler() {

		// The Handler binds to the looper of the thread that constructs this object, so when that
		// is the main thread, this runs there and can start activities and touch views.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MSG_TYPE_POST_CHAT_COMPLETE:
				if (loadingBox != null) {
					loadingBox.dismiss();
				}
				
				JSONObject jObj = (JSONObject) msg.obj;
				if (jObj != null){ 
					try {
						// Expects a "chat" object in the reply; a missing key throws
						// JSONException, which is reported as a loading failure.
						JSONObject chatObj = jObj.getJSONObject("chat");
						ChatThreadItem item = new ChatThreadItem(chatObj);
						
						// set up data after create chat topic
						selectedItem.setChatThreadItem(item);
						
						// enter chat
						enterChat(item);
					} catch (JSONException e) {
						e.printStackTrace();
						if (loadingBox != null) {
							loadingBox.toastDataLoadingFailure();
						}
					}
				} else if (loadingBox != null) {
					loadingBox.toastDataLoadingFailure();
				}
				break;
			}
		}
	};
}
