/*
 * Shows one piece of content, such as an article, video, image, image group, merchandise, social
 * post, discussion or recipe, in a swipeable pager, or, for an image-group launch, a pager of that
 * group's images. onCreate picks one of two setups. setupFeedViewPager either fills feedsItems
 * from the intent or starts a background lookup by id (local database first, then FeedProvider),
 * whose result comes back to mHandler on the main thread. setupImageViewPager instead parses a
 * JSON array of image URLs. ContentPagerAdapter builds one fragment per entry of feedsItems, while
 * setSelectedItem, updateMenuIconStates and setupActionBar keep contentType, browserFlag, the
 * action bar and the options menu in step with the selected item. When the pager settles,
 * setSelectedItem runs again, and for favourites launches more rows may be paged in from the
 * database.
 */
package com.melmevel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.api.EumakhHttp;
import com.melmevel.api.FeedProvider;
import com.melmevel.api.TrackingProvider;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.data.FeedsCacheHelper;
import com.melmevel.fragments.ArticleFragment;
import com.melmevel.fragments.DiscussionDetailContentFragment;
import com.melmevel.fragments.ImageFragment;
import com.melmevel.fragments.ImageListFragment;
import com.melmevel.fragments.MerchandiseContentFragment;
import com.melmevel.fragments.SocialContentFragment;
import com.melmevel.fragments.WebVideoFragment;
import com.melmevel.resource.web.ImageDownloader;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.ABTestUtils;
import com.melmevel.utils.FeedButtonUtils;
import com.melmevel.utils.ImageUtils;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.ShareUtils;
import com.melmevel.utils.TooltipUtils;
import com.melmevel.utils.TutorialUtils;
import com.melmevel.utils.UsageStatsUtils;
import com.melmevel.widget.ToastBox;
import com.melmevel.widget.TouchImageView;
import com.facebook.AppEventsLogger;
import com.google.ads.conversiontracking.GoogleConversionPing;
import com.google.android.gms.ads.AdView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the listener for its own content pager; the image-group pager uses a separate
 * anonymous listener that only records the current page.
 */
public class ContentViewActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {

	private static final String TAG = "ContentViewActivity";

	/**
	 * Intent extra keys read in onCreate and setupFeedViewPager; the launching code is expected to
	 * fill them.
	 */
	public static final String EXTRA_SELECTED_CONTENT_ID = "EXTRA_SELECTED_CONTENT_ID";
	public static final String EXTRA_SELECTED_POSITION = "EXTRA_SELECTED_POSITION";
	public static final String EXTRA_SELECTED_CATEGORY_ID = "EXTRA_SELECTED_CATEGORY_ID";
	public static final String EXTRA_FAVORITE_CATEGORY = "EXTRA_FAVORITE_CATEGORY";
	public static final String EXTRA_LAUNCHER_TYPE = "EXTRA_LAUNCHER_TYPE";
	public static final String EXTRA_SELECTED_ITEM = "EXTRA_SELECTED_ITEM";
	public static final String EXTRA_SELECTED_ACTION_SHARE = "EXTRA_SELECTED_ACTION_SHARE";

	/**
	 * Argument keys that ContentPagerAdapter.getItem puts into each fragment's Bundle.
	 */
	public static final String FRAGMENT_ARGS_FEED_ITEM = "ARGS_FEED_ITEM";
	public static final String FRAGMENT_ARGS_APP_ID = "ARGS_APP_ID";
	public static final String FRAGMENT_ARGS_BROWSER_FLAG = "ARGS_BROWSER_FLAG";
	public static final String FRAGMENT_ARGS_SHARE_ARTICLE = "ARGS_SHARE_ARTICLE";
	public static final String FRAGMENT_ARGS_SELECTED_CONTENT_ID = "ARGS_SELECTED_CONTENT_ID";
	public static final String FRAGMENT_ARGS_VIDEO_SHOWN = "ARGS_IS_VIDEO_SHOWN";
	public static final String FRAGMENT_ARGS_NOTIFICATION_FLAG = "ARGS_NOTIFICATION_FLAG";

	/**
	 * ITEM_CONTENT_ID is the only argument an ImageFragment receives; ARGS_APP_REFERRER is read in
	 * onCreate and handed to the application object when present.
	 */
	public static final String ITEM_CONTENT_ID = "ITEM_ID";
	public static final String ARGS_APP_REFERRER = "APP_REFERRER";

	/**
	 * Request code for which onActivityResult calls notifyDataSetChanged on the content pager.
	 */
	public static final int REQUEST_CODE_SIGN_IN = 1;

	/**
	 * Launcher types are numbered 0 to 7 in declaration order. IMAGE_GROUP (2) routes onCreate to
	 * the image pager. DEEP_LINK, CONTENT_RELATED, CONTENT_POPULAR and TOP_SHARED_PAGE all fetch
	 * their item by id, and setSelectedItem maps each value to a referrer string for tracking.
	 */
	public static final int CONTENT_LAUNCHER_TYPE_FEEDS = 0;
	public static final int CONTENT_LAUNCHER_TYPE_NOTIFICATION = CONTENT_LAUNCHER_TYPE_FEEDS + 1;
	public static final int CONTENT_LAUNCHER_TYPE_IMAGE_GROUP = CONTENT_LAUNCHER_TYPE_NOTIFICATION + 1;
	public static final int CONTENT_LAUNCHER_TYPE_FAVORITES = CONTENT_LAUNCHER_TYPE_IMAGE_GROUP + 1;
	public static final int CONTENT_LAUNCHER_TYPE_DEEP_LINK = CONTENT_LAUNCHER_TYPE_FAVORITES + 1;
	public static final int CONTENT_LAUNCHER_TYPE_CONTENT_RELATED = CONTENT_LAUNCHER_TYPE_DEEP_LINK + 1;
	public static final int CONTENT_LAUNCHER_TYPE_CONTENT_POPULAR = CONTENT_LAUNCHER_TYPE_CONTENT_RELATED + 1;
	public static final int CONTENT_LAUNCHER_TYPE_TOP_SHARED_PAGE = CONTENT_LAUNCHER_TYPE_CONTENT_POPULAR + 1;

	/**
	 * The what value of messages that background lookups post to mHandler; obj carries the
	 * NewsItem, or null when nothing was found or the lookup failed.
	 */
	private static final int HANDLER_MSG_GET_FEED_ITEM = 0;

