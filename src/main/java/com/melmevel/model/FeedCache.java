/*
 * Holds one named feed's cached news items both as one flat list and as a list of pages, each page
 * an ArrayList; the getters return the stored lists themselves.
 */
package com.melmevel.model;

import com.melmevel.NewsItem;

import java.util.ArrayList;
import java.util.List;

public class FeedCache {
	
	private String name;
	
	private ArrayList<NewsItem> feedItems;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<NewsItem> getFeedItems() {
		return feedItems;
	}

	public void setFeedItems(ArrayList<NewsItem> feedItems) {
		this.feedItems = feedItems;
	}
	
	private List<ArrayList<NewsItem>> feedPages;

	public List<ArrayList<NewsItem>> getFeedPages() {
		return feedPages;
	}

	public void setFeedPages(List<ArrayList<NewsItem>> feedPages) {
		this.feedPages = feedPages;
	}
	
}
