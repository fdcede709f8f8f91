/*
 * Parses one discussion message from the server's JSON without throwing. Every key is optional and
 * falls back to null or an empty attachment list. A quoted message is parsed as another message.
 * isLoading is never read from JSON and starts false.
 */
package com.melmevel.model;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A message of a discussion: {"id", "user", "message", "datetime", "attachments", "quote"}.
 */
public class ChatThreadMessageItem extends ChatThreadSuperItem {
	private static final long serialVersionUID = 1L;

	public String id;
	public ChatUserItem user;
	public String message;
	public ArrayList<ChatMessageImageItem> attachments;
	public ChatThreadMessageItem quote;
	/** true while the message is being sent */
	public boolean isLoading;

	public ChatThreadMessageItem() {
	}

	public ChatThreadMessageItem(JSONObject json) {
		id = json.optString("id", null);
		// user is never null after this constructor, even without a "user" key.
		user = new ChatUserItem(json.optJSONObject("user") != null ? json.optJSONObject("user") : new JSONObject());
		message = json.optString("message", null);
		datetime = json.optString("datetime", null);
		attachments = ChatMessageImageItem.fromJSON(json.optJSONArray("attachments"));
		if (json.optJSONObject("quote") != null) {
			// Recursive: a quote's own "quote" is parsed too, as deep as the JSON nests.
			quote = new ChatThreadMessageItem(json.optJSONObject("quote"));
		}
	}

	@Override
	public ChatThreadItemType getType() {
		return ChatThreadItemType.ChatThreadMessageItem;
	}
}