	/**
	 * Prefixes checked by getItemHttpUrl; a URL that starts with neither gets HTTP put in front.
	 */
	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";

	/**
	 * Zero serves as group, id and order of the download menu item that is added at runtime, and
	 * onOptionsItemSelected matches clicks against this same value.
	 */
	private static final int DL_ITEM_ID = 0;

	// Content types
	private static final int CONTENT_TYPE_VIDEO = 0;
	/**
	 * Content types run from 0 to 9 in order. contentType decides whether the download menu item
	 * appears and whether onConfigurationChanged resets the image pager.
	 */
	private static final int CONTENT_TYPE_NEWS = CONTENT_TYPE_VIDEO + 1;
	private static final int CONTENT_TYPE_IMAGE = CONTENT_TYPE_NEWS + 1;
	private static final int CONTENT_TYPE_IMAGE_GROUP_GRID = CONTENT_TYPE_IMAGE + 1;
	// a single image of an image group shown in the image pager
	private static final int CONTENT_TYPE_IMAGE_GROUP_IMAGE = CONTENT_TYPE_IMAGE_GROUP_GRID + 1;
	private static final int CONTENT_TYPE_MERCHANDISE = CONTENT_TYPE_IMAGE_GROUP_IMAGE + 1;
	private static final int CONTENT_TYPE_TWITTER = CONTENT_TYPE_MERCHANDISE + 1;
	private static final int CONTENT_TYPE_DISCUSSION = CONTENT_TYPE_TWITTER + 1;
	private static final int CONTENT_TYPE_FACEBOOK = CONTENT_TYPE_DISCUSSION + 1;
	private static final int CONTENT_TYPE_RECIPE = CONTENT_TYPE_FACEBOOK + 1;
	// fragment manager
	private FragmentManager mFragmentManager;
	// content pager adapter
	private ContentPagerAdapter mContentPagerAdapter;
	// view pager holding the contents
	private ViewPager contentViewPager;
	/**
	 * Image-group state, assigned only in setupImageViewPager. currentPage follows the selected
	 * image so onConfigurationChanged can restore it after the adapter is reset.
	 */
	private ViewPager imageViewPager;
	private ImageViewPagerAdapter imageViewPagerAdapter;
	private int currentPage;
	// current selected item
	private NewsItem selectedItem;
	// the position of the selected item
	private int selectedPosition;
	// the category id the user is currently viewing
	private String selectedCategoryId;
	// Favorite category
	private String favoriteCategory;
	/**
	 * The selected favourite's row in the caller's list. loadAdditionalContent adds
	 * feedsItems.size() to it to get the next database offset.
	 */
	private int favoriteOffset;
	// the id of the selected content
	private String selectedContentId;
	// type of launcher
	private int launcherType = CONTENT_LAUNCHER_TYPE_FEEDS;
	// Flag global for differentiate between Web view and App view
	public boolean browserFlag = false;
	/**
	 * Rebound each time setupActionBar inflates a fresh action view, so it always refers to the
	 * toggle currently shown for a news item.
	 */
	public ToggleButton btnBrowserSwitcher;
	public boolean checkBrowserChanged = false;
	public boolean showLoadingPanel = false;
	/**
	 * Read from the intent only on notification launches, and sent with the "Clicked notification"
	 * event when not null.
	 */
	private String notificationContentVar;
	private String notificationTimingVar;
	private String notificationType;
	// Adview
	private AdView adView;
	// Content type
	private int contentType;
	// MenuOption
	private Menu optionsMenu;
	/**
	 * Present only on the feed pager path. It shows the loading state during deep-link lookups and
	 * the not-found message when a lookup returns nothing.
	 */
	private ToastBox loadingBox;
	// Layouts
	private RelativeLayout welcomeBackLayout;
	// app id
	private String appId;
	// indicates if we are still loading items
	private boolean stillLoadingItem = false;
	// indicates that we came here by action share
	private boolean actionShare = false;
	// feedsItems
	private ArrayList<NewsItem> feedsItems = null;

	/**
	 * Shared handler from the application object, used for item lookups and inserts, for read,
	 * viewed and report flags, and for paging favourites.
	 */
	private DatabaseHandler database;

	// on create
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This slide-in animation is paired with the zoom-in and slide-out transition used by back
		// and by the home button. The action bar stays hidden until setupActionBar shows it for a
		// selected item.
		overridePendingTransition(R.anim.slide_in_right, R.anim.zoom_out);
		getSupportActionBar().hide();
		database = EumakhApplication.getApplication(this).getDatabaseHandler();

		// get bundle data
		if (getIntent() != null) {

			// A missing extra counts as a feeds launch (0).
			launcherType = getIntent().getIntExtra(EXTRA_LAUNCHER_TYPE, CONTENT_LAUNCHER_TYPE_FEEDS);
			String appReferrer = getIntent().getStringExtra(ARGS_APP_REFERRER);

			if (appReferrer != null) {
				EumakhApplication.getApplication(getApplicationContext())
						.setAppReferrer(appReferrer);
			}

			// Each branch sets its own layout, so afterwards only one of contentViewPager and
			// imageViewPager exists.
			if (launcherType == CONTENT_LAUNCHER_TYPE_IMAGE_GROUP) {
				setupImageViewPager();
			} else {
				// other types
				setupFeedViewPager();
			}

		}

		// optionsMenu is assigned only in onCreateOptionsMenu, so this call has an effect only if
		// the menu already exists; onCreateOptionsMenu calls it again.
		updateMenuIconStates();

