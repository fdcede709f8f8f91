package com.melmevel.utils;

/**
 * The list a feed item was loaded for; its string is the feed mode sent to the server and the
 * category stored with the item.
 */
public enum NewsItemCategoryEnum {
	POPULAR("popular"), LATEST("latest"), OFFICIAL_MV("official_mv");

	private final String category;

	NewsItemCategoryEnum(String category) {
		this.category = category;
	}

	public String getString() {
		return this.category;
	}
}
