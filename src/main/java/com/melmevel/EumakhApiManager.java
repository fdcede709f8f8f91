package com.melmevel;

import android.util.Log;

import com.melmevel.api.EumakhApi;
import com.melmevel.api.FeedProvider;
import com.melmevel.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ResourceService's feed loader: fetches a category's items from the app server on a thread of
 * its own and reports them through ResourceInterface. The "Pics" category is the image list; any
 * other is the feed, "Latest" in latest order.
 */
public class EumakhApiManager {
	private static final String TAG = "EumakhApiManager";
	private static final int LOAD_LIMIT = 20;

	private final ResourceInterface listener;

	public EumakhApiManager(ResourceInterface listener) {
		this.listener = listener;
	}

	/**
	 * Loads the newest items of category[0]; they are reported with offset -1, as new items.
	 */
	public void load(final String[] category) {
		start(category[0], -1, 0);
	}

	/**
	 * Loads items of categoryAndFilter[0] older than dateMillis from the offset, or, for a negative
	 * offset, the items newer than dateMillis.
	 */
	public void loadMoreFeedItems(final String[] categoryAndFilter, final int offset, final long dateMillis) {
		start(categoryAndFilter[0], offset, dateMillis);
	}

	private void start(final String category, final int offset, final long dateMillis) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray items = fetch(category, offset, dateMillis);
					if (items == null) {
						listener.reportError(ResourceService.ERROR_TYPE_INTERNET, "The server could not be reached.", null);
						listener.fullLoadComplete(false);
					} else {
						listener.eumakhFeedLoaded(items, category, offset);
					}
				} catch (Exception e) {
					Log.e(TAG, "Loading " + category + " failed", e);
					listener.reportError(ResourceService.ERROR_TYPE_GENERAL, "The feed could not be read.", e.toString());
					listener.fullLoadComplete(false);
				}
			}
		}).start();
	}

	private JSONArray fetch(String category, int offset, long dateMillis) throws Exception {
		if ("Pics".equals(category)) {
			return new EumakhApi().setOffset(Math.max(offset, 0)).setLimit(LOAD_LIMIT).getImages();
		}
		String date = dateMillis > 0 ? TimeUtils.getDateCurrentTimeZone(dateMillis) : "";
		FeedProvider provider = new FeedProvider();
		provider.setLimit(LOAD_LIMIT);
		JSONObject result = provider.getFeeds("all", "Latest".equals(category) ? "latest" : "popular",
				Math.max(offset, 0), offset < 0 ? date : "", offset < 0 ? "" : date, null, null, null, null);
		return result == null ? null : result.getJSONArray("feed");
	}
}
