/*
 * Runs a background service that clients drive with Messenger messages. IncomingHandler adds reply
 * messengers to a static list shared by every instance. It turns load requests into calls on the
 * static EumakhApiManager or on WebManager. Results come back through the ResourceInterface
 * callbacks, which store feed items, HTML and thumbnails in DatabaseHandler and broadcast result
 * messages to every registered client. loadInProgress and fullLoadInProgress are set when a load
 * starts and cleared in fullLoadComplete. Preferences decide whether an inexact repeating alarm
 * aimed at this service is scheduled or cancelled.
 */
package com.melmevel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.melmevel.data.DatabaseHandler;
import com.melmevel.resource.web.WebManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * It posts various messages to clients, notifying of events like errors and loading
 * complete. Notice that several clients can be listening to events at the same time. Among the events:
 * - MSG_ERROR - Error report (bundle with error type, message and error)
 * - MSG_LOAD_NEW_COMPLETE - Load new articles complete
 * - MSG_CLIENT_REGISTERED - Client registered
 */
public class ResourceService extends Service implements ResourceInterface {
	// Service message IDs
	static public final int MSG_REGISTER_CLIENT = 1;
	static public final int MSG_UNREGISTER_CLIENT = 2;
	static public final int MSG_CLIENT_REGISTERED = 3;
	static public final int MSG_LOAD_DATA = 4;
	static public final int MSG_LOAD_NEW_COMPLETE = 5;
	static public final int MSG_CATEGORY_LOADED = 6;
	static public final int MSG_ERROR = 7;
	static public final int MSG_STOP_DATA_LOAD = 9;
	static public final int MSG_RSS_LOAD_COMPLETE = 10;
	static public final int MSG_LOAD_ARTICLE = 11;
	static public final int MSG_LOAD_THUMB = 12;
	static public final int MSG_LOAD_IMAGE = 13;
	static public final int MSG_THUMB_LOADED = 14;
	static public final int MSG_ARTICLE_LOADED = 15;
	static public final int MSG_NOW_LOADING = 16;
	static public final int MSG_UPDATE_LOAD_PROGRESS = 18;
	static public final int MSG_LOAD_CATEGORY = 19;
	static public final int MSG_IMAGE_LOADED = 25;
	static public final int MSG_LOADING_DATA = 26;
	static public final int MSG_LOAD_MAIN_MENU = 29;

	static public final int DEFAULT_ITEM_LOAD_LIMIT = 4;

	static public final String PREFKEY_LOAD_IN_BACKGROUND = "loadInBackground";
	static public final String PREFKEY_LOAD_INTERVAL = "loadInterval";
	static public final String PREFKEY_RTC_WAKEUP = "rtcWakeup";
	/**
	 * Must match one of the interval keys tested in updateSettings; any unknown key also ends up
	 * at one hour.
	 */
	static public final String DEFAULT_LOAD_INTERVAL = "1_hour";
	static public final boolean DEFAULT_LOAD_IN_BACKGROUND = true;
	static public final boolean DEFAULT_RTC_WAKEUP = true;

	// Keys to use for bundle
	static public final String KEY_FILTER_STRING = "feedFilterString";
	static public final String KEY_FILTER = "filter";
	static public final String KEY_CATEGORY = "category";
	static public final String KEY_ITEM_URL = "url";
	static public final String KEY_ITEM_CONTENT_ID = "contentId";
	static public final String KEY_IMAGE_BYTES = "imageBytes";
	static public final String KEY_ERROR_TYPE = "type";
	static public final String KEY_ERROR_ERROR = "error";
	static public final String KEY_ERROR_MESSAGE = "message";

	/**
	 * reportError sends the chosen type to clients under KEY_ERROR_TYPE; both offline paths use
	 * ERROR_TYPE_INTERNET.
	 */
	static public final int ERROR_TYPE_GENERAL = 0;
	static public final int ERROR_TYPE_INTERNET = 1;
	static public final int ERROR_TYPE_FATAL = 2;

