package com.melmevel.model;

import org.json.JSONObject;

/**
 * A friend or contact to share with, or a header row of such a list (a non-empty header). Kept
 * as plain fields because the contact list is cached with Gson.
 */
public class ShareFriendItem {
	private String id;
	private String name;
	private String email;
	private String phoneNumber;
	private String photoType = "";
	private String pictureUrl;
	private String header;
	private boolean selected;

	public ShareFriendItem() {
	}

	/**
	 * Reads a Facebook friend: {"id", "name", "picture": {"data": {"url"}}}.
	 */
	public ShareFriendItem(JSONObject json) {
		id = json.optString("id", null);
		name = json.optString("name", null);
		JSONObject picture = json.optJSONObject("picture");
		if (picture != null && picture.optJSONObject("data") != null) {
			pictureUrl = picture.optJSONObject("data").optString("url", null);
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhotoType() {
		return photoType;
	}

	public void setPhotoType(String photoType) {
		this.photoType = photoType;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
