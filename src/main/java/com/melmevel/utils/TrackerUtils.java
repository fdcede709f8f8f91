/*
 * Sends analytics through four pieces. A lazily created Google Analytics tracker is shared through
 * a static instance. Ad clicks are reported to sendTransaction and as a TrackingProvider event. A
 * device identifier is derived from telephony and settings IDs. TimeTracker times an operation and
 * reports it once as a Google Analytics timing hit. The category, action and timer-name constants
 * are labels passed with these events.
 */
package com.melmevel.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.api.TrackingProvider;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.segment.analytics.Properties;

import java.util.UUID;

public class TrackerUtils {

	public static final String TRACKER_CATEGORY_EVENT = "Events & Tweets";
	public static final String TRACKER_CATEGORY_OTHER_APPS = "Other Kpop Apps";
	public static final String TRACKER_CATEGORY_NOTIFICATIONS = "Notifications";
	public static final String TRACKER_CATEGORY_MERCHANDISE = "Merchandise";
	public static final String TRACKER_CATEGORY_FLOATING_AD = "Floating Ad";

	public static final String TRANS_CATEGORY_ADS = "Ads";
	public static final String TRANS_CATEGORY_MERCHANDISE = "Merchandise";

	public static final String TRACKER_ACTION_ITEM_CLICKED = "Item Clicked";
	public static final String TRACKER_ACTION_PAGE_OPENED = "Page Opened";
	public static final String TRACKER_ACTION_AD_SHOW = "Show";
	public static final String TRACKER_ACTION_AD_OPENED = "Open Link";
	public static final String TRACKER_ACTION_AD_CLOSE = "Close";
	public static final String TRACKER_ACTION_AD_CLICK = "Click";

	// timer events
	public static final String TRACKER_TIMER_FEED_LOAD = "Feed Load";
	public static final String TRACKER_TIMER_NEWS_LOAD = "News Load";
	public static final String TRACKER_TIMER_IMAGE_LOAD = "Image Load";
	public static final String TRACKER_TIMER_VIDEO_LOAD = "Video Load";
	
	/**
	 * Revenue per ad click, sent both as the transaction value and as the "revenue" property of
	 * the tracked event.
	 */
	public static final double ADS_PAY_PER_CLICK = 0.05;
	
	// 0.15% pay per click
	public static final double MERCHANDISE_PAY_PER_CLICK_RATE = 0.0015;

	private Tracker googleTracker;
	private static TrackerUtils instance;

	/**
	 * The first call creates the instance and its tracker from the global_tracker XML
	 * configuration, with advertising-ID collection on; later calls return the same tracker.
	 */
	public static Tracker getGoogleTracker() {
		if (instance == null) {
			instance = new TrackerUtils();

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(EumakhApplication.getContext());
			instance.googleTracker = analytics.newTracker(R.xml.global_tracker);
			instance.googleTracker.enableAdvertisingIdCollection(true);
		}

		return instance.googleTracker;
	}

	public static void trackAdsClickTransaction(Context context) {
		String affiliation = "AdMob";
		String productId = "ads_click";
		String productName = "Ads click";
		
		sendTransaction(context, affiliation, TRANS_CATEGORY_ADS, productId, productName, ADS_PAY_PER_CLICK);
		
		Properties props = new Properties();
		props.put("revenue", ADS_PAY_PER_CLICK);
		TrackingProvider.track("Clicked advertisement", props);
	}

	public static void sendTransaction(Context context, String affiliation, String productCategory, String productId, String productName, double revenue) {
	}

	public static String getUniqueDeviceID(Context context) {
		TelephonyManager tm = (TelephonyManager) ((ContextWrapper) context).getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null ID into the text "null", so hashCode is never called
		// on null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();

		androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// The UUID's high 64 bits come from the Android ID's hash, and the low 64 bits combine the
		// device ID hash, shifted into the upper 32 bits, with the SIM serial hash. The same three
		// inputs always give the same string.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

		return deviceUuid.toString();
	}
	
	public static class TimeTracker {
		private String name;
		/**
		 * Both times default to construction time, so calling stop without start measures from
		 * when the tracker was created.
		 */
		private long startTime = System.currentTimeMillis();
		private long endTime = System.currentTimeMillis();
		private long elaspedTime = 0;
		private boolean completed = false;

		public TimeTracker(String name) {
			this.name = name;
		}

		public TimeTracker start() {
			startTime = System.currentTimeMillis();
			return this;
		}

		public TimeTracker stop() {
			// completed makes stop report only once. If sending throws, completed stays false, so
			// a later stop recomputes the time and tries again.
			if (!completed) {
				try {
					endTime = System.currentTimeMillis();
					elaspedTime = endTime - startTime;

					Tracker tracker = TrackerUtils.getGoogleTracker();

					tracker.send(new HitBuilders.TimingBuilder()
					// Timing category
							.setCategory(null)
							// Timing interval in milliseconds
							.setValue(elaspedTime).setVariable(name)
							// Timing label
							.setLabel(null).build());

					Log.d("TimeTracker", "Timer " + name + " complete, elaspedTime=" + elaspedTime + "ms");
					completed = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return this;
		}
	}
}
