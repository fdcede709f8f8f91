/*
 * Names the two settings a welcome list can show, each with an int value.
 */
package com.melmevel.utils;

/**
 * The setting a WelcomeSettingAdapter lists.
 */
public enum WelcomeSettingTypeEnum {
	LANGUAGE(0), NOTIFICATION(1);

	private final int value;

	WelcomeSettingTypeEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
