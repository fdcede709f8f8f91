/*
 * Shows each attachment's bitmap in a square, center-cropped cell of the grid, and rebinds cells
 * that the grid hands back for reuse instead of building new ones.
 */
package com.melmevel.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melmevel.R;
import com.melmevel.model.ChatAttachmentItem;

import java.util.ArrayList;

/**
 * Shows the thumbnails of the images attached to a new discussion or message.
 */
public class ChatAttachmentGridAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<ChatAttachmentItem> items;

	public ChatAttachmentGridAdapter(Context context, ArrayList<ChatAttachmentItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows no cells instead of failing.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because this method only ever returns ImageViews, so any recycled view it
		// gets back is one.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			// The one dimension is used for both width and height, which is what keeps every cell
			// square.
			int size = context.getResources().getDimensionPixelSize(R.dimen.chat_attach_image_grid_cell_size);
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setBackgroundColor(context.getResources().getColor(R.color.image_grid_background_grey));
		}
		// This runs for new and reused views alike, so a recycled cell never keeps the bitmap of
		// the position it showed before.
		imageView.setImageBitmap(items.get(position).getBitmap());
		return imageView;
	}
}
