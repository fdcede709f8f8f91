package com.melmevel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;

import com.melmevel.R;

/**
 * Screen sizes and dp/px conversions.
 */
public class SizeUtils {

	/**
	 * @return {width, height} of the screen in pixels
	 */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	public static int convertDipToPixels(Context context, float dips) {
		return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int converPixelToDips(Context context, int pixels) {
		return (int) (pixels / context.getResources().getDisplayMetrics().density);
	}

	public static int getStatusBarHeight(Context context) {
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
	}

	public static int getActionBarDefaultHeight(Context context) {
		TypedArray attrs = context.getTheme().obtainStyledAttributes(new int[] { R.attr.actionBarSize });
		int height = attrs.getDimensionPixelSize(0, convertDipToPixels(context, 56));
		attrs.recycle();
		return height;
	}

	/**
	 * The height a feed page gets: the screen less the status bar, the action bar and the tab
	 * strip.
	 */
	public static int getFeedsPageHeight(Context context) {
		return getScreenSize(context)[1] - getStatusBarHeight(context) - getActionBarDefaultHeight(context)
				- context.getResources().getDimensionPixelSize(R.dimen.tab_height);
	}

	/**
	 * The width of a feed card: the screen less the feed's side padding.
	 */
	public static int getFeedItemWidth(Context context) {
		return getScreenSize(context)[0]
				- context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_horizontal) * 2;
	}
}