	/**
	 * Static, so registrations outlive a single service instance; sends address clients by their
	 * index in this list.
	 */
	private static ArrayList<Messenger> clients = new ArrayList<Messenger>();
	WebManager webManager;
	DatabaseHandler database;
	/**
	 * onBind hands out this messenger's binder. Its handler runs on the looper of the thread that
	 * builds the service.
	 */
	final Messenger messenger = new Messenger(new IncomingHandler());
	public boolean loadInProgress;
	public boolean fullLoadInProgress;
	/**
	 * Progress counters: itemsDownloaded grows by one per non-specific download, and
	 * rssLoadComplete resets both to zero.
	 */
	int totalItemsToDownload;
	int itemsDownloaded;
	/**
	 * Replaced in every onCreate, so the static getter returns the manager bound to the newest
	 * instance.
	 */
	static EumakhApiManager eumakhApiManager;

	// Broadcasts
	BroadcastReceiver broadcastReceiver;

	// Preferences
	SharedPreferences settings;
	SharedPreferences.OnSharedPreferenceChangeListener settingsChangedListener;

	public synchronized void setDatabase(DatabaseHandler database) {
		this.database = database;
	}

	public synchronized DatabaseHandler getDatabase() {
		return database;
	}

	public synchronized void setWebManager(WebManager webManager) {
		this.webManager = webManager;
	}

	public synchronized WebManager getWebManager() {
		return this.webManager;
	}

	/**
	 * Both flags stay true until fullLoadComplete clears them. While loadInProgress is set,
	 * unregistering the last client does not stop the service.
	 */
	void loadData() {
		if (isOnline()) {
			sendMsgToAll(MSG_NOW_LOADING, null);
			loadInProgress = true;
			fullLoadInProgress = true;
			Log.v("ResourceService", "Full load in progress start");
			String[] category = getFilter();			
			sendMsgToAll(MSG_LOADING_DATA, null);
			eumakhApiManager.load(category);
		} else
			reportError(ERROR_TYPE_INTERNET, "There is no internet connection.", null);
	}

	/**
	 * Static one-element array holding the current category; getFilter falls back to "Latest"
	 * until setFilter runs.
	 */
	private static String[] filterCategory;

	private String[] getFilter() {
		if (filterCategory == null) {
			filterCategory = new String[] { "Latest" };
		}
		Log.d("ResourceService", "Got filter=" + filterCategory[0]);
		return filterCategory;
	}

	public void setFilter(String filter) {
		filterCategory = new String[1];
		// An empty filter resets to "Latest", so element 0 always holds a name.
		if (EumakhApplication.isEmpty(filter)) {
			filterCategory[0] = "Latest";
		} else {
			filterCategory[0] = filter;
		}
	}

	String getItemVideoId(String contentId) {
		return database.getVideoId(contentId);
	}

	/**
	 * Type code 2 matches the article-HTML branch of itemDownloadComplete.
	 */
	void loadArticle(String contentId) {
		Log.v("loadArticle", "hello!");
		String url = database.getUrl(contentId);
		String type = database.getItemType(contentId);
		webManager.loadNow(url, 2, contentId, type);
	}

