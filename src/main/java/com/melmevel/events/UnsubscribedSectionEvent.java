package com.melmevel.events;

/**
 * Posted when the user's subscription to a section changes.
 */
public class UnsubscribedSectionEvent {
	public final String sectionId;

	public UnsubscribedSectionEvent(String sectionId) {
		this.sectionId = sectionId;
	}
}
