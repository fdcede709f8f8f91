package com.melmevel.model;

/**
 * A lyrics album as stored in the lyrics tables.
 */
public class LyricAlbumItem {
	public String id;
	public String coverImgUrl;
	public String title;
	public String year;
	public String month;
	public int tracks;
	public String updateTime;
}
