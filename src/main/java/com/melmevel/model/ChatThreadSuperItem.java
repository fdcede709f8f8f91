package com.melmevel.model;

import java.io.Serializable;

/**
 * A row of a discussion: its topic or one of its messages.
 */
public abstract class ChatThreadSuperItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum ChatThreadItemType {
		ChatThreadTopicItem, ChatThreadMessageItem
	}

	/** Server date, yyyy-MM-dd'T'HH:mm:ss.SSS'Z' */
	public String datetime;

	public abstract ChatThreadItemType getType();
}
