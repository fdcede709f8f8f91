package com.melmevel;

import org.json.JSONObject;

/**
 * An item kept as its JSON, such as an official music video.
 */
public class CommonItem {
	private JSONObject json;

	public CommonItem(JSONObject json) {
		this.json = json != null ? json : new JSONObject();
	}

	public JSONObject getJSON() {
		return json;
	}
}
