/*
 * Shows one video item in a WebView. onCreate reads the item, app id and share flag from the
 * arguments. onCreateView wires up the web view, the loading bar, the fullscreen container and the
 * share bubble, and each onResume calls displayArticle. That method builds the URL on a pool
 * thread and posts it to mHandler, which loads it on the main thread. When the page finishes
 * loading, VideoWebViewClient calls the page's init function with JSON options, and the page calls
 * back through WebAppInterface. VideoWebChromeClient swaps the web view for customViewContainer
 * during fullscreen video, and the layout and scroll listeners show or hide the share bubble.
 */
package com.melmevel.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.data.SectionDataHelper;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.ProxyUtils;
import com.melmevel.utils.ShareBubbleUtils;
import com.melmevel.utils.ShareUtils;
import com.melmevel.utils.SizeUtils;
import com.melmevel.utils.UserAccount;
import com.segment.analytics.Properties;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.lang.reflect.Method;
import java.util.Date;

import org.json.JSONObject;

public class WebVideoFragment extends Fragment {

	private static final String TAG = "WebVideoFragment";

	/**
	 * Destroyed and set to null in onDestroy, so every helper that touches it checks for null
	 * first.
	 */
	private WebView appView;
	/**
	 * Non-null exactly while a fullscreen view sits in customViewContainer; onShowCustomView uses
	 * it as the guard against a second view.
	 */
	private View customView;

	private SmoothProgressBar appLoadingBar;
	private FrameLayout customViewContainer;

	private WebChromeClient.CustomViewCallback customViewCallback;
	private WebChromeClient mWebChromeClient;

	private LinearLayout bubbleAppLayout;
	private ScrollView bubbleAppScroll; 

	private View rootView;
	/**
	 * Written by keyboardListener and read by appScrollListener, so the bubble stays hidden while
	 * the keyboard is up.
	 */
	private boolean isKeyboardShown = false;
	/**
	 * Records the bubble's current state so the slide animation plays only when that state
	 * actually changes.
	 */
	private boolean bubbleAppShareShown = false;

	/**
	 * Becomes true only after mHandler starts loading a non-empty URL, so later resumes do not
	 * reload the page.
	 */
	private boolean articleAppShown = false;
	private NewsItem item;
	private DatabaseHandler database;

	/**
	 * Static, and captured by VideoWebViewClient in initVideoView, so onCreate must set it before
	 * onCreateView runs.
	 */
	private static String appId;

	/**
	 * Cleared after the first share in displayArticle, so a later resume does not open the share
	 * sheet again.
	 */
	private boolean actionShare;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			item = (NewsItem) getArguments().getSerializable("ARGS_FEED_ITEM");

