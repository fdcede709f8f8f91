/*
 * Parses the item's image list once in onCreate and keeps it in a field that both the grid adapter
 * and the tap handler read. Grid positions are therefore indexes into the same array whose images
 * the viewer opens, and the whole item is passed on rather than the parsed array.
 */
package com.melmevel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.utils.ImageUtils;
import com.melmevel.utils.SizeUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An image group as a grid of its images ("ARGS_FEED_ITEM"; the item's thumbnail holds them as
 * a JSON array of {url}). A tap opens the group's images as a pager at that image.
 */
public class ImageListFragment extends Fragment {
	private NewsItem item;
	private JSONArray images;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		item = (NewsItem) getArguments().getSerializable("ARGS_FEED_ITEM");
		try {
			// If the string does not parse as a JSON array, the images list is left empty and the
			// grid shows no cells.
			images = new JSONArray(item.getThumbnailUrl());
		} catch (JSONException e) {
			images = new JSONArray();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridView grid = (GridView) inflater.inflate(R.layout.image_list_fragment, container, false);
		// The cell height is the first value from SizeUtils.getScreenSize divided by 3, using
		// integer division. For example, 1080 gives 360 and 1000 gives 333.
		final int cellSize = SizeUtils.getScreenSize(getActivity())[0] / 3;
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return images.length();
			}

			@Override
			public Object getItem(int position) {
				// optJSONObject returns null for an entry that is not a JSON object.
				return images.optJSONObject(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView imageView = (ImageView) convertView;
				if (imageView == null) {
					imageView = new ImageView(getActivity());
					// The cell's width fills its column while its height is fixed at cellSize.
					imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellSize));
					imageView.setBackgroundColor(getResources().getColor(R.color.feed_image_view_bg));
				}
				// The image is loaded for reused views too, so each bind requests the url for its
				// own position. A missing "url" key yields an empty string.
				ImageUtils.getInstance().loadImage(getActivity(), imageView,
						images.optJSONObject(position).optString("url"), ImageUtils.IMAGE_SIZE_MID, ImageView.ScaleType.CENTER_CROP);
				return imageView;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), ContentViewActivity.class);
				intent.putExtra("EXTRA_LAUNCHER_TYPE", ContentViewActivity.CONTENT_LAUNCHER_TYPE_IMAGE_GROUP);
				intent.putExtra("item", item);
				// The grid position equals the array index, so the viewer starts at the tapped
				// image.
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});
		return grid;
	}
}
