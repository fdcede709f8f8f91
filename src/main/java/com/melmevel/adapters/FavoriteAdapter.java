/*
 * Binds a list of saved news items to list rows, reusing each row through a ViewHolder stored in
 * the row's tag. For each row, getView picks how to show the image from the item's type. Twitter
 * and Facebook items get a circular avatar from the source image. Image groups get the first entry
 * of a JSON array held in the thumbnail field. Any other item gets its thumbnail, or the image
 * block is hidden when there is none. The filled row then goes to FeedButtonUtils together with
 * this adapter and the list, and the view it returns is what the list shows.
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
import com.melmevel.utils.NewsItemTypeEnum;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private static final int DRAWABLE_FAVORITE = R.drawable.feed__favorite;
	/**
	 * Held by reference, so changes made to the caller's list show at the next getCount or getView
	 * without a copy being made here.
	 */
	private ArrayList<NewsItem> favoritesList;

	public FavoriteAdapter(final Context context, final ArrayList<NewsItem> favoritesList) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.favoritesList = favoritesList;
	}

	@Override
	public int getCount() {
		return favoritesList.size();
	}

	@Override
	public Object getItem(final int position) {
		return favoritesList.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The id is simply the position, so an id does not follow an item when the list is
		// reordered or shrinks.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			// Holder lookups run only when a row is first inflated; later binds of the same row
			// reuse the cached views from the tag.
			convertView = inflater.inflate(R.layout.favorite_item, null);

			holder = new ViewHolder();
			holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.favoriteImage);
			holder.thumbnailImageView = (ImageView) convertView.findViewById(R.id.thumbnailImage);
			holder.avatarImageView = (ImageView) convertView.findViewById(R.id.avatarImage);
			holder.titleView = (TextView) convertView.findViewById(R.id.favoriteTitle);
			holder.descView = (TextView) convertView.findViewById(R.id.favoriteDescription);
			holder.typeView = (TextView) convertView.findViewById(R.id.favoriteType);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		NewsItem item = favoritesList.get(position);

		// Each branch sets the image block's visibility and picks avatar or thumbnail, because a
		// recycled row still carries the visibility set for its previous item.
		if (item.getType().equals(NewsItemTypeEnum.TWITTER.getType()) || item.getType().equals(NewsItemTypeEnum.FACEBOOK.getType())) {
			String url = item.getSourceImage();
			ImageUtils.getInstance().loadCircleImage(context, holder.avatarImageView, url, ImageUtils.IMAGE_SIZE_SMALL);
			holder.imageLayout.setVisibility(View.VISIBLE);
			setFavoriteImage(holder, true);
		} else if (item.getType().equals(NewsItemTypeEnum.IMAGE_GROUP.getType())) {
			try {
				// The thumbnail field is parsed as a JSON array of objects with a "url" key, and
				// only the first object is shown; an empty or malformed array ends in the catch
				// below, so no image is loaded for that row.
				JSONArray jArray = new JSONArray(item.getThumbnailUrl());
				JSONObject obj = jArray.getJSONObject(0);
				ImageUtils.getInstance().loadImage(context, holder.thumbnailImageView, obj.getString("url"), ImageUtils.IMAGE_SIZE_SMALL,
						ImageView.ScaleType.CENTER_CROP);
				holder.imageLayout.setVisibility(View.VISIBLE);
				setFavoriteImage(holder, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			String url = item.getThumbnailUrl();
			if (url != null) {
				ImageUtils.getInstance().loadImage(context, holder.thumbnailImageView, url, ImageUtils.IMAGE_SIZE_SMALL, ImageView.ScaleType.CENTER_CROP);
				holder.imageLayout.setVisibility(View.VISIBLE);
				setFavoriteImage(holder, false);
			} else {
				// Hiding the container is enough here, so the avatar and thumbnail visibilities
				// inside it are left as they are.
				holder.imageLayout.setVisibility(View.GONE);
			}
		}
		holder.titleView.setText(item.getTitle());
		holder.descView.setText(item.getSourceName());
		holder.typeView.setText(NewsItemTypeEnum.getDisplayText(context, item.getType()));

		// The helper is given the adapter, the backing list and the position along with the row,
		// and its return value replaces convertView as the result.
		return FeedButtonUtils.getInstance().setContext(context).setupFeedButton(this, convertView, item, favoritesList, position);
	}

	/**
	 * Shows exactly one of the two image views: the avatar when the flag is true, for social
	 * items, and the thumbnail otherwise.
	 */
	private void setFavoriteImage(final ViewHolder holder, final boolean isSocialType) {
		if (isSocialType) {
			holder.avatarImageView.setVisibility(View.VISIBLE);
			holder.thumbnailImageView.setVisibility(View.GONE);
		} else {
			holder.avatarImageView.setVisibility(View.GONE);
			holder.thumbnailImageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Caches the row's child views so findViewById runs once per inflated row; it is attached with
	 * setTag and read back with getTag.
	 */
	public class ViewHolder {
		ImageView thumbnailImageView;
		ImageView avatarImageView;
		LinearLayout imageLayout;
		TextView titleView;
		TextView descView;
		TextView typeView;
	}
}