	/**
	 * Picks the time cutoff passed to the feed manager. A non-negative offset with year -1 uses
	 * the current time. A non-negative offset with a year uses midnight after that day. A negative
	 * offset uses the newest stored time for the filter, or for the category when the filter is
	 * null.
	 */
	void loadMoreCategoryItems(String[] categoryAndFilter, int offset, int year, int month, int day) {
		if (isOnline()) {
			try {
				long dateMillis;
				if (offset >= 0) {
					if (year == -1) {
						Date date = new Date();
						dateMillis = date.getTime();
					} else {
						Calendar cal = Calendar.getInstance();
						// Calendar is lenient by default, so hour 24 rolls over: day 5 at 24:00
						// becomes day 6 at 00:00.
						cal.set(year, month, day, 24, 0, 0); // next day
						dateMillis = cal.getTimeInMillis();
					}
				} else {
					if (categoryAndFilter[1] != null) {
						dateMillis = database.getLastDateTimeByCategory(categoryAndFilter[1]);
					} else {
						dateMillis = database.getLastDateTimeByCategory(categoryAndFilter[0]);
					}
				}

				sendMsgToAll(MSG_NOW_LOADING, null);
				// Only loadInProgress is set here; fullLoadInProgress is left to loadData.
				loadInProgress = true;

				eumakhApiManager.loadMoreFeedItems(categoryAndFilter, offset, dateMillis);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			reportError(ERROR_TYPE_INTERNET, "There is no internet connection.", null);
	}

	void stopDataLoad() {
		getWebManager().stopDownload();
	}

	void updateLastLoadTime() {
		SharedPreferences.Editor editor = settings.edit();
		// Stored in whole seconds, not milliseconds; for example 1,500,000 ms becomes 1500.
		long now = (long) Math.floor(new Date().getTime() / 1000);
		editor.putLong("lastLoadTime", now);
		editor.commit();
	}

	/**
	 * A failed send is only logged; the client stays registered.
	 */
	void sendMsg(Messenger client, int what, Bundle data) {
		try {
			Message msg = Message.obtain(null, what);
			if (data != null)
				msg.setData(data);
			client.send(msg);
		} catch (RemoteException e) {
			Log.e("ERROR", "Unable to send message to client: " + e.getMessage());
		}
	}

	void sendMsg(int client, int what, Bundle data) {
		sendMsg(clients.get(client), what, data);
	}

	void sendMsgToAll(int what, Bundle data) {
		// Walks the list by index and resolves each entry through sendMsg(int, ...).
		for (int i = 0; i < clients.size(); i++)
			sendMsg(i, what, data);
	}

	private void unregisterClient(Messenger messenger) {
		clients.remove(messenger);

		// The service stops itself only when the last client leaves and no load is running.
		if (clients.isEmpty() && !loadInProgress)
			stopSelf();
	}

	boolean isOnline() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// No active network counts as offline.
		return networkInfo != null ? networkInfo.isConnected() : false;
	}

	/**
	 * IncomingHandler is for incoming or outgoing messages. You should send messages to this messenger object
	 * so that the bound client can forward the message to another bound client.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				// Each registration is added again even if the messenger is already present. The
				// reply confirms the registration to that client alone.
				clients.add(msg.replyTo);
				sendMsg(msg.replyTo, MSG_CLIENT_REGISTERED, null);
				break;

			case MSG_UNREGISTER_CLIENT:
				unregisterClient(msg.replyTo);
				break;

			case MSG_LOAD_DATA:
				String filter = msg.getData().getString(KEY_FILTER_STRING);
				setFilter(filter);
				loadData();
				break;

			case MSG_STOP_DATA_LOAD:
				stopDataLoad();
				break;

			case MSG_LOAD_ARTICLE:
				String contentId = msg.getData().getString(KEY_ITEM_CONTENT_ID);
				loadArticle(contentId);
				break;

			case MSG_LOAD_CATEGORY:
				String[] categoryAndFilter = { msg.getData().getString(KEY_CATEGORY),
						msg.getData().getString(KEY_FILTER) };
				// Bundle.getInt yields 0 for a missing key, so a caller must put year -1
				// explicitly to get the current-time cutoff.
				int offset = msg.getData().getInt("offset");
				int year = msg.getData().getInt("year");
				int month = msg.getData().getInt("month");
				int day = msg.getData().getInt("day");
				loadMoreCategoryItems(categoryAndFilter, offset, year, month, day);
				break;

			default:
				// Any other message ID is relayed with its data to every registered client, which
				// lets one client reach the others.
				sendMsgToAll(msg.what, msg.getData());
				super.handleMessage(msg);
			}
		}
	}

	public static EumakhApiManager getEumakhApiManager() {
		return eumakhApiManager;
	}

	@Override
	public synchronized void eumakhFeedLoaded(JSONArray result, String category, int offset) {
		// Priorities for the category are cleared before the new batch is inserted.
		database.clearPriorities(category);
		Log.v("ResourceService", "Retrieved item, category=" + category + ", has "
				+ Integer.valueOf(result.length()).toString() + " items");

		int debug_cnt = 0;
		for (int i = 0; i < result.length(); i++) {
			try {
				JSONObject obj = result.getJSONObject(i);
				String id = null;
				String title = null;
				String sourceId = null;
				String sourceUrl = null;
				String sourceImage = null;
				String sourceName = null;
				String description = null;
				String url = null;
				String image = null;
				String date = "";
				String videoId = null;
				String video_source = null;
				String video_type = null;
				String type = null;
				int image_width = 1;
				int image_height = 1;
				int duration = 0;
				String flag = "";
				if (obj.has("id")) {
					id = obj.getString("id");
				}
				// Title falls back from title to message to source_name.
				if (obj.has("title")) {
					title = obj.getString("title");
				} else if (obj.has("message")) {
					title = obj.getString("message");
				} else if (obj.has("source_name")) {
					title = obj.getString("source_name");
				}

				if (obj.has("source_id")) {
					sourceId = obj.getString("source_id");
				}
				if (obj.has("source_url")) {
					sourceUrl = obj.getString("source_url");
				}
				// Checked after source_url, so embed_url wins when both are present.
				if (obj.has("embed_url")) {
					sourceUrl = obj.getString("embed_url");
				}
				if (obj.has("source_image")) {
					sourceImage = obj.getString("source_image");
				}
				if (obj.has("source_name")) {
					sourceName = obj.getString("source_name");
				}

				if (obj.has("summary")) {
					description = obj.getString("summary");
				} else if (obj.has("description")) {
					description = obj.getString("description");
				} else if (obj.has("source_name")) {
					description = obj.getString("source_name");
				}
				// Without a url, the video_id stands in as the item URL.
				if (obj.has("url")) {
					url = obj.getString("url");
				} else if (obj.has("video_id")) {
					url = obj.getString("video_id");
				}
				
				// In "Pics", getString throws when "url" is missing; the catch below then skips
				// just this item.
				if (category.equals("Pics")) {
					image = obj.getString("url");
				} else if (obj.has("big_cover")) {
					image = obj.getString("big_cover");
				} else if (obj.has("image")) {
					image = obj.getString("image");
				} else if (obj.has("images")) {
					JSONArray images = obj.getJSONArray("images");
					// An images array is stored as its JSON text in the single image column.
					image = images.toString();
					Log.i("image_group", image);
				}
				
				if (obj.has("published_at")) {					
					date = obj.getString("published_at");
				} else if (obj.has("datetime")) {
					date = obj.getString("datetime");
				}

				if (obj.has("video_id")) {
					videoId = obj.getString("video_id");
				}
				if (obj.has("video_source")) {
					video_source = obj.getString("video_source");
				}
				if (obj.has("video_type")) {
					video_type = obj.getString("video_type");
				}
				if (obj.has("item_type")) {
					type = obj.getString("item_type");
				}
				// Width and height default to 1 when absent, not 0.
				if (obj.has("image_width")) {
					image_width = obj.getInt("image_width");
				}
				if (obj.has("image_height")) {
					image_height = obj.getInt("image_height");
				}
				if (obj.has("duration")) {
					duration = obj.getInt("duration");
				}
				if (obj.has("flag")) {
					flag = obj.getString("flag");
				} 
					
				Log.d("ResourceService", "Got feed, inserting item, type=" + type + " category=" + category
						+ " title=" + title + " url=" + url);

				int articleId = getDatabase().insertItem(id, title, description, category, date, url, image,
						videoId, type, image_width, image_height, 0, sourceId, sourceUrl, sourceImage, sourceName,
						video_source, video_type, duration, 0, "", flag);
				// Only ids above -1 count as inserted; the count is used just for the log line.
				if (articleId > -1)
					debug_cnt++;
			} catch (Exception e) {
				Log.e("ResourceService", "Parse JSON Object error" + e.getMessage());
			}
		}
		Log.d("loadnew", "successfully inserted " + debug_cnt + " items");
		updateLastLoadTime();
		// Offset -1 marks a load-new request and sends MSG_LOAD_NEW_COMPLETE. Any other offset
		// goes through fullLoadComplete, which clears both progress flags.
		if (offset == -1) {
			sendMsgToAll(MSG_LOAD_NEW_COMPLETE, null);
		} else {
			fullLoadComplete(true);
		}
	}

	@Override
	public synchronized void reportError(int type, String msg, String err) {
		// Clients read the three values under KEY_ERROR_TYPE, KEY_ERROR_MESSAGE and
		// KEY_ERROR_ERROR; err may be null, as in the offline paths.
		Bundle data = new Bundle();
		data.putInt(KEY_ERROR_TYPE, type);
		data.putString(KEY_ERROR_MESSAGE, msg);
		data.putString(KEY_ERROR_ERROR, err);
		sendMsgToAll(MSG_ERROR, data);
	}

	@Override
	public synchronized void rssLoadComplete(boolean successful) {
		// Records the load time and zeroes the counters whatever the value of successful.
		updateLastLoadTime();
		sendMsgToAll(MSG_RSS_LOAD_COMPLETE, null);
		totalItemsToDownload = 0;
		itemsDownloaded = 0;
	}

	@Override
	public synchronized void fullLoadComplete(boolean successful) {
		loadInProgress = false;
		fullLoadInProgress = false;
		Log.v("ResourceService", "Full load in progress complete, successful=" + successful);
		Bundle data = new Bundle();
		// Clients learn which category finished through KEY_FILTER, read from the shared static
		// filter.
		data.putString(KEY_FILTER, (getFilter()[0]));
		sendMsgToAll(MSG_CATEGORY_LOADED, data);
	}

	@Override
	public synchronized void itemDownloadComplete(boolean specific, String contentId, int type, Object result) {
		// type: 2 = article html, 1 = thumbnail, 0 = main image
		switch (type) {
		case 2:
			try {
				// A result that is not a byte array throws here and is only logged by this
				// branch's catch.
				byte[] html = (byte[]) result;
				// HTML is always stored, but clients are told only when the load was for a
				// specific item.
				database.addHtml(contentId, html);
				if (specific) {
					Bundle data = new Bundle();
					data.putString(KEY_ITEM_CONTENT_ID, contentId);
					sendMsgToAll(MSG_ARTICLE_LOADED, data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case 1:
			byte[] thumb = (byte[]) result;
			// Thumbnails are stored and announced to clients whether or not the load was specific.
			database.addThumbnail(contentId, thumb);
			Bundle data = new Bundle();
			data.putString(KEY_ITEM_CONTENT_ID, contentId);
			sendMsgToAll(MSG_THUMB_LOADED, data);
			break;
		case 0:
			byte[] image = (byte[]) result;
			// Switch cases share one scope, so this reuses the data variable declared in case 1.
			// Main images are not stored; their bytes travel to clients in the bundle.
			data = new Bundle();
			data.putString(KEY_ITEM_CONTENT_ID, contentId);
			data.putByteArray(KEY_IMAGE_BYTES, image);
			sendMsgToAll(MSG_IMAGE_LOADED, data);
			break;
		}

		// Non-specific downloads advance the progress count for every type code, including codes
		// not handled above.
		if (!specific) {
			incrementItemsToDownload();
		}
	}

	void reportItemsToDownload() {
		// Progress is sent only while a load is flagged, though the counter still grows.
		if (loadInProgress) {
			Bundle data = new Bundle();
			data.putInt("totalItems", totalItemsToDownload);
			data.putInt("itemsDownloaded", itemsDownloaded);
			sendMsgToAll(MSG_UPDATE_LOAD_PROGRESS, data);
		}
		// reset is done when rssLoadComplete is called
	}

	void incrementItemsToDownload() {
		itemsDownloaded++;
		reportItemsToDownload();
	}

	void updateSettings() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// Configure the wake up event
		Intent intent = new Intent(getString(R.string.service_action_load));
		// The action, request code and target stay the same on every call, so the same
		// PendingIntent is matched. Rescheduling therefore replaces the earlier alarm, and cancel
		// finds it.
		PendingIntent pendingIntent = PendingIntent.getService(ResourceService.this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		if (settings.getBoolean(PREFKEY_LOAD_IN_BACKGROUND, DEFAULT_LOAD_IN_BACKGROUND)) {
			String loadInterval = settings.getString(ResourceService.PREFKEY_LOAD_INTERVAL,
					ResourceService.DEFAULT_LOAD_INTERVAL);

			// Calculate interval
			long intervalTime = 0;

			// Intervals in milliseconds: 15 minutes gives 900,000, and half_day gives 43,200,000,
			// which still fits in int arithmetic.
			if (loadInterval.equals("15_mins"))
				intervalTime = 1000 * 60 * 15;
			else if (loadInterval.equals("30_mins"))
				intervalTime = 1000 * 60 * 30;
			else if (loadInterval.equals("1_hour"))
				intervalTime = 1000 * 60 * 60;
			else if (loadInterval.equals("half_day"))
				intervalTime = 1000 * 60 * 60 * 12;
			else
				intervalTime = 1000 * 60 * 60; // default is 1 hr

			// For example, with 1_hour the first alarm fires 3,600,000 ms after this call.
			long startingTime = System.currentTimeMillis() + intervalTime; // first run after one interval,
																			// not right away

			if (settings.getBoolean(PREFKEY_RTC_WAKEUP, DEFAULT_RTC_WAKEUP)) {
				// Wake up no matter what
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startingTime, intervalTime,
						pendingIntent);
			} else {
				// Wake up only if CPU is on
				alarmManager.setInexactRepeating(AlarmManager.RTC, startingTime, intervalTime, pendingIntent);
			}
		} else {
			// Turning background loading off cancels any pending repeating alarm.
			alarmManager.cancel(pendingIntent);
		}
	}

	@Override
	public void onCreate() {
		loadInProgress = false;

		// Settings, database and web manager are created only when unset, so a repeat onCreate
		// keeps existing objects.
		if (settings == null)
			settings = getSharedPreferences(getString(R.string.preference_file_name), MODE_PRIVATE);
		if (database == null) {
			setDatabase(new DatabaseHandler(this));

			// A fresh database is seeded with categories from XML.
			if (!getDatabase().isCreated()) {
				getDatabase().addCategoriesFromXml();
			}
		}
		if (getWebManager() == null) {
			setWebManager(new WebManager(this));
		}
		// Static, and built again for each new service instance, so it reports to this one.
		eumakhApiManager = new EumakhApiManager(this);

		// Create broadcast receiver
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(getString(R.string.service_action_load))) {
				}
			}
		};

		// Register the broadcast receiver
		registerReceiver(broadcastReceiver, new IntentFilter(getString(R.string.service_action_load)));

		// Update settings
		updateSettings();

		// Watch for settings updates
		settingsChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				updateSettings();
			}
		};

		// The field keeps the listener reachable, because SharedPreferences holds registered
		// listeners only weakly. Any preference change reschedules or cancels the alarm.
		settings.registerOnSharedPreferenceChangeListener(settingsChangedListener);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if ((intent != null) && getString(R.string.service_action_load).equals(intent.getAction())) {
		}

		// START_STICKY lets the system restart the service with a null intent, which is why the
		// intent is null-checked above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Undoes the receiver and listener registrations made in onCreate.
		unregisterReceiver(broadcastReceiver);

		if (settings != null) {
			if (settingsChangedListener != null) {
				settings.unregisterOnSharedPreferenceChangeListener(settingsChangedListener);
			}
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	/**
	 * This allows you to create a Binder here and perform service-specific operations for clients.
	 */
	public class ResourceBinder extends Binder {
		/**
		 * Returns the enclosing service instance.
		 */
		ResourceService getService() {
			return ResourceService.this;
		}
	}
}
