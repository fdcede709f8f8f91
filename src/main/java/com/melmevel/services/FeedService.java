/*
 * Handles two intent actions for feed caching. The load action preloads feeds into the cache on
 * the service's own worker thread. The update action starts a separate background-priority thread
 * that fetches one section's feeds, merges them into the cache and broadcasts the number returned
 * by that cache update. Actions are matched against string resources, so senders must use the same
 * resource strings.
 */
package com.melmevel.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.data.FeedsCacheHelper;
import com.splunk.mint.Mint;

import java.util.ArrayList;

/**
 * 
 * Service that preloads feeds into the cache or updates the cached feeds of a section.
 * 
 */
public class FeedService extends IntentService {
	private static final String TAG = "FeedService";

	public static final String ARGS_SECTION_ID = "args_section_id";
	public static final String ARGS_UPDATE_FEEDS = "args_update_feeds";
	public static final String UPDATE_FEEDS_NOTIFICATION = "com.melmevel.activity.CategoryActivity";

	/**
	 * The application context, taken once per service instance, is shared with the update thread
	 * so cache calls do not depend on the service's own context.
	 */
	private Context context = EumakhApplication.getContext();

	public FeedService() {
		super("FeedService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with no action are ignored, and any action other than the two resource strings
		// also falls through silently.
		if (null != intent && intent.getAction() != null) {
			if (intent.getAction().equals(getString(R.string.service_action_load))) {
				FeedsCacheHelper.preloadFeedsIntoCache(context);
			} else if (intent.getAction().equals(getString(R.string.service_action_update))) {
				// If the extra is missing, sectionId is null and is passed on unchanged to the
				// cache helper.
				String sectionId = intent.getStringExtra(ARGS_SECTION_ID);
				CacheNewFeedsThread cacheNewFeedsThread = new CacheNewFeedsThread(sectionId);
				// The update runs on its own thread, so onHandleIntent returns without waiting for
				// the fetch or the broadcast.
				cacheNewFeedsThread.start();
			}
		}
	}

	private class CacheNewFeedsThread extends Thread {
		private String sectionId;

		public CacheNewFeedsThread(String sectionId) {
			this.sectionId = sectionId;
		}

		@Override
		public void run() {
			try {
				// Set the default priority to background
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

				ArrayList<NewsItem> items = FeedsCacheHelper.getFeeds(sectionId);
				// A null result means no cache write and no broadcast.
				if (null != items) {
					int diff = FeedsCacheHelper.getUpdateFeedsIntoCache(context, sectionId, items);
					
					// Notify about the update
					Intent intent = new Intent(UPDATE_FEEDS_NOTIFICATION);
					// Receivers read the value returned by getUpdateFeedsIntoCache under
					// ARGS_UPDATE_FEEDS.
					intent.putExtra(ARGS_UPDATE_FEEDS, diff);
					sendBroadcast(intent);
				}
			} catch (Exception e) {
				// Any failure in fetching, caching or broadcasting ends the thread after being
				// logged, so no broadcast is sent for that update.
				Mint.logException(e);
				e.printStackTrace();
			}
		}
	}

}
