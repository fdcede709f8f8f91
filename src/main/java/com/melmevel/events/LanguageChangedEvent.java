package com.melmevel.events;

/**
 * Posted when the user picks another content language.
 */
public class LanguageChangedEvent {
	public final String lang;

	public LanguageChangedEvent(String lang) {
		this.lang = lang;
	}
}
