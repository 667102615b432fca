/*
 * A chat topic, Serializable so it can be passed whole as an intent extra.
 */
package com.melmevel.model;

import com.melmevel.NewsItem;

import java.io.Serializable;

import org.json.JSONObject;

public class ChatThreadItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String title;
	public ChatUserItem user;
	public int replyCount;
	public String description;
	public String datetime;
	public NewsItem feedItem;

	public ChatThreadItem() {
	}

	/**
	 * Missing keys give "" or 0 through optString and optInt; user is always created and keeps
	 * null fields when "user" is absent, and feedItem stays unset.
	 */
	public ChatThreadItem(JSONObject obj) {
		id = obj.optString("id");
		title = obj.optString("title");
		user = new ChatUserItem();
		JSONObject userObj = obj.optJSONObject("user");
		if (userObj != null) {
			user.userName = userObj.optString("name");
			user.avatarUrl = userObj.optString("avatar_url");
		}
		replyCount = obj.optInt("reply_count");
		description = obj.optString("description");
		datetime = obj.optString("datetime");
	}
}
