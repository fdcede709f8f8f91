/*
 * Holds one list of news items; getFeedItems returns the stored list itself.
 */
package com.melmevel.model;

import com.melmevel.NewsItem;

import java.util.ArrayList;

public class FeedTemp {
	
	private ArrayList<NewsItem> tempFeeds;

	public ArrayList<NewsItem> getFeedItems() {
		return tempFeeds;
	}

	public void setFeedItems(ArrayList<NewsItem> tempFeeds) {
		this.tempFeeds = tempFeeds;
	}
	
}
