/*
 * Shows a list of NewsItem objects as search_item rows in a list view, one row per entry. getView
 * reuses recycled rows through a ViewHolder stored in the row's tag, then fills the thumbnail,
 * title, relative time and type label from the item at that position. Each row is then passed to
 * FeedButtonUtils, and the view it returns is the one the list displays.
 */
package com.melmevel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevel.data.DatabaseHandler;
import com.melmevel.utils.FeedButtonUtils;
import com.melmevel.utils.ImageUtils;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.TimeUtils;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private ArrayList<NewsItem> items;
	private DatabaseHandler database;
	
	/**
	 * Holds the child views found once when a row is inflated, so a recycled row skips the
	 * findViewById lookups.
	 */
	public class ViewHolder {
		ImageView thumbnailImageView;
		TextView titleView;
		TextView datetimeView;
		TextView typeView;
	}
	
	public SearchAdapter(Context context, ArrayList<NewsItem> items) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.items = items;
		
		this.database = EumakhApplication.getApplication(context).getDatabaseHandler();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with a null parent means the list does not apply the row root's layout
			// parameters while inflating.
			convertView = inflater.inflate(R.layout.search_item, null);
			
			holder = new ViewHolder();
			holder.thumbnailImageView = (ImageView) convertView.findViewById(R.id.searchItemImage);
			holder.titleView = (TextView) convertView.findViewById(R.id.searchItemTitle);
			holder.datetimeView = (TextView) convertView.findViewById(R.id.searchItemDateTime);
			holder.typeView = (TextView) convertView.findViewById(R.id.searchItemType);
			
			convertView.setTag(holder);
		} else {
			// A recycled row always carries the holder set on it when it was first inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		
		NewsItem item = items.get(position);
		
		// images load asynch (lazy load)
		ImageUtils.getInstance().loadImage(context, holder.thumbnailImageView, item.getThumbnailUrl(), ImageUtils.IMAGE_SIZE_SMALL, ImageView.ScaleType.CENTER_CROP);
		holder.thumbnailImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		holder.titleView.setText(item.getTitle());
		
		// The item's date string is turned into relative text for the current context instead of
		// being shown as stored.
		String formatTime = TimeUtils.getRelativeTimeFormat(item.getDateString(), context);
		holder.datetimeView.setText(formatTime);
		holder.typeView.setText(NewsItemTypeEnum.getDisplayText(context, item.getType()));
		
		// The list displays the view returned here rather than convertView directly; the item and
		// position are passed along with a null argument.
		return FeedButtonUtils.getInstance().setupFeedButton(this, convertView, item, null, position);
	}
}
