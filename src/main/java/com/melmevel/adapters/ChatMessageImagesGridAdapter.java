/*
 * Shows a chat message's attached images as a grid of square thumbnails and opens the full-screen
 * viewer when one is tapped. getView reuses the ImageView itself as the recycled cell, loads a
 * small resized image into it, and on click passes the whole URL list with the tapped index to
 * ChatImageViewActivity.
 */
package com.melmevel.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melmevel.R;
import com.melmevel.activity.ChatImageViewActivity;
import com.melmevel.model.ChatMessageImageItem;
import com.melmevel.utils.ImageUtils;

import java.util.ArrayList;

public class ChatMessageImagesGridAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ChatMessageImageItem> imagesData;
	private static final String TAG = "ChatMsgImgGridAdaptr";

	public ChatMessageImagesGridAdapter(Context c, ArrayList<ChatMessageImageItem> imgs) {
		context = c;
		imagesData = imgs;
	}

	@Override
	public int getCount() {
		int ctCount = 0;
		// Returns 0 when no list was given, which leaves the grid empty.
		if (imagesData != null) {
			Log.d(TAG,"" + imagesData.size());
			ctCount = imagesData.size(); 
		}

		return ctCount;
	}

	@Override
	public Object getItem(int position) {
		return imagesData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0 regardless of position.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(context);
			// Cells are square, sized from a dimension resource, with a grey background visible
			// until the image loads.
			int itemSize = context.getResources().getDimensionPixelSize(R.dimen.chat_attach_image_grid_cell_size);
			imageView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(0, 0, 0, 0);
			imageView.setBackgroundColor(context.getResources().getColor(R.color.image_grid_background_grey));
		} else {
			imageView = (ImageView) convertView;
		}
		ChatMessageImageItem item = imagesData.get(position);
		// The image is loaded on every bind, since a recycled cell would otherwise keep showing
		// its previous image.
		ImageUtils.getInstance().loadImage(context, imageView, item.url, ImageUtils.IMAGE_SIZE_SMALL, ImageView.ScaleType.CENTER_CROP);
		Log.d(TAG,"load url:" + item.url);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ChatImageViewActivity.class);
				// The URL list is rebuilt on each tap from the current data in adapter order, so
				// position_in_list indexes directly into it.
				ArrayList<String> urls = new ArrayList<String>();
				for (int i=0; i<imagesData.size(); i++) {
					urls.add((imagesData.get(i)).url);
				}
				intent.putStringArrayListExtra("image_urls_list", urls);
				intent.putExtra("position_in_list", position);
				context.startActivity(intent);
			}
		});
		return imageView;
	}

}
