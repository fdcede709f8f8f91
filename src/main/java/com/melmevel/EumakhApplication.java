package com.melmevel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.melmevel.api.TrackingProvider;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.data.DatabaseProvider;
import com.melmevel.model.ShareFriendItem;
import com.melmevel.utils.ABTestUtils;
import com.melmevel.utils.AnalyticsExceptionParser;
import com.melmevel.utils.FontsOverride;
import com.melmevel.api.EumakhApi;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.UsageStatsUtils;
import com.melmevel.utils.UserAccount;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.Tracker;
import com.segment.analytics.Analytics;
import com.splunk.mint.Mint;

import java.io.File;
import java.util.List;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * Application subclass that sets up crash reporting, image caching, push registration, analytics,
 * fonts and the database provider URIs once per process, and holds them for the rest of the app.
 */
public class EumakhApplication extends Application {

	/**
	 * Unique key for accessing user saved data in SharedPreferences
	 */

	// Session key
	public static final String PREF_USER_EUMAKH_SESSION_KEY = "eumakhSessionKey";

	// Facebook access token
	public static final String PREF_USER_FB_ACCESS_TOKEN = "fbAccessToken";

	// Whether or not user has used the feature page
	public static final String PREF_USER_SHOWED_FEATURE_PAGE = "showedFeaturePage";

	// Last time we showed HappySignup Card to a user (stored in date Format)
	public static final String PREF_USER_SHOWED_HAPPY_CARD = "showedHappyInDate";

	public static final String PREF_USER_SHOWED_HAPPY_CARD_FEED_ZERO = "showedHappyFeedZeroInDate";

	public static final String PREF_USER_LEVEL_HAPPY_CARD = "showedHappyLevel";

	// Facebook data stored for user
	public static final String PREF_USER_FIRST_NAME = "firstName";
	public static final String PREF_USER_LAST_NAME = "lastName";
	public static final String PREF_USER_NAME = "name";

	// User signup date
	public static final String PREF_USER_SIGNUP_DATE = "userSignupDate";

	public static final String PREF_USER_LOGGED_IN = "loggedIn";

	public static final String UNDEFINED = "undefined";

	public static final String BUGSENSE_KEY = "YOUR_MINT_API_KEY";

	public static final String CACHE_FOLDER = "/Android-BitmapCache";

	/**
	 * A reference to the list of the user's friends
	 */
	private List<ShareFriendItem> userFriendList;

	/**
	 * A reference to the total list of contact friends for this application
	 */

	private List<ShareFriendItem> userContactList;

	// We handle all Application level caching here
	private BitmapLruCache mCache;

	// We handle all DB calls here
	private DatabaseHandler mDatabaseHandler;

	// Global Fonts for the App
	private Typeface mRobotoTypeface;
	private Typeface mRobotoBoldTypeface;
	private Typeface mRobotoBlackTypeface;
	private Typeface mOswaldBoldTypeface;
	private Typeface mSansSerifTypeface;
    private Typeface mSansSerifBoldTypeface;

	private String appReferrer;

	protected static Context context;

	private static SharedPreferences sharedPreferences;

	/**
	 * Saves the referrer and starts its expiry clock, so getAppReferrer reports it only until
	 * SettingsUtils considers it expired.
	 */
	public void setAppReferrer(String referrer) {
		this.appReferrer = referrer;

		//Save app referrer on storage
		SettingsUtils.getInstance().saveAppReferrer(referrer);

		// Mark when the app referrer was started
		SettingsUtils.getInstance().startAppReferrer();

	}

	/**
	 * Never returns an empty string. An expired referrer is reset and reported as UNDEFINED, and
	 * an empty stored key is also reported as UNDEFINED.
	 */
	public String getAppReferrer() {
		// Test if App referrer expired
		boolean expiredOrNot = SettingsUtils.getInstance().checkAppReferrer();

		String referrerKey;

		// If it has expired then the referrer is unknown
		if (expiredOrNot) {
			this.appReferrer = UNDEFINED;
			// Reset as well
			SettingsUtils.getInstance().resetAppReferrer();
		} else {
			// Otherwise get the Referrer key and send that back
			referrerKey = SettingsUtils.getInstance().getAppReferrerKey();

			if (!referrerKey.equals(""))
				this.appReferrer = referrerKey;
			else
				this.appReferrer = UNDEFINED;

		}

		return this.appReferrer;

	}

