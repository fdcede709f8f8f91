package com.melmevel.model;

/**
 * A track of a lyrics album.
 */
public class LyricTrackItem {
	public String id;
	public String track;
	public String title;
	public String duration;
	public String videoId;
}