			appId = getArguments().getString("ARGS_APP_ID");
			actionShare = getArguments().getBoolean("ARGS_SHARE_ARTICLE");
		}

		database = new DatabaseHandler(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.web_video_fragment, container, false);

		rootView = view.findViewById(R.id.articleLayout);
		// Fires on every global layout of the root and feeds the keyboard-height check below.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);

		bubbleAppLayout = (LinearLayout) view.findViewById(R.id.app_view_bubble_share);
		// The bubble starts hidden; only the scroll listener makes it visible.
		bubbleAppLayout.setVisibility(View.GONE);
		bubbleAppScroll = (ScrollView) view.findViewById(R.id.scroll_app_view);

		// Needs item, which onCreate has already read from the arguments.
		setupBubbleShare(bubbleAppLayout);

		appLoadingBar = (SmoothProgressBar) view.findViewById(R.id.app_loading);
		appLoadingBar.setSmoothProgressDrawableCallbacks(new LoadingBarCallbacks(appLoadingBar));

		appView = (WebView) view.findViewById(R.id.articleAppView);
		// The proxy is applied before any settings are changed or any URL is loaded.
		if (ProxyUtils.runProxy()) {
			ProxyUtils.setProxy(appView);
		}

		initVideoView(appView);

		customViewContainer = (FrameLayout) view.findViewById(R.id.fullscreen_custom_content);

		return view;
	}

	private void initVideoView(WebView videoView) {

		// Created here but attached to appView only in mHandler, right before loadUrl.
		mWebChromeClient = new VideoWebChromeClient();
		videoView.setWebViewClient(new VideoWebViewClient(appId));

		WebSettings webSettings = videoView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Page scripts reach WebAppInterface as the global object "Android"; its annotated methods
		// are called off the main thread.
		videoView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		// Uses a cached copy even if it is stale and goes to the network only when no copy exists.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setAppCacheEnabled(true);
		String cachePath = getActivity().getCacheDir().getAbsolutePath();
		webSettings.setAppCachePath(cachePath);

		webSettings.setDomStorageEnabled(true);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Resumes the web view before displayArticle may start a new load.
		callHiddenWebViewMethod("onResume");

		displayArticle();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Ends any fullscreen custom view when the fragment stops and restores the article layout.
		// Clearing the reference lets a later onShowCustomView be accepted.
		if (customView != null) {
			if (customViewCallback != null) {
				customViewCallback.onCustomViewHidden();
			}
			customViewContainer.removeView(customView);
			customView = null;
			refreshArticleView(false);
			((ActionBarActivity) getActivity()).getSupportActionBar().show();
		}
	}

	@Override
	public void onPause() {
		// The web view is paused before the fragment's own pause work.
		callHiddenWebViewMethod("onPause");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only tells the web view the fullscreen view is gone; the container is left as it is.
		if (customView != null) {
			if (customViewCallback != null) {
				customViewCallback.onCustomViewHidden();
			}
			customView = null;
		}

		appView.destroy();
		appView = null;
	}

	/**
	 * Looks up a public no-argument WebView method by name through reflection and invokes it. If
	 * the lookup or the call throws, the view loads an empty HTML page instead.
	 */
	private void callHiddenWebViewMethod(String name) {
		if (appView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(appView);
			} catch (Exception e) {
				appView.loadData("", "text/html", "utf-8");
			}
		}
	}

	/**
	 * Restores the normal layout, starts the load only if none has succeeded yet, and runs a
	 * pending share once.
	 */
	public void displayArticle() {
		refreshArticleView(false);

		if (!articleAppShown) {
			LoadArticleFromApp(item);
		}

		if (actionShare) {
			Properties props = new Properties();
			props.put("referrer", "notification");
			ShareUtils.share(item, getActivity(), props);
			actionShare = false;
		}
	}

	/**
	 * Runs on the thread pool because it queries the database. The result always comes back
	 * through mHandler, which updates views on the main thread.
	 */
	private void LoadArticleFromApp(final NewsItem item) {
		ThreadPoolManager.startTask(new Runnable() {
			@Override
			public void run() {
				try {
					String contentId = database.getContentId(item.getId());

					String url;

					// The item's own content id wins and the database value is the fallback. For
					// example, content id "abc" gives the endpoint followed by
					// "video/abc?render=true".
					if (item != null && item.getContentId() != null) {
						url = getResources().getString(R.string.api_endpoint) + "video/" + item.getContentId() + "?render=true";
						Log.d(TAG, "Loading article from url=" + url);
					} else {
						url = getResources().getString(R.string.api_endpoint) + "video/" + contentId + "?render=true";
					}

					Message appMsg = mHandler.obtainMessage(HANDLER_MSG_LOAD_ARTICLE_FROM_APP, url);
					mHandler.sendMessage(appMsg);

				} catch (Exception e) {
					e.printStackTrace();
					// A null URL is ignored by the handler, so articleAppShown stays false and the
					// next resume tries again.
					Message appMsg = mHandler.obtainMessage(HANDLER_MSG_LOAD_ARTICLE_FROM_APP, null);
					mHandler.sendMessage(appMsg);
				}
			}
		}, ThreadPoolManager.PRIORITY_VERY_HIGH);
	}

	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		/** The page's share buttons, as its init options offer them. */
		@JavascriptInterface
		public void share(String type) {
			Properties props = new Properties();
			// The referrer includes the button type, so "email" gives "video detail body email
			// button".
			props.put("referrer", "video detail body " + type + " button");
			// Two type strings send the share to a specific installed package, "email" uses the
			// email share type, and any other string falls through to the general share.
			if (type.equals("wechat")) {
				ShareUtils.shareItemToApp(item, "com.tencent.mm", mContext, props);
			} else if (type.equals("whatsapp")) {
				ShareUtils.shareItemToApp(item, "com.whatsapp", mContext, props);
			} else if (type.equals("email")) {
				ShareUtils.share(item, mContext, props, ShareUtils.SHARE_TYPE_EMAIL);
			} else {
				ShareUtils.share(item, mContext, props);
			}
		}

		@JavascriptInterface
		public void subscribeSection(String categoryId) {
			// The page's subscribe and unsubscribe buttons pass the category id straight to the
			// shared section helper.
			SectionDataHelper.getInstance().subscribeSection(categoryId);
		}

		@JavascriptInterface
		public void unsubscribeSection(String categoryId) {
			SectionDataHelper.getInstance().unsubscribeSection(categoryId);
		}

		/** A related or popular article of the page. */
		@JavascriptInterface
		public void openArticle(String id, int pos, String type, String jsonStr) {
			Intent intent = new Intent(mContext, ContentViewActivity.class);
			// Only the exact string "popular" selects the popular launcher type; any other value,
			// null included, selects related.
			intent.putExtra(ContentViewActivity.EXTRA_LAUNCHER_TYPE, "popular".equals(type)
					? ContentViewActivity.CONTENT_LAUNCHER_TYPE_CONTENT_POPULAR
					: ContentViewActivity.CONTENT_LAUNCHER_TYPE_CONTENT_RELATED);
			intent.putExtra(ContentViewActivity.EXTRA_SELECTED_CONTENT_ID, id);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Loads the article URL prepared on the background thread into the web view
	 */
	private static final int HANDLER_MSG_LOAD_ARTICLE_FROM_APP = 0;
	/**
	 * Drops messages once the fragment is no longer added, so a load that finishes after detach
	 * never touches the views.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg != null && isAdded()) {
				String url = null;

				switch (msg.what) {
				case HANDLER_MSG_LOAD_ARTICLE_FROM_APP:
					url = (String) msg.obj;

					// A null or empty URL is ignored and leaves articleAppShown false.
					if (url != null && url.length() > 0) {
						appView.setWebChromeClient(mWebChromeClient);
						appView.loadUrl(url);
						articleAppShown = true;
					}

					break;
				default:
				}
			}
		}
	};

	/**
	 * Hides the loading bar once its progressive stop animation has finished.
	 */
	private class LoadingBarCallbacks implements SmoothProgressDrawable.Callbacks {

		private SmoothProgressBar loadingBar;

		public LoadingBarCallbacks(SmoothProgressBar loadingBar) {
			this.loadingBar = loadingBar;
		}

		public void onStart() {

		}

		@Override
		public void onStop() {
			loadingBar.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Setting fullScreen to true shows the container and hides the web view. Setting it to false
	 * reverses that, hides the bubble, shows the scroll view and registers appScrollListener on
	 * it.
	 */
	public void refreshArticleView(boolean fullScreen) {
		if (fullScreen) {
			if (customViewContainer != null) {
				customViewContainer.setVisibility(View.VISIBLE);
			}

			if (appView != null) {
				appView.setVisibility(View.GONE);
			}

		} else {
			if (bubbleAppLayout != null) {
				bubbleAppLayout.setVisibility(View.GONE);
			}

			if (customViewContainer != null) {
				customViewContainer.setVisibility(View.GONE);
			}

			if (appView != null) {
				appView.setVisibility(View.VISIBLE);
			}

			if (bubbleAppScroll != null) {
				bubbleAppScroll.setVisibility(View.VISIBLE);
				bubbleAppScroll.getViewTreeObserver().addOnScrollChangedListener(appScrollListener);
			}
		}
	}

	/**
	 * Shows the loading bar while a page loads and, once it finishes, passes the page its startup
	 * options.
	 */
	class VideoWebViewClient extends WebViewClient {

		String appId;
		Date startTime;

		public VideoWebViewClient(String appId) {
			this.appId = appId;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Called for every page start, including the javascript:init URL loaded in
			// onPageFinished.
			displayLoadingBar(true);
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				displayLoadingBar(false);

				UserAccount account = UserAccount.getInstance();
				String email = account.getUserEmail();
				Boolean isGmailOauth = account.getUserId() != null;
				// The feed item id is the item's content id, so the page receives the same id the
				// URL was built from.
				String feedItemId = item.getContentId();

				JSONObject options = new JSONObject();
				options.put("email", email);
				options.put("appId", appId);
				options.put("feedItemId", feedItemId);

				boolean hasWeChat = false;

				// If the first package is installed, hasWeChat is true and hasEmail is false.
				// Otherwise only hasEmail is set, to true, and the hasWeChat key is left out.
				if (ShareUtils.appExists("com.tencent.mm")) {
					hasWeChat = ShareUtils.appExists("com.tencent.mm");
					// if WeChat is installed set var to true, otherwise email will be displayed by default
					options.put("hasWeChat", hasWeChat);
					options.put("hasEmail", false);
				} else {
					options.put("hasEmail", true);
				}

				boolean hasWhatsApp = false;
				// The same pattern applies here: hasWhatsApp with hasOthers false when the package
				// exists, otherwise only hasOthers true.
				if (ShareUtils.appExists("com.whatsapp")) {
					hasWhatsApp = ShareUtils.appExists("com.whatsapp");
					// if WhatsApp is installed set var to true, otherwise other will be displayed by default
					options.put("hasWhatsApp", hasWhatsApp);
					options.put("hasOthers", false);
				} else {
					options.put("hasOthers", true);
				}

				options.put("showRelatedAndPopular", true);

				options.put("isSectionSubscribed", SectionDataHelper.getInstance().isSectionSubscribed(item.getItemCategory()));
				// Produces a URL such as javascript:init({"email":…,"appId":…}), which runs the
				// page's init function with the options.
				String buildParams = String.format("javascript:init(%s)", options.toString());
				view.loadUrl(buildParams);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Moves the web view's fullscreen video into customViewContainer and restores the article
	 * layout afterwards.
	 */
	@SuppressLint("NewApi")
	class VideoWebChromeClient extends WebChromeClient {

		final FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			if (getActivity() != null) {
				((ActionBarActivity) getActivity()).getSupportActionBar().hide();
			}
			// A second request while one view is already shown is refused at once through its
			// callback. The action bar has still been hidden by then.
			if (customView != null) {
				callback.onCustomViewHidden();
			} else {
				customView = view;
				customView.setLayoutParams(layoutParameters);
				customViewContainer.addView(customView, layoutParameters);
				customViewCallback = callback;
				refreshArticleView(true);
				// Raises the container above its siblings so the video draws on top.
				customViewContainer.bringToFront();
			}
		}

		/**
		 * Shows the action bar and, if a view is shown, removes it, notifies the web view and
		 * restores the article layout.
		 */
		public void onHideCustomView() {
			if (getActivity() != null) {
				((ActionBarActivity) getActivity()).getSupportActionBar().show();
			}
			if (customView != null) {
				customViewContainer.removeView(customView);
				customView = null;
				if (customViewCallback != null) {
					customViewCallback.onCustomViewHidden();
				}

				refreshArticleView(false);
			}
		}

	}

	/**
	 * Treats the screen as having the keyboard open when the root height minus the visible frame
	 * exceeds 50 dp, or 98 dp from Lollipop on. For example, at density 3 the limit is 294 px; a
	 * root of 1920 px with a visible frame of 1100 px gives 820 px, so the keyboard counts as
	 * shown and the bubble hides.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			try {
				// Once detached, the flag is reset and no measuring is done.
				if (!isAdded()) {
					isKeyboardShown = false;
					return;
				}

				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);

				Resources res = EumakhApplication.getContext().getResources();
				float keyBoard_Height_In_DP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, res.getDisplayMetrics());

				// for Android5, we need to count NavigationBar Height
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					float NavigationBarHeightInDP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, res.getDisplayMetrics());
					keyBoard_Height_In_DP += NavigationBarHeightInDP;
				}

				if (heightDiff > keyBoard_Height_In_DP) {
					isKeyboardShown = true;
					displayShareBubbleLayout(false);
				} else {
					isKeyboardShown = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				isKeyboardShown = false;
			}
		}
	};

	/**
	 * Converts the scroll offset to dp; an offset of 0 changes nothing.
	 */
	private ViewTreeObserver.OnScrollChangedListener appScrollListener = new ViewTreeObserver.OnScrollChangedListener() {

		@Override
		public void onScrollChanged() {
			int scrollY = SizeUtils.converPixelToDips(EumakhApplication.getContext(), bubbleAppScroll.getScrollY());
			if (scrollY > 0 && bubbleAppLayout != null) {
				if (!isKeyboardShown) {
					// Above 120 dp the bubble shows; from 1 to 120 dp it hides. It always hides
					// while the keyboard is shown.
					if (scrollY > 120) {
						displayShareBubbleLayout(true);
					} else if (scrollY <= 120) {
						displayShareBubbleLayout(false);
					}
				} else {
					displayShareBubbleLayout(false);
				}
			}
		}
	};

	/**
	 * The visibility and flag are set on every call, but the slide animation runs only when the
	 * shown state actually changes.
	 */
	private void displayShareBubbleLayout(boolean isDisplay) {
		if (isDisplay) {
			if (!bubbleAppShareShown) {
				bubbleAppLayout.startAnimation(AnimationUtils.loadAnimation(EumakhApplication.getContext(), R.anim.slide_in_from_bottom));
			}
			bubbleAppLayout.setVisibility(View.VISIBLE);
			bubbleAppShareShown = true;
		} else {
			if (bubbleAppShareShown) {
				bubbleAppLayout.startAnimation(AnimationUtils.loadAnimation(EumakhApplication.getContext(), R.anim.slide_out_to_bottom));
			}
			bubbleAppLayout.setVisibility(View.GONE);
			bubbleAppShareShown = false;
		}
	}

	private void displayLoadingBar(boolean isDisplay) {
		if (isDisplay) {
			appLoadingBar.setVisibility(View.VISIBLE);
			appLoadingBar.progressiveStart();
		} else {
			// Stopping does not hide the bar; LoadingBarCallbacks hides it when the stop animation
			// ends.
			appLoadingBar.progressiveStop();
		}
	}

	/**
	 * Does nothing when the fragment is not attached. Otherwise it replaces all children of the
	 * layout with a freshly built bubble view on the UI thread.
	 */
	private void setupBubbleShare(final LinearLayout layout) {
		final Activity parent = getActivity();
		if (parent != null) {
			parent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					View bubbleShareView = ShareBubbleUtils.setupShareBubble(getActivity(), item);
					layout.removeAllViews();
					layout.addView(bubbleShareView);
				}
			});
		}
	}
}
