package com.melmevel.model;

import org.json.JSONArray;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An image attached to a discussion or a message.
 */
public class ChatMessageImageItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String url;

	public ChatMessageImageItem(String url) {
		this.url = url;
	}

	/**
	 * Reads the "attachments" array of a chat or a message: [{"url"}].
	 */
	static ArrayList<ChatMessageImageItem> fromJSON(JSONArray array) {
		ArrayList<ChatMessageImageItem> list = new ArrayList<ChatMessageImageItem>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(new ChatMessageImageItem(array.optJSONObject(i).optString("url")));
		}
		return list;
	}
}
