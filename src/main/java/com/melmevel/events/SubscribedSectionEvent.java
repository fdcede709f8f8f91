package com.melmevel.events;

/**
 * Posted when the user's subscription to a section changes.
 */
public class SubscribedSectionEvent {
	public final String sectionId;

	public SubscribedSectionEvent(String sectionId) {
		this.sectionId = sectionId;
	}
}
