package com.melmevel.model;

import java.io.Serializable;

/**
 * One story title listed on a top-stories cover card.
 */
public class TopStoryItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String title;

	public TopStoryItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
