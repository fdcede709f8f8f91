/*
 * Shows a list of top shared news items, one row each with thumbnail, title, source and category,
 * reusing rows through a ViewHolder. The image is hidden when there is no thumbnail URL. The
 * source name is cut to the text before its first dash. The category is shown through a string
 * resource looked up by name, falling back to the raw category id. The filled row goes to
 * FeedButtonUtils.setupShareImageButton with a fixed label, and the view it returns is what the
 * list shows.
 */
package com.melmevel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.utils.FeedButtonUtils;
import com.melmevel.utils.ImageUtils;

import java.util.ArrayList;

public class TopSharedListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private ArrayList<NewsItem> topSharedList;

	public TopSharedListAdapter(final Context context, final ArrayList<NewsItem> topSharedList) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.topSharedList = topSharedList;
	}

	@Override
	public int getCount() {
		return topSharedList.size();
	}

	@Override
	public Object getItem(final int position) {
		return topSharedList.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.top_shared_item, null);

			holder = new ViewHolder();
			holder.layout = (LinearLayout) convertView.findViewById(R.id.top_shared_layout);
			holder.image = (ImageView) convertView.findViewById(R.id.top_shared_image);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.source = (TextView) convertView.findViewById(R.id.source);
			holder.section = (TextView) convertView.findViewById(R.id.section);
			holder.btnShare = (LinearLayout) convertView.findViewById(R.id.feed_item_image_layout);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		NewsItem item = topSharedList.get(position);
	
		String url = item.getThumbnailUrl();
		// An empty URL is treated like a missing one, so no load is started for it.
		if (url != null && url.length() > 0) {
			ImageUtils.getInstance().loadImage(context, holder.image, url, ImageUtils.IMAGE_SIZE_MID, ImageView.ScaleType.CENTER_CROP);
			holder.image.setVisibility(View.VISIBLE);
		
		} else {
			holder.image.setVisibility(View.GONE);
		}

		if (item.getSourceName() != null) {
			String sourceName = item.getSourceName();
			try {
				// Example: "Some Source - Sports" splits to "Some Source " and trims to "Some
				// Source"; a name with no dash is kept whole, and the catch shows the untrimmed
				// name.
				sourceName = item.getSourceName().split("-")[0].trim();
				holder.source.setText(sourceName);
			} catch (Exception e) {
				holder.source.setText(sourceName);
			}
		} else {
			// Cleared so a recycled row does not keep the previous item's source.
			holder.source.setText("");
		}
		holder.title.setText(item.getTitle());


		if (item.getItemCategory() != null) {
			// The category "world-news" maps to the string resource "category_world_news". If that
			// resource does not exist, getIdentifier returns 0 and the category id is shown.
			String postfix = "_" + item.getItemCategory().replace("-", "_");
			String stringResName = "category" + postfix;
			int nameResId = context.getResources().getIdentifier(stringResName, "string", context.getApplicationInfo().packageName);
			String sectionName = nameResId != 0 ? context.getString(nameResId) : item.getItemCategory();
			holder.section.setText(sectionName);
		}

		return FeedButtonUtils.getInstance().setupShareImageButton(context, convertView, item, "top shared yesterday share button");
	}

	/**
	 * Static, so each holder carries no reference to the adapter; it caches the row's views once
	 * per inflated row.
	 */
	static class ViewHolder {
		LinearLayout layout;
		LinearLayout btnShare;
		ImageView image;
		TextView title;
		TextView source;
		TextView section;
	}
}
