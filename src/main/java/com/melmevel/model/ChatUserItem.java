package com.melmevel.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A discussion user as the server sends it: {"id", "name", "image"}.
 */
public class ChatUserItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String userId;
	public String userName;
	public String avatarUrl;

	public ChatUserItem() {
	}

	public ChatUserItem(JSONObject json) {
		userId = json.optString("id", null);
		userName = json.optString("name", null);
		avatarUrl = json.optString("image", null);
	}
}
