package com.melmevel.utils;

import com.melmevel.NewsItem;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.ChatUserItem;

/**
 * Turns a discussion shown in the feed into the topic of its thread. A discussion item carries
 * its thread's id as its content id and its starter as its source.
 */
public class FeedDiscussionUtils {

	public static ChatThreadItem assembleTopicItem(NewsItem item) {
		ChatThreadItem topic = new ChatThreadItem();
		topic.id = item.getContentId();
		topic.title = item.getTitle();
		topic.description = item.getDescription();
		topic.datetime = item.getDateString();
		topic.user = new ChatUserItem();
		topic.user.userId = item.getSourceId();
		topic.user.userName = item.getSourceName();
		topic.user.avatarUrl = item.getSourceImage();
		return topic;
	}
}
