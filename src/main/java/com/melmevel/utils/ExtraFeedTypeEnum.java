/*
 * Pairs each extra feed type with a string name and an integer value: APP_SHARE is 0 and
 * INVITE_CONTACT is 1.
 */
package com.melmevel.utils;

/**
 * Extra feed types enum.
 * 
 * 
 */
public enum ExtraFeedTypeEnum {
	APP_SHARE("app_share", 0), INVITE_CONTACT("invite_contact", 1);

	private final String type;
	private final int value;

	ExtraFeedTypeEnum(String type, int val) {
		this.type = type;
		this.value = val;
	}

	public String getString() {
		return this.type;
	}

	public int getValue() {
		return this.value;
	}
}
