package com.melmevel.model;

/**
 * The lyrics of a track in one language.
 */
public class LyricContentItem {
	public String lang;
	public String content;
}
