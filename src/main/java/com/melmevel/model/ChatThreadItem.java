/*
 * Parses a discussion topic from the server's JSON into public fields and marks it as the topic
 * row of a thread. Only "id" is required; every other key falls back to null, zero, false or an
 * empty list. Nested objects are handed to ChatUserItem, ChatThreadMessageItem,
 * ChatMessageImageItem and NewsItem to parse.
 */
package com.melmevel.model;

import com.melmevel.NewsItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A discussion (its topic), public or private: {"id", "title", "description", "user",
 * "last_message", "reply_count", "is_private", "is_featured", "attachments", "feed_item",
 * "datetime"}.
 */
public class ChatThreadItem extends ChatThreadSuperItem {
	private static final long serialVersionUID = 1L;

	public String id;
	public String title;
	public String description;
	public ChatUserItem user;
	public ChatThreadMessageItem lastMessage;
	public int replyCount;
	public boolean isPrivate;
	public boolean isFeatured;
	public ArrayList<ChatMessageImageItem> attachments;
	public NewsItem feedItem;

	public ChatThreadItem() {
	}

	/**
	 * Throws JSONException when "id" is missing.
	 */
	public ChatThreadItem(JSONObject json) throws JSONException {
		id = json.getString("id");
		title = json.optString("title", null);
		description = json.optString("description", null);
		// A missing "user" still yields a ChatUserItem with null fields, so user is never null
		// after this constructor.
		user = new ChatUserItem(json.optJSONObject("user") != null ? json.optJSONObject("user") : new JSONObject());
		if (json.optJSONObject("last_message") != null) {
			// The guard above means getJSONObject cannot throw here; lastMessage stays null
			// without one.
			lastMessage = new ChatThreadMessageItem(json.getJSONObject("last_message"));
		}
		replyCount = json.optInt("reply_count", 0);
		isPrivate = json.optBoolean("is_private", false);
		isFeatured = json.optBoolean("is_featured", false);
		// datetime is the field inherited from ChatThreadSuperItem.
		datetime = json.optString("datetime", null);
		attachments = ChatMessageImageItem.fromJSON(json.optJSONArray("attachments"));
		if (json.optJSONObject("feed_item") != null) {
			feedItem = new NewsItem(json.getJSONObject("feed_item"));
		}
	}

	@Override
	public ChatThreadItemType getType() {
		return ChatThreadItemType.ChatThreadTopicItem;
	}
}
