/*
 * Pairs each push message type string with a number; GCMIntentService matches the bundle's "type"
 * extra against getString().
 */
package com.melmevel;

public enum GCMServiceTypeEnum {
	NEWS("news", 0),
	VIDEO("video", 1),
	UPGRADE("upgrade", 2),
	FEATURE("feature", 3),
	CHAT("chat", 4),
	MORNING_GREETING("morning_greeting", 5);
	
	private final String type;
	private final int value;
	GCMServiceTypeEnum(String type, int value) {
		this.type 	= type;
		this.value 	= value; 
	}
	public String getString() {
		return type;
	}
	public int getValue() {
		return value;
	}
}