	// On initial open all constants are initiated here
	@Override
	public void onCreate() {
		Log.d("EumakhApplication", "Created!!");
		super.onCreate();
		initGoogleAnalytics();
        // getContext, getAppSharedPreferences and the static endpoint and dp helpers read this
        // field, so they only work after this line has run.
        EumakhApplication.context = this;

		// Set up Mint early to pick up all errors!
		Mint.initAndStartSession(this, BUGSENSE_KEY);

		// Create External Storage Caching
		File cacheLocation;
		// Prefers external storage when it is mounted and falls back to internal files. AQuery and
		// BitmapLruCache both use this same folder. mkdirs does nothing if the folder already
		// exists.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheLocation = new File(
					Environment.getExternalStorageDirectory() + CACHE_FOLDER);
		} else {
			cacheLocation = new File(getFilesDir() + CACHE_FOLDER);
		}
		cacheLocation.mkdirs();

		// Setup Image Cache for AQuery
		AQUtility.setCacheDir(cacheLocation);
		// Caps bitmaps at 1,000,000 pixels, so a 1000 x 1000 image is exactly at the limit.
		BitmapAjaxCallback.setMaxPixelLimit(1000000);

		// Initiate our Image Cache
		BitmapLruCache.Builder builder = new BitmapLruCache.Builder(this);
		builder.setMemoryCacheEnabled(true).setDiskCacheEnabled(true)
				.setDiskCacheLocation(cacheLocation);
		mCache = builder.build();

		// Setup the static User Account singleton
		UserAccount.getInstance();

        // Start cloud messaging
        try {
            // These checks throw if the device or manifest does not support GCM. The catch below
            // lets the app keep starting without push.
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);

            final String regId = GCMRegistrar.getRegistrationId(this);
            Log.d("EumakhApplication", "Registration ID IS " + regId);
            // An empty id means the device is not registered yet. register only starts the
            // process, and the id arrives later.
            if (regId.equals("")) {
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");

            } else {
                Log.v("EumakhApplication", "Already registered");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		// Init segment.io
		try {
			Analytics
					.with(this)
					.onIntegrationReady(
							Analytics.BundledIntegration.GOOGLE_ANALYTICS,
							new Analytics.Callback() {
								@Override
								public void onReady(Object instance) {
									// This callback fires only once the Google Analytics
									// integration is ready, which is why the instance can be cast
									// to Tracker here.
									final Tracker tracker = (Tracker) instance;
									tracker.enableAdvertisingIdCollection(true);
								}
							});
        } catch (Exception e) {
            e.printStackTrace();
			Mint.logException(e);
		}

		// Override Default Font to Lato
		FontsOverride.setDefaultFont(this, "MONOSPACE",
                "fonts/lato/Lato-Regular.ttf");
		// Initiate the Fonts used (Roboto, Oswald, ...)
		mRobotoTypeface = Typeface.createFromAsset(getAssets(),
                "fonts/roboto/Roboto-Light.ttf");
		mRobotoBoldTypeface = Typeface.createFromAsset(getAssets(),
                "fonts/roboto/Roboto-Medium.ttf");
		mRobotoBlackTypeface = Typeface.createFromAsset(getAssets(),
                "fonts/roboto/Roboto-Black.ttf");
		mOswaldBoldTypeface = Typeface.createFromAsset(getAssets(),
                "fonts/oswald/Oswald-Bold.ttf");
        mSansSerifTypeface = Typeface.createFromAsset(getAssets(), "fonts/lato/Lato-Regular.ttf");
        mSansSerifBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/lato/Lato-Bold.ttf");

		// Init db handler for the app
		this.mDatabaseHandler = new DatabaseHandler(this);

		// Configure Uri matcher and others
		setupDatabaseProviderNamespaces();

		try {
            TrackingProvider.track("Started App");
		} catch (Exception e) {
			e.printStackTrace();
			Mint.logException(e);
		}

		UsageStatsUtils.getInstance().setLaunchStatsAtAppStart();

		// changed settings (the notification times) go to the user's record on the server
		SettingsUtils.getInstance().addObserver(new java.util.Observer() {
			@Override
			public void update(java.util.Observable observable, Object data) {
				new EumakhApi().updateUserSettings();
			}
		});

	}

	/**
	 * Only swaps the exception parser when the default handler is already Google Analytics'
	 * ExceptionReporter. Any other handler is left untouched.
	 */
	private void initGoogleAnalytics() {
		Thread.UncaughtExceptionHandler myHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		if (myHandler instanceof ExceptionReporter) {
			ExceptionReporter exceptionReporter = (ExceptionReporter) myHandler;
			exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
		}
	}

	// The provider authority is the application's package name
	private void setupDatabaseProviderNamespaces() {
		String packageName = getApplicationContext().getPackageName();
		DatabaseProvider.AUTHORITY = packageName;
		// Base content uri is the Authority of the content server
		DatabaseProvider.CONTENT_URI = Uri
				.parse("content://" + packageName);
		DatabaseProvider.CONTENT_URI_CATEGORIES = Uri.parse("content://"
                + packageName + "/categories");
		// Derived URIs depend on CONTENT_URI_CATEGORIES and CONTENT_URI_ITEMS, so those two must
		// be assigned first.
		DatabaseProvider.CONTENT_URI_ENABLED_CATEGORIES = Uri
				.withAppendedPath(DatabaseProvider.CONTENT_URI_CATEGORIES,
                        "enabled");
		DatabaseProvider.CONTENT_URI_CATEGORY_BY_ID = Uri.withAppendedPath(
				DatabaseProvider.CONTENT_URI_CATEGORIES, "id");
		DatabaseProvider.CONTENT_URI_CATEGORY_BY_NAME = Uri.withAppendedPath(
				DatabaseProvider.CONTENT_URI_CATEGORIES, "name");

		// To access items we use URI's which require an over-arching datatype
        DatabaseProvider.CONTENT_URI_ITEMS = Uri.parse("content://" + packageName
                + "/items");
		DatabaseProvider.CONTENT_URI_ITEMS_BY_CATEGORY = Uri.withAppendedPath(
				DatabaseProvider.CONTENT_URI_ITEMS, "category");
		DatabaseProvider.CONTENT_URI_ITEMS_BY_CONTENT = Uri.withAppendedPath(
				DatabaseProvider.CONTENT_URI_ITEMS, "content");
		DatabaseProvider.CONTENT_URI_ITEMS_FAVORITES = Uri.withAppendedPath(
				DatabaseProvider.CONTENT_URI_ITEMS, "favorites");
		DatabaseProvider.CONTENT_URI_UNDOWNLOADED_ITEMS = Uri.withAppendedPath(
				DatabaseProvider.CONTENT_URI_ITEMS, "undownloaded");

		// Setting up URI for relationships
        DatabaseProvider.CONTENT_URI_RELATIONSHIPS = Uri.parse("content://"
                + packageName + "/relationships");

		// Access to lyrics data
        DatabaseProvider.CONTENT_URI_LYRICS_ALBUMS = Uri.parse("content://"
                + packageName + "/lyrics/albums");
        DatabaseProvider.CONTENT_URI_LYRICS_TRACKS = Uri.parse("content://"
                + packageName + "/lyrics/tracks");
        DatabaseProvider.CONTENT_URI_LYRICS_CONTENTS = Uri.parse("content://"
                + packageName + "/lyrics/contents");

		// Setting the main URI for OfficialMV extra content cards
        DatabaseProvider.CONTENT_URI_OFFICIAL_MVS = Uri.parse("content://"
                + packageName + "/officialmvs");

		// Discussions kept on the device
		DatabaseProvider.CONTENT_URI_CHAT_ROOMS = Uri.parse("content://" + packageName + "/chat/rooms");
		DatabaseProvider.CONTENT_URI_CHAT_USERS = Uri.parse("content://" + packageName + "/chat/users");
		DatabaseProvider.CONTENT_URI_CHAT_MESSAGES = Uri.parse("content://" + packageName + "/chat/messages");

		// Must call the setupUriMatchers function now as all Uri's should be set
		DatabaseProvider.setupUriMatcher();
	}

	// Global method to retrieve bitmap cache anywhere
	public BitmapLruCache getBitmapCache() {
		return mCache;
	}

	// For when your apps run dangerously low on memory, clear up a bit
	@Override
	public void onLowMemory() {
		super.onLowMemory();

		// Clear Bitmap Cache here
		if (mCache != null) {
			// mCache stays null until onCreate has built it.
			mCache.trimMemory();
		}

		// Aquery
		BitmapAjaxCallback.clearCache();
	}

	/**
	 * All typeface getters return null until onCreate has loaded the fonts.
	 */
	public Typeface getRobotoTypeface() {
		return mRobotoTypeface;
	}

	public Typeface getRobotoBoldTypeface() {
		return mRobotoBoldTypeface;
	}

	public Typeface getRobotoBlackTypeface() {
		return mRobotoBlackTypeface;
	}

	public Typeface getOswaldBoldTypeface() {
		return mOswaldBoldTypeface;
	}

    public Typeface getSansSerifTypeface() {
        return mSansSerifTypeface;
    }

    public Typeface getSansSerifBoldTypeface() {
        return mSansSerifBoldTypeface;
    }

	public DatabaseHandler getDatabaseHandler() {
		return mDatabaseHandler;
	}

	/**
	 * Relies on this class being the app's Application class, otherwise the cast throws.
	 */
	public static EumakhApplication getApplication(Context context) {
		return (EumakhApplication) context.getApplicationContext();
	}

	public static Context getContext() {
		return EumakhApplication.context;
	}

	/**
	 * For example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
	 */
	public static int dpToPx(int dp) {
		float scale = getContext().getResources().getDisplayMetrics().density;
        // +0.5 to round to the nearest pixel
        return (int) ((dp * scale) + 0.5f);
	}

    /**
     * Rounds to the nearest dp, as dpToPx rounds to the nearest pixel.
     */
    public static int pxToDp(int px) {
        float densityDpi = getContext().getResources().getDisplayMetrics().density;

        return (int) ((px / densityDpi) + 0.5f);
	}

	/**
	 * Only null and "" count as empty. A string of spaces does not.
	 */
	public static boolean isEmpty(String source) {
		if (source == null || source.length() == 0)
			return true;
		return false;
	}

	public static String getApiEndpoint() {
		return getContext().getResources().getString(R.string.api_endpoint);
	}

	public static String getShareEndpoint() {
		String sharePoint;
		// Variation "1a" picks the 1a domain, and any other value picks 1b. The result always ends
		// with the channel id followed by "/".
		if (ABTestUtils.getVariation(R.string.test_share_domain_key,
				R.array.test_share_domain).equals("1a")) {
			sharePoint = getContext().getResources().getString(
					R.string.share_endpoint_1a);
		} else {
			sharePoint = getContext().getResources().getString(
					R.string.share_endpoint_1b);
		}
		return sharePoint + context.getString(R.string.eumakh_channel_id) + "/";
	}

	public static String getCdnEndpoint() {
		return getContext().getResources().getString(R.string.cdn_endpoint);
	}

	public static String getGcmEndpoint() {
		return getContext().getResources().getString(R.string.gcm_endpoint);
	}

    /**
     * Created lazily on first call and reused after that. This requires context, which is only set
     * in onCreate.
     */
    public static SharedPreferences getAppSharedPreferences() {
        if (EumakhApplication.sharedPreferences == null) {
            EumakhApplication.sharedPreferences = context.getSharedPreferences(context
					.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
		}

        return EumakhApplication.sharedPreferences;
	}

	/**
	 * Get the list of the user's friends, or null if it hasn't been set yet
	 */
	public List<ShareFriendItem> getUserFriends() {
		return userFriendList;
	}

	/**
	 * Set the list of user friends
	 */
	public void setUserFriends(List<ShareFriendItem> friends) {
		userFriendList = friends;
	}

	/*
	 * Get the list of user contacts
	 */
	public List<ShareFriendItem> getContactList() {
		return userContactList;
	}

	/**
	 * Set the list of user contacts
	 */
	public void setContactList(List<ShareFriendItem> friends) {
		userContactList = friends;
	}
}