		// remarketing
		GoogleConversionPing.recordRemarketingPing(getApplicationContext(),
				"YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", getClass().getSimpleName(),
				null);

	}

	/**
	 * Requires selectedItem to be non-null. Only news items get the custom toggle view. Any
	 * exception here, for example from inflation or from a null type, leaves the bar without a
	 * custom view, and the bar is shown either way.
	 */
	private void setupActionBar() {
		// get action view (switch browser and article)
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.space_char));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try {
			final LayoutInflater inflater = (LayoutInflater) getSupportActionBar()
					.getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			View actionView = inflater.inflate(R.layout.actionbar_contents,
					null);
			btnBrowserSwitcher = (ToggleButton) actionView
					.findViewById(R.id.toggleBrowser);

			// The toggle starts checked when the item opens in web view by default.
			if (selectedItem.getType() != null
					&& selectedItem.getType().equals(
							NewsItemTypeEnum.NEWS.getType())) {
				if (selectedItem.isWebViewDefault()) {
					btnBrowserSwitcher.setChecked(true);
				} else {
					btnBrowserSwitcher.setChecked(false);
				}
				// The listener is attached after setChecked, so setting the initial state does not
				// trigger a switch.
				btnBrowserSwitcher
						.setOnCheckedChangeListener(new browserSwitcherListener());

				ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
						ActionBar.LayoutParams.MATCH_PARENT,
						ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
				getSupportActionBar().setCustomView(actionView, layoutParams);
				getSupportActionBar().setDisplayShowCustomEnabled(true);
			}

			else {
				getSupportActionBar().setDisplayShowCustomEnabled(false);
			}
		} catch (Exception e) {
			getSupportActionBar().setDisplayShowCustomEnabled(false);
		}

		getSupportActionBar().show();

	}

	/**
	 * Handles the news toggle. It gets the fragment at selectedPosition through instantiateItem,
	 * which returns the fragment the adapter already holds for that position or creates one. If
	 * that fragment is an ArticleFragment, the toggle state is copied into its browserFlag and the
	 * article is redrawn in the chosen mode. Other fragment types are left alone, and any
	 * exception is only logged.
	 */
	private class browserSwitcherListener implements
			CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			try {
				checkBrowserChanged = true;
				final Object fragment = mContentPagerAdapter
						.instantiateItem(contentViewPager, selectedPosition);
				if (fragment != null && fragment instanceof ArticleFragment) {
					browserFlag = btnBrowserSwitcher.isChecked();
					if (browserFlag) {
						// track the browser switch
						TrackingProvider.track("Switch to Web View");

						Log.d(TAG, "switch to web view");

						// setChecked with the value the button already has does not notify
						// listeners again, so this does not recurse.
						btnBrowserSwitcher.setChecked(true);
						((ArticleFragment) fragment).browserFlag = true;

					} else {
						// track the browser switch
						TrackingProvider.track("Switch to App View");

						Log.d(TAG, "switch to app view");

						btnBrowserSwitcher.setChecked(false);
						((ArticleFragment) fragment).browserFlag = false;

					}

					((ArticleFragment) fragment).displayArticle();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public void onBackPressed() {
		// overridePendingTransition must follow finish for the reverse slide-out to apply.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.slide_out_right);
	}

	// on destroy
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// on configuration changed - re init the adapter
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {

			// Only the image-group path creates imageViewPagerAdapter, and there contentType is
			// CONTENT_TYPE_IMAGE_GROUP_IMAGE. Setting the adapter again rebuilds the pages, and
			// currentPage puts the user back on the image they were viewing.
			if (contentType != CONTENT_TYPE_VIDEO
					&& imageViewPagerAdapter != null) {
				imageViewPager.setAdapter(imageViewPagerAdapter);
				imageViewPager.setCurrentItem(currentPage);
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	/**
	 * Resolves a short link to its full URL on a pool thread, takes the last path segment as the
	 * content id, and hands it to getFeedItemById, which starts a second task. Any failure posts a
	 * null item so mHandler shows the not-found message.
	 */
	private void getFeedItemIdFromShortUrl(final String shortUrl) {
		Runnable fetchResultsRunner = new Runnable() {
			@Override
			public void run() {
				try {

					String fullURL = EumakhHttp.getUrlFromShortUrl(shortUrl);
					URI uri = new URI(fullURL);

					// get the news item id from path
					String[] segments = uri.getPath().split("/");
					// For example, a path "/content/123" splits into "", "content", "123", giving
					// "123". A trailing slash also gives "123", because split drops trailing empty
					// strings.
					String itemId = segments[segments.length - 1];

					getFeedItemById(itemId);

				} catch (Exception e) {
					e.printStackTrace();
					Message msg = mHandler.obtainMessage(
							HANDLER_MSG_GET_FEED_ITEM, null);
					mHandler.sendMessage(msg);
				}

			}
		};
		ThreadPoolManager.startTask(fetchResultsRunner, ThreadPoolManager.PRIORITY_VERY_HIGH);
	}

	/**
	 * Checks the local database first and asks the server only when the item is missing. Each
	 * path, including an exception, ends by posting one HANDLER_MSG_GET_FEED_ITEM with either the
	 * item or null.
	 */
	private void getFeedItemById(final String id) {
		Runnable fetchResultsRunner = new Runnable() {
			@Override
			public void run() {
				try {
					// check database for the content
					NewsItem itemExists = database.getItemByContentId(id);

					if (itemExists != null) {
						Message msg = mHandler.obtainMessage(
								HANDLER_MSG_GET_FEED_ITEM, itemExists);
						mHandler.sendMessage(msg);
					} else {
						// get the feeditem from the server
						JSONObject json = new FeedProvider().getFeedItem(id);
						if (json != null) {
							NewsItem item = new NewsItem(json);
							Message msg = mHandler.obtainMessage(
									HANDLER_MSG_GET_FEED_ITEM, item);
							mHandler.sendMessage(msg);

						} else {
							Message msg = mHandler.obtainMessage(
									HANDLER_MSG_GET_FEED_ITEM, null);
							mHandler.sendMessage(msg);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					Message msg = mHandler.obtainMessage(
							HANDLER_MSG_GET_FEED_ITEM, null);
					mHandler.sendMessage(msg);
				}

			}
		};
		ThreadPoolManager.startTask(fetchResultsRunner, ThreadPoolManager.PRIORITY_VERY_HIGH);
	}

	// receives the fetched feed item and displays it
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg != null) {

				switch (msg.what) {

				case HANDLER_MSG_GET_FEED_ITEM:

					NewsItem item = (NewsItem) msg.obj;

					// On success the item is cached in the database, appended to the list that
					// setupFeedViewPager left empty, and made the selected item at position 0
					// before the adapter and menu are refreshed.
					if (item != null) {

						if (loadingBox != null) {
							loadingBox.dismiss();
						}

						// save the item in the database
						database.insertItem(item);

						// set items
						feedsItems.add(item);
						selectedItem = item;
						selectedPosition = 0;

						// notifdatachange
						mContentPagerAdapter.notifyDataSetChanged();
						updateMenuIconStates();

						// instantiateItem makes sure the fragment for position 0 exists so it can
						// display the item at once. The cast is chosen from the item's type.
						Object fragment = mContentPagerAdapter
								.instantiateItem(contentViewPager,
										selectedPosition);
						if (fragment != null) {
							if (NewsItemTypeEnum.NEWS.getType().equals(
									item.getType())) {
								((ArticleFragment) fragment).displayArticle();
							} else if (NewsItemTypeEnum.VIDEO.getType().equals(
									item.getType())) {
								((WebVideoFragment) fragment).displayArticle();
							}
						}

						setSelectedItem(selectedPosition);
					} else {
						// Only setupFeedViewPager starts lookups, and it also sets loadingBox, so
						// the not-found message goes to that box.
						loadingBox.toast(getString(R.string.content_not_found));
					}
					break;
				}

			}

		}
	};

	/**
	 * Reads the item at position, falling back to index 0 when the position is out of range. From
	 * that item it sets contentType and browserFlag, sets the pager's off-screen limit, sends the
	 * "Viewed content" event, counts the view and marks the item viewed. Any exception is logged
	 * and the remaining steps are skipped.
	 */
	private void setSelectedItem(int position) {

		try {

			if (feedsItems != null && feedsItems.size() > 0) {

				NewsItem item;
				try {
					item = feedsItems.get(position);
				} catch (Exception e) {
					item = feedsItems.get(0);
				}

				if (item != null) {

					// get the content type
					if (item.getVideoId() != null) {
						contentType = CONTENT_TYPE_VIDEO;
						getSupportActionBar().setTitle(R.string.fav_videos);
					}

					else if (item.getType().equalsIgnoreCase(
							NewsItemTypeEnum.IMAGE.getType())) {
						contentType = CONTENT_TYPE_IMAGE;
						getSupportActionBar().setTitle(R.string.fav_images);
					}

					else if (item.getType().equalsIgnoreCase(
							NewsItemTypeEnum.IMAGE_GROUP.getType())) {

						contentType = CONTENT_TYPE_IMAGE_GROUP_GRID;
						getSupportActionBar().setTitle(R.string.fav_images);

					}

					else if (item.getType().equalsIgnoreCase(
							NewsItemTypeEnum.MERCHANDISE.getType())) {
						contentType = CONTENT_TYPE_MERCHANDISE;
						getSupportActionBar().setTitle(R.string.fav_merchandise);
					}

					else if (item.getType().equalsIgnoreCase(
							NewsItemTypeEnum.TWITTER.getType())) {
						contentType = CONTENT_TYPE_TWITTER;
						getSupportActionBar().setTitle(R.string.fav_twitter);
					} else if (item.getType().equalsIgnoreCase(
							NewsItemTypeEnum.FACEBOOK.getType())) {
						contentType = CONTENT_TYPE_FACEBOOK;
						getSupportActionBar().setTitle(R.string.fav_facebook);
					} else if (item.getType().equalsIgnoreCase(
							NewsItemTypeEnum.DISCUSSION.getType())) {
						contentType = CONTENT_TYPE_DISCUSSION;
						getSupportActionBar().setTitle(
								R.string.feed_type_discussions);
					} else if (item.getType().equals(
							NewsItemTypeEnum.RECIPE.getType())) {
						contentType = CONTENT_TYPE_RECIPE;
						getSupportActionBar().setTitle(
								R.string.feed_type_recipe);
					} else {
						contentType = CONTENT_TYPE_NEWS;
						getSupportActionBar().setTitle(R.string.fav_news);
					}

					getSupportActionBar().setTitle(
							getResources().getString(R.string.space_char));

					// web view items keep fewer pages off screen
					if (item.isWebViewDefault()) {
						browserFlag = true;
						contentViewPager.setOffscreenPageLimit(1);

					} else {
						browserFlag = false;
						contentViewPager.setOffscreenPageLimit(3);
					}
					// Feed view tracking
					Properties props = new Properties();
					props.put("contentType", item.getType());
					props.put("contentId", item.getContentId());
					props.put("contentCategory", item.getItemCategory());
					props.put("categoryId", selectedCategoryId);
					// For example, a favourites launch (3) reports "favorites"; a value outside 0
					// to 7 keeps "undefined".
					String referrer = "undefined";
					switch (launcherType) {
					case CONTENT_LAUNCHER_TYPE_FEEDS:
						referrer = "feed";
						break;
					case CONTENT_LAUNCHER_TYPE_NOTIFICATION:
						referrer = "notification";
						break;
					case CONTENT_LAUNCHER_TYPE_IMAGE_GROUP:
						referrer = "image group";
						break;
					case CONTENT_LAUNCHER_TYPE_FAVORITES:
						referrer = "favorites";
						break;
					case CONTENT_LAUNCHER_TYPE_DEEP_LINK:
						referrer = "deep link";
						break;
					case CONTENT_LAUNCHER_TYPE_CONTENT_RELATED:
						referrer = "content related";
						break;
					case CONTENT_LAUNCHER_TYPE_CONTENT_POPULAR:
						referrer = "content popular";
						break;
					case CONTENT_LAUNCHER_TYPE_TOP_SHARED_PAGE:
						referrer = "top shared page";
						break;
					}
					props.put("referrer", referrer);

					// Records which A/B variation of the content share button this user has, keyed
					// by the test's own key string.
					props.put(
							EumakhApplication
									.getContext()
									.getResources()
									.getString(R.string.test_content_body_share_btn_key),
							ABTestUtils
									.getVariationByKey(R.string.test_content_body_share_btn_key));

					// Tutorial status
					props.put("Shown Feed Flip", TooltipUtils
							.getTooltipShowed("tooltip_feed_flip"));
					props.put(
							"Shown Feed Change Section Tutorial",
							TooltipUtils
									.getTooltipShowed("tooltip_feed_section_change"));
					props.put("Shown Feed Share Tutorial", TooltipUtils
							.getTooltipShowed("tooltip_feed_share"));
					props.put(
							"Shown Top Stories Tutorial",
							TooltipUtils
									.getTooltipShowed("tooltip_feed_top_stories"));
					props.put(
							"Shown Content Share Tutorial",
							TooltipUtils
									.getTooltipShowed("tooltip_content_share"));
					props.put(
							"Shown Content Save Article Tutorial",
							TooltipUtils
									.getTooltipShowed("tooltip_content_bookmark"));

					TrackingProvider.track("Viewed content", props);

					Analytics.with(this).screen("Content Detail Page", null);
					UsageStatsUtils.getInstance().setPrefContentViewTimes();
					int times = UsageStatsUtils.getInstance()
							.getPrefContentViewTimes();
					// The equality means the bookmark tutorial can appear only on exactly the
					// fifth counted view, and only for a news item whose bookmark tooltip has not
					// yet been shown; later views never trigger it.
					if (times == 5
							&& item.getType().equals(
									NewsItemTypeEnum.NEWS.getType())
							&& !TooltipUtils
									.getTooltipShowed("tooltip_content_bookmark")) {
						TutorialUtils.setupContentTutorial(this, TutorialUtils.CONTENT_BOOKMARK);

					}
					// a later push for this item is not shown
					database.setViewed(item.getContentId());

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Only the first Menu is kept. Inflation has to happen before updateMenuIconStates,
		// because that method looks up articleMenuItemFavorite in the inflated menu.
		if (optionsMenu == null) {
			optionsMenu = menu;
		}
		getMenuInflater().inflate(R.menu.article_menu, menu);

		updateMenuIconStates();
		MenuItem shareBtn = menu.findItem(R.id.menu_share);

		// Share reads selectedItem when clicked, so it always shares the page the user is on.
		shareBtn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Properties props = new Properties();
				props.put("referrer", "content detail action bar");
				ShareUtils.share(selectedItem, ContentViewActivity.this, props);
				return true;
			}
		});

		return true;
	}

	// update the action bar menu items for the selected item
	private void updateMenuIconStates() {

		// Does nothing until both the menu and a selected item exist. Merchandise and discussion
		// items hide the favourite button. Image and image-group-image content gets a download
		// item, and the findItem check keeps it from being added twice.
		if (optionsMenu != null && selectedItem != null) {

			setupActionBar();

			if (selectedItem.getType()
					.equals(NewsItemTypeEnum.MERCHANDISE.getType())
					|| selectedItem.getType().equals(
							NewsItemTypeEnum.DISCUSSION.getType())) {
				MenuItem favoriteItem = optionsMenu
						.findItem(R.id.articleMenuItemFavorite);
				favoriteItem.setVisible(false);
			} else {
				MenuItem favoriteItem = optionsMenu
						.findItem(R.id.articleMenuItemFavorite);
				favoriteItem.setVisible(true);
				// Download image item
				if (contentType == CONTENT_TYPE_IMAGE
						|| contentType == CONTENT_TYPE_IMAGE_GROUP_IMAGE) {
					if (optionsMenu.findItem(DL_ITEM_ID) == null) {

						MenuItem downloadItem = optionsMenu
								.add(DL_ITEM_ID,
										DL_ITEM_ID,
										DL_ITEM_ID,
										getResources().getString(
												R.string.download_image))
								.setIcon(R.drawable.ic_download);
						downloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					}

				} else {
					optionsMenu.removeItem(DL_ITEM_ID);
				}

				// The favourite item is looked up again and passed with selectedItem so its icon
				// reflects the item's saved state.
				favoriteItem = optionsMenu
						.findItem(R.id.articleMenuItemFavorite);
				FeedButtonUtils.getInstance().initialActionbarIcon(
						favoriteItem, selectedItem);
			}

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int menuItemId = item.getItemId();
		// Every branch returns true, so no menu click reaches the default handling. Home closes
		// with the same reverse animation as back.
		if (menuItemId == android.R.id.home) {

			finish();
			overridePendingTransition(R.anim.zoom_in, R.anim.slide_out_right);
		}

		else if (menuItemId == R.id.articleMenuItemFavorite) {
			FeedButtonUtils.newInstance(this).setupToggleButtonDialog(item,
					selectedItem);
		}

		else if (menuItemId == DL_ITEM_ID) {
			// Download image
			downloadImage();
			TrackingProvider.track("Downloaded image");
		}

		else if (menuItemId == R.id.menu_report) {
			showReportDialog();
		}

		else if (menuItemId == R.id.menu_open_browser) {
			openBrowser(this);
		}

		return true;
	}

	// when user clicks the report button
	private void showReportDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		String title = getResources().getString(R.string.report_title);
		String message = getResources().getString(R.string.report_hint);

		dialog.setMessage(message);
		dialog.setTitle(title);
		dialog.setCancelable(false);
		dialog.setPositiveButton(getResources().getString(R.string.report),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						String contentId = selectedItem.getContentId();

						// A content id of "undefined" is skipped silently. Otherwise the report is
						// sent, flagged in the database so it is remembered locally, confirmed by
						// a toast and tracked.
						if (!"undefined".equals(contentId)) {
							EumakhApi eumakhApi = new EumakhApi();
							eumakhApi.sendReport(contentId);
							// set flag report to database
							database.setReportFlag(selectedItem.getContentId());
							// show toast to report sucessful
							Toast toast = Toast
									.makeText(
											ContentViewActivity.this,
											getResources().getString(
													R.string.report_success),
											Toast.LENGTH_SHORT);
							toast.show();
							Properties props = new Properties();
							props.put("contentId",
									selectedItem.getContentId());
							TrackingProvider.track("Reported content", props);
						}

					}
				});
		dialog.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		dialog.create();
		dialog.show();
	}

	private void downloadImage() {
		String canWrite = Environment.getExternalStorageState();

		// Nothing happens unless external storage is mounted.
		if (Environment.MEDIA_MOUNTED.equals(canWrite)) {
			String imgURL = null;

			// A single image uses the item's thumbnail URL; in the image-group pager the "url"
			// field of the currently shown JSON entry is used instead.
			if (contentType == CONTENT_TYPE_IMAGE) {
				imgURL = selectedItem.getThumbnailUrl();
			} else if (contentType == CONTENT_TYPE_IMAGE_GROUP_IMAGE) {
				int pos = imageViewPager.getCurrentItem();
				try {
					imgURL = ((JSONObject) imageViewPagerAdapter.jsonArray.get(pos))
							.getString("url");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Log.d(TAG, " Download Image URL=" + imgURL);
			try {
				Log.d(TAG, "database image url=" + imgURL);
				new ImageDownloader.DownloadImageToDisk(this).execute(new String[] { imgURL });
			} catch (Exception e) {
				e.printStackTrace();
				Toast toast = Toast.makeText(this,
						getResources().getString(R.string.download_image_error),
						Toast.LENGTH_SHORT);
				toast.show();

			}
		}
	}

	// open browser call when user clicks the open in browser button
	public void openBrowser(Context context) {
		// The URL gets a scheme from getItemHttpUrl first, and a chooser lets the user pick the
		// app that opens it.
		String url = getItemHttpUrl();
		String itemType = selectedItem.getType();
		Properties props = new Properties();
		props.put("contentType", itemType);
		TrackingProvider.track("Open content in browser", props);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(Intent.createChooser(browserIntent, getResources()
				.getString(R.string.open_browser_select)));
	}

	// get content http url
	private String getItemHttpUrl() {
		// get the url of the item and make sure it is valid
		String url = selectedItem.getUrl();
		if (!url.startsWith(HTTP) && !url.startsWith(HTTPS)) {
			url = HTTP + url;
		}
		return url;
	}

	// on start
	@Override
	public void onStart() {
		super.onStart();
	}

	// on stop
	@Override
	public void onStop() {
		super.onStop();
	}

	// initialize the view pager
	private void setupFeedViewPager() {
		// There are three routes. A VIEW intent with data is a deep link, looked up by short URL
		// or by id. The four fetch-by-id launcher types look up EXTRA_SELECTED_CONTENT_ID. Every
		// other launcher type carries the serialized item itself.
		setContentView(R.layout.content_pager);
		loadingBox = (ToastBox) findViewById(R.id.toast_box);
		contentViewPager = (ViewPager) findViewById(R.id.contentPager);
		mFragmentManager = getSupportFragmentManager();
		mContentPagerAdapter = new ContentPagerAdapter(mFragmentManager);
		contentViewPager.setAdapter(mContentPagerAdapter);
		contentViewPager.addOnPageChangeListener(this);
		// get bundle data

		String action = getIntent().getAction();
		Uri data = getIntent().getData();
		// A VIEW intent with data takes precedence over the launcher-type extra and overwrites
		// launcherType with DEEP_LINK.
		if (action != null && action.equals(Intent.ACTION_VIEW) && data != null) {
			Log.d("deep_link", data.toString());
			launcherType = CONTENT_LAUNCHER_TYPE_DEEP_LINK;

			// create blank feeds
			feedsItems = new ArrayList<NewsItem>();

			if (loadingBox != null) {
				loadingBox.loading();
			}

			// get the item and display it
			if (data.toString().contains(getString(R.string.short_url_host))) {
				getFeedItemIdFromShortUrl(data.toString());
			} else {
				getFeedItemById(data.getLastPathSegment());
			}

		} else if (launcherType == CONTENT_LAUNCHER_TYPE_DEEP_LINK
				|| launcherType == CONTENT_LAUNCHER_TYPE_CONTENT_RELATED
				|| launcherType == CONTENT_LAUNCHER_TYPE_CONTENT_POPULAR
				|| launcherType == CONTENT_LAUNCHER_TYPE_TOP_SHARED_PAGE) {

			// These launches start the same id lookup but do not turn on the loading box.
			selectedContentId = getIntent().getStringExtra(
					EXTRA_SELECTED_CONTENT_ID);

			// create blank feeds
			feedsItems = new ArrayList<NewsItem>();

			// get the item and display it
			getFeedItemById(selectedContentId);

		} else {

			// The pager starts with only the selected item at position 0; further favourites are
			// paged in later by loadAdditionalContent.
			favoriteCategory = getIntent().getStringExtra(
					EXTRA_FAVORITE_CATEGORY);
			// the pager holds only the selected item; its row in the caller's list is where more
			// favourites follow
			favoriteOffset = getIntent().getIntExtra(
					EXTRA_SELECTED_POSITION, 0);
			selectedPosition = 0;
			selectedContentId = getIntent().getStringExtra(
					EXTRA_SELECTED_CONTENT_ID);
			selectedCategoryId = getIntent().getStringExtra(
					EXTRA_SELECTED_CATEGORY_ID);
			selectedItem = (NewsItem) getIntent().getSerializableExtra(
					EXTRA_SELECTED_ITEM);
			actionShare = getIntent().getBooleanExtra(
					EXTRA_SELECTED_ACTION_SHARE, false);

			if (feedsItems != null) {
				feedsItems.clear();
			} else {
				feedsItems = new ArrayList<NewsItem>();
			}

			if (selectedItem == null) {
				finish();
			}

			feedsItems.add(selectedItem);

			// Analytics for notifications
			if (launcherType == ContentViewActivity.CONTENT_LAUNCHER_TYPE_NOTIFICATION) {
				// track the notification clicked
				if (selectedItem != null) {
					Properties props = new Properties();
					props.put("contentType", selectedItem.getType());
					props.put("contentId", selectedItem.getContentId());
					notificationContentVar = getIntent().getStringExtra(
							"EXTRA_NOTIFICATION_CONTENT_VAR");
					notificationTimingVar = getIntent().getStringExtra(
							"EXTRA_NOTIFICATION_TIMING_VAR");
					notificationType = getIntent().getStringExtra(
							"EXTRA_NOTIFICATION_TYPE");
					if (notificationType != null) {
						props.put("notificationType", notificationType);
					}
					if (notificationTimingVar != null) {
						props.put("notificationTimingVar", notificationTimingVar);
					}
					if (notificationContentVar != null) {
						props.put("notificationContentVar",
								notificationContentVar);
					}
					TrackingProvider.track("Clicked notification",
							props);

				}
				// load the feed into cache
				FeedsCacheHelper.preloadFeedsIntoCache(this);
			}

			// Both calls come after the list is filled, so the adapter's count and the selected
			// item agree.
			setSelectedItem(selectedPosition);
			mContentPagerAdapter.notifyDataSetChanged();
		}

	}

	// when the scroll state changes
	@Override
	public void onPageScrollStateChanged(int state) {

		// when scrolling has stopped
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			// Runs once scrolling settles, so the selected item, title and tracking update once
			// per completed swipe. When fewer than three items remain from the current page and no
			// load is running, more are requested; for example, size 5 at position 3 leaves 2,
			// which triggers a load.
			selectedPosition = contentViewPager.getCurrentItem();
			setSelectedItem(selectedPosition);

			// load more items
			if (!stillLoadingItem
					&& (feedsItems.size() - selectedPosition < 3)) {
				loadAdditionalContent();
			}
		}
		// This runs on every scroll state change, not only when idle.
		updateMenuIconStates();
	}

	// when a page scrolls
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	// when a page gets selected
	@Override
	public void onPageSelected(int position) {

		// Marks the newly selected item read in memory and in the database. browserFlag still
		// holds the value set for the previously settled page, because setSelectedItem runs only
		// when scrolling goes idle.
		try {

			if (feedsItems != null) {

				NewsItem item = feedsItems.get(position);
				String contentId = item.getContentId();

				feedsItems.get(position).setReadState(1);
				database.setReadValue(contentId);

				if (!browserFlag) {

					// get the previous, current, and next fragment and set the
					// browser flag
					for (int j = -1; j <= 1; j++) {

						// The fragments at position-1, position and position+1 that lie inside the
						// adapter's count are refreshed, each using the selected item's web-view
						// default rather than its own. For example, position 0 with count 1
						// refreshes only position 0.
						if (position + j >= 0
								&& position + j < mContentPagerAdapter
										.getCount()) {
							Object fragment = mContentPagerAdapter
									.instantiateItem(contentViewPager, position
											+ j);

							if (fragment != null
									&& fragment instanceof ArticleFragment) {
								((ArticleFragment) fragment).browserFlag = item
										.isWebViewDefault();
								((ArticleFragment) fragment).displayArticle();
							}
						}

					}

				} else {
					// In web-view mode only the selected page's fragment is refreshed.
					Object fragment = mContentPagerAdapter.instantiateItem(
							contentViewPager, position);

					if (fragment != null && fragment instanceof ArticleFragment) {
						((ArticleFragment) fragment).browserFlag = item
								.isWebViewDefault();
						((ArticleFragment) fragment).displayArticle();
					}
				}

			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	/**
	 * Only favorites launches page in more items. They come 10 at a time, from the row after the
	 * last one the pager holds. Every other launcher type leaves newItems null, so nothing is
	 * appended.
	 */
	private void loadAdditionalContent() {

		ArrayList<NewsItem> newItems = null;
		stillLoadingItem = true;

		// Favorites
		if (launcherType == CONTENT_LAUNCHER_TYPE_FEEDS) {

		} else if (launcherType == CONTENT_LAUNCHER_TYPE_FAVORITES) {

			Log.i(TAG, "Loading more favorite items: " + favoriteCategory);

			final int itemsPerPage = 10;

			// For example, favoriteOffset 7 with one item in the pager asks for up to 10 rows
			// starting at offset 8.
			newItems = database.getFavorites(favoriteCategory, itemsPerPage,
					favoriteOffset + feedsItems.size(), this);

		}

		// check to see if we have new items
		if ((newItems != null) && (newItems.size() != 0)) {

			// remove previous versions of the same item
			newItems = FeedsCacheHelper.trimItemsList(newItems);

			// make sure we have items i the list
			if (newItems == null || newItems.size() == 0) {
				return;
			} else {
				Log.i(TAG, "Found additional (" + String.valueOf(newItems.size()) + ") content.");
			}

			// add the items and notify of change
			for (NewsItem newsItem : newItems) {
				feedsItems.add(newsItem);
			}
			contentViewPager.getAdapter().notifyDataSetChanged();

			// Clearing the flag lets onPageScrollStateChanged request the next batch.
			stillLoadingItem = false;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// errors thrown while dispatching are suppressed
		boolean handled = false;

		try {
			// If an exception is caught, the method returns false and the event counts as
			// unhandled.
			handled = super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return handled;

	}

	// content view pager adapter
	public class ContentPagerAdapter extends FragmentStatePagerAdapter {

		// set variables
		SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

		/**
		 * Builds fragments over feedsItems. registeredFragments mirrors the positions whose
		 * fragments are currently instantiated.
		 */
		public ContentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container,
					position);
			// Every fragment returned, whether created or already held, is recorded so
			// getRegisteredFragment can find it; destroyItem drops the entry before the superclass
			// destroys it.
			registeredFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		public Fragment getRegisteredFragment(int position) {
			return registeredFragments.get(position);
		}

		@Override
		public int getCount() {
			// A null list gives zero pages, so the pager stays empty until a setup path creates
			// the list.
			return feedsItems != null ? feedsItems.size() : 0;
		}

		@Override
		public Fragment getItem(int position) {

			// An out-of-range position falls back to the first item, and a null item yields null.
			// A video id leads to WebVideoFragment. Otherwise exact type matches lead to
			// ImageFragment, ImageListFragment, MerchandiseContentFragment, SocialContentFragment
			// for Twitter or Facebook, or DiscussionDetailContentFragment. Anything else,
			// including recipe and a null type, becomes an ArticleFragment.
			if (feedsItems != null && feedsItems.size() > 0) {
				NewsItem item;

				try {
					item = feedsItems.get(position);
				} catch (Exception e) {
					item = feedsItems.get(0);
				}

				if (item != null) {

					String videoId = item.getVideoId();

					if (videoId != null) {
						WebVideoFragment fragment = (WebVideoFragment) Fragment
								.instantiate(ContentViewActivity.this,
										WebVideoFragment.class.getName());

						Bundle args = new Bundle();
						args.putSerializable(FRAGMENT_ARGS_FEED_ITEM, item);
						args.putString(
								FRAGMENT_ARGS_APP_ID,
								ContentViewActivity.this.getResources()
										.getString(R.string.app_id));
						args.putBoolean(FRAGMENT_ARGS_SHARE_ARTICLE,
								actionShare);
						args.putString(FRAGMENT_ARGS_SELECTED_CONTENT_ID,
								selectedContentId);
						fragment.setArguments(args);
						return fragment;
					}

					else if (item.getType() != null
							&& item.getType().equals(
									NewsItemTypeEnum.IMAGE.getType())) {
						ImageFragment imageFragment = new ImageFragment();
						Bundle args = new Bundle();
						args.putString(ITEM_CONTENT_ID, item.getContentId());
						imageFragment.setArguments(args);

						return imageFragment;
					}

					else if (item.getType() != null
							&& item.getType().equals(
									NewsItemTypeEnum.IMAGE_GROUP.getType())) {
						ImageListFragment imageListFragment = new ImageListFragment();
						Bundle args = new Bundle();
						args.putSerializable(FRAGMENT_ARGS_FEED_ITEM, item);
						imageListFragment.setArguments(args);

						return imageListFragment;
					}

					else if (item.getType() != null
							&& item.getType().equals(
									NewsItemTypeEnum.MERCHANDISE.getType())) {
						MerchandiseContentFragment merchandiseContentFragment = new MerchandiseContentFragment();
						Bundle args = new Bundle();
						args.putSerializable(FRAGMENT_ARGS_FEED_ITEM, item);
						merchandiseContentFragment.setArguments(args);

						return merchandiseContentFragment;
					}

					else if (item.getType() != null
							&& (item.getType().equals(
									NewsItemTypeEnum.TWITTER.getType()) || item
									.getType().equals(
											NewsItemTypeEnum.FACEBOOK.getType()))) {
						SocialContentFragment socialContentFragment = new SocialContentFragment();
						Bundle args = new Bundle();
						args.putSerializable(FRAGMENT_ARGS_FEED_ITEM, item);
						socialContentFragment.setArguments(args);

						return socialContentFragment;
					}

					else if (item.getType() != null
							&& item.getType().equals(
									NewsItemTypeEnum.DISCUSSION.getType())) {
						Fragment discussionFragment = new DiscussionDetailContentFragment();
						Bundle args = new Bundle();
						args.putSerializable(FRAGMENT_ARGS_FEED_ITEM, item);
						discussionFragment.setArguments(args);
						return discussionFragment;
					}

					else {
						// The article gets its browser flag from the item's web-view default; the
						// notification flag is set only on notification launches.
						ArticleFragment f = (ArticleFragment) Fragment
								.instantiate(ContentViewActivity.this,
										ArticleFragment.class.getName());

						Bundle args = new Bundle();
						args.putSerializable(FRAGMENT_ARGS_FEED_ITEM, item);
						args.putString(
								FRAGMENT_ARGS_APP_ID,
								ContentViewActivity.this.getResources()
										.getString(R.string.app_id));
						args.putBoolean(FRAGMENT_ARGS_BROWSER_FLAG,
								item.isWebViewDefault());
						args.putBoolean(FRAGMENT_ARGS_SHARE_ARTICLE,
								actionShare);
						args.putString(FRAGMENT_ARGS_SELECTED_CONTENT_ID,
								selectedContentId);

						if (launcherType == CONTENT_LAUNCHER_TYPE_NOTIFICATION) {
							args.putBoolean(FRAGMENT_ARGS_NOTIFICATION_FLAG,
									true);
						}

						f.setArguments(args);
						return f;
					}

				}
			}

			return null;
		}
	}

	private void setupImageViewPager() {
		// The "item" extra's thumbnail URL field holds a JSON array whose entries each have a
		// "url". If parsing fails, jArray stays null and the adapter reports zero pages. The start
		// page comes from the "position" extra, which reads as 0 when absent. contentType is set
		// even when there are no extras.
		setContentView(R.layout.image_view_activity);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			selectedItem = (NewsItem) extras
					.getSerializable("item");

			String jsonString = selectedItem.getThumbnailUrl();
			JSONArray jArray = null;
			try {
				jArray = new JSONArray(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			imageViewPager = (ViewPager) findViewById(R.id.imageViewPager);
			imageViewPagerAdapter = new ContentViewActivity.ImageViewPagerAdapter(
					ContentViewActivity.this, jArray);
			imageViewPager.setAdapter(imageViewPagerAdapter);
			// Only page selection matters here; it keeps currentPage up to date for
			// onConfigurationChanged.
			imageViewPager
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageScrollStateChanged(int state) {

						}

						@Override
						public void onPageScrolled(int position,
								float positionOffset, int positionOffsetPixels) {

						}

						@Override
						public void onPageSelected(int position) {
							currentPage = position;
						}
					});
			int position = extras.getInt("position");
			imageViewPager.setCurrentItem(position);
		}
		contentType = CONTENT_TYPE_IMAGE_GROUP_IMAGE;
	}

	/**
	 * Pages through a JSON array of image entries. Each inflated page is cached in pageViews by
	 * position until destroyItem removes it, and the page view itself is the key returned to the
	 * pager.
	 */
	public class ImageViewPagerAdapter extends PagerAdapter {

		private Context context;
		private LayoutInflater inflater;
		private SparseArray<View> pageViews;
		public JSONArray jsonArray;

		public ImageViewPagerAdapter(Context context, JSONArray jArray) {
			this.context = context;
			this.jsonArray = jArray;
			pageViews = new SparseArray<View>();
			inflater = LayoutInflater.from(context);
		}// constructor

		@Override
		public int getCount() {
			return jsonArray != null ? jsonArray.length() : 0;
		}// get count

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}// check view from object

		@Override
		public Object instantiateItem(View container, int position) {

			View rootView;

			// A cached view is returned without being added to the container again. A new view
			// loads its "url" at large size with FIT_CENTER, is cached, and is added; a JSON error
			// leaves the image blank but the page is still added.
			if (pageViews.get(position) != null) {
				rootView = pageViews.get(position);
			} else {

				rootView = inflater.inflate(R.layout.image_view_activity_page,
						null);
				TouchImageView imageView = (TouchImageView) rootView
						.findViewById(R.id.touchImageView);

				try {
					String imgUrl = jsonArray.getJSONObject(position).getString(
							"url");
					ImageUtils.getInstance().loadImage(context, imageView,
							imgUrl, ImageUtils.IMAGE_SIZE_LARGE, ImageView.ScaleType.FIT_CENTER);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				pageViews.put(position, rootView);
				((ViewPager) container).addView(rootView);
			}

			return rootView;
		}// instantiate item

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Dropping the cache entry means a page that comes back is inflated and its image
			// loaded again.
			pageViews.remove(position);
			container.removeView((View) object);
		}// destroy item
	}// image view pager adapter

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the sign-in request is handled; it refreshes the content pager, and other request
		// codes are ignored.
		switch (requestCode) {
		case REQUEST_CODE_SIGN_IN:
			mContentPagerAdapter.notifyDataSetChanged();
			break;
		}

	}

	private void setupAds() {
	}

}
