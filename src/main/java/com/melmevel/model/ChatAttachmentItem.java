package com.melmevel.model;

import android.graphics.Bitmap;

/**
 * An image picked to attach to a new discussion or message: its saved file and a thumbnail.
 */
public class ChatAttachmentItem {
	private final String filePath;
	private final Bitmap bitmap;

	public ChatAttachmentItem(String filePath, Bitmap bitmap) {
		this.filePath = filePath;
		this.bitmap = bitmap;
	}

	public String getFilePath() {
		return filePath;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
