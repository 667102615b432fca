/*
 * Holds one feed entry parsed from a backend JSON object, and keeps the raw JSON text so that
 * DatabaseHandler can store it and rebuild the item later. All fields are read once in the
 * constructor; only the favourite count and the chat thread can change afterwards. Because it is
 * Serializable, an item can travel in an Intent extra, which needs ChatThreadItem to be
 * serializable as well.
 */
package com.melmevel;

import com.melmevel.model.ChatThreadItem;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One item of the feed, as the backend sends it.
 */
public class NewsItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String json;
	private String id;
	private String contentId;
	private String type;
	private String title;
	private String description;
	private String sourceName;
	private String sourceImage;
	private String thumbnailUrl;
	private String videoType;
	private String url;
	private int favCnt;
	private int shareCnt;
	private int repliesCnt;
	private String dateString;
	private ChatThreadItem chatThreadItem;

	public NewsItem(JSONObject obj) {
		// getFavoriteItems parses this text back, so a rebuilt item has the fields as first
		// received; a count changed through setFavCnt is not in it.
		json = obj.toString();
		// For a missing key, optString gives an empty string and optInt gives zero, so these
		// fields are never null.
		id = obj.optString("id");
		contentId = obj.optString("content_id");
		type = obj.optString("type");
		title = obj.optString("title");
		description = obj.optString("description");
		sourceName = obj.optString("source_name");
		sourceImage = obj.optString("source_image");
		thumbnailUrl = obj.optString("thumbnail_url");
		// Unlike the other strings, video_type is null when the key is missing, so checks on it
		// must allow for null.
		videoType = obj.optString("video_type", null);
		url = obj.optString("url");
		favCnt = obj.optInt("fav_cnt");
		shareCnt = obj.optInt("share_cnt");
		repliesCnt = obj.optInt("replies_cnt");
		dateString = obj.optString("date");
		// The chat object is optional; without it chatThreadItem stays null until
		// setChatThreadItem is called.
		JSONObject chat = obj.optJSONObject("chat");
		if (chat != null) {
			chatThreadItem = new ChatThreadItem(chat);
		}
	}

	public String getJson() { return json; }
	public String getId() { return id; }
	public String getContentId() { return contentId; }
	public String getType() { return type; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public String getSourceName() { return sourceName; }
	public String getSourceImage() { return sourceImage; }
	public String getThumbnailUrl() { return thumbnailUrl; }
	public String getVideoType() { return videoType; }
	public String getUrl() { return url; }
	public int getFavCnt() { return favCnt; }
	public void setFavCnt(int cnt) { favCnt = cnt; }
	public int getShareCnt() { return shareCnt; }
	public int getRepliesCnt() { return repliesCnt; }
	public String getDateString() { return dateString; }
	public ChatThreadItem getChatThreadItem() { return chatThreadItem; }
	public void setChatThreadItem(ChatThreadItem item) { chatThreadItem = item; }
}
