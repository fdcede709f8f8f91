/*
 * Shows a JSON array of images as ViewPager pages, one page per object holding url, width and
 * height. instantiateItem inflates a page, sizes its loading panel with setupLoadingPanel, starts
 * the image load through ImageUtils, and caches the view by position. destroyItem removes the view
 * from both the pager and the cache.
 */
package com.melmevel;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melmevel.utils.ImageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageGroupViewPagerAdapter extends PagerAdapter {
	private JSONArray jsonArray;
	private Context context;
	private LayoutInflater inflater;
	private SparseArray<View> pageViews;

	public ImageGroupViewPagerAdapter(Context con, JSONArray jArray) {
		context = con;
		jsonArray = jArray;
		pageViews = new SparseArray<View>();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null array shows no pages.
		int size = 0;

		if (jsonArray != null) {
			Log.d("ImageGroupViewPager", "group count = " + jsonArray.length());
			size = jsonArray.length();
		}

		return size;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position) {

		View view = null;

		// A cached page is returned as is and not added to the container again.
		if (pageViews.get(position) != null)
			view = pageViews.get(position);
		else {
			// Inflated without a parent and added to the pager below, so container must be a
			// ViewPager.
			view = inflater.inflate(R.layout.image_group_item_view, null);

			ImageView imageView = (ImageView) view
					.findViewById(R.id.imageGroupImageView);


			View loadingPanelView = view.findViewById(R.id.loadingPanel);

			setupLoadingPanel(loadingPanelView, position, container);

			try {

				JSONObject jObj = (JSONObject) jsonArray.get(position);
				String imageUrl = jObj.getString("url");
				ImageUtils.getInstance().loadImage(context, imageView, imageUrl, ImageUtils.IMAGE_SIZE_MID,
						ImageView.ScaleType.FIT_CENTER);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} catch (JSONException e) {
				// A malformed entry leaves the image unloaded, but the page is still cached and
				// added.
				e.printStackTrace();
			}

			pageViews.put(position, view);

			((ViewPager) container).addView(view);
		}

		return view;
	}

	/**
	 * Fits the loading panel to the image's aspect ratio inside the container minus padding on
	 * both sides. E.g. a 1000x800 area and a 500x500 image: the width factor 2 would give a height
	 * of 1000, which exceeds 800, so the height factor 1.6 is used and the panel becomes 800x800.
	 */
	private void setupLoadingPanel(View view, int position, View container) {
		int horizontalPadding = context.getResources().getDimensionPixelOffset(
				R.dimen.image_group_item_view_horizontal_padding) * 2;
		int verticalPadding = context.getResources().getDimensionPixelOffset(
				R.dimen.image_group_item_view_vertical_padding) * 2;
		int containerWidth = (container.getWidth() - horizontalPadding);
		int containerHeight = (container.getHeight() - verticalPadding);

		int imageOriginalWidth;
		int imageOriginalHeight;

		try {
			JSONObject imgObj = (JSONObject) jsonArray.get(position);

			imageOriginalWidth = imgObj.getInt("width");
			imageOriginalHeight = imgObj.getInt("height");

		} catch (JSONException e) {
			e.printStackTrace();
			// Without width or height the panel simply fills the padded container.
			imageOriginalWidth = containerWidth;
			imageOriginalHeight = containerHeight;
		}

		float scaleWidthFactor = (float) containerWidth
				/ (float) imageOriginalWidth;
		float scaleHeightFactor = (float) containerHeight
				/ (float) imageOriginalHeight;
		int finalWidth, finalHeight;
		if ((imageOriginalHeight * scaleWidthFactor) <= containerHeight) {
			finalWidth = containerWidth;
			finalHeight = (int) (imageOriginalHeight * scaleWidthFactor);
		} else {
			finalWidth = (int) (imageOriginalWidth * scaleHeightFactor);
			finalHeight = containerHeight;
		}

		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = finalWidth;
		params.height = finalHeight;
		view.setLayoutParams(params);

		Log.d("ImageGroupViewPager", "image group view pager adapter, w="
				+ finalWidth + ",h=" + finalHeight);

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

		View view = (View) object;

		container.removeView(view);

		// With the cache entry gone, the page is inflated and loaded again when it returns.
		pageViews.remove(position);

	}

}
