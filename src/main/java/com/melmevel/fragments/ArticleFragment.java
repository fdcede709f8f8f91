/*
 * Shows one news item in two stacked WebViews. The app view gets rendered HTML, taken from the
 * local database or fetched from the API on a pool thread and then loaded on the main thread
 * through mHandler. The web view loads the item's own URL, or a URL the page asked for, when
 * browserFlag is set. onCreate reads the arguments, onCreateView builds and configures both views,
 * and every onResume calls displayArticle. refreshArticleView decides which view, share bubble and
 * scroll listener are live, and the JavaScript bridge on the app view lets the page trigger
 * sharing, navigation, tracking and font changes.
 */
package com.melmevel.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.activity.ImageDetailActivity;
import com.melmevel.activity.SignInActivity;
import com.melmevel.api.EumakhHttp;
import com.melmevel.api.TrackingProvider;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.data.SectionDataHelper;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.ABTestUtils;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.ProxyUtils;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.ShareBubbleUtils;
import com.melmevel.utils.ShareUtils;
import com.melmevel.utils.SizeUtils;
import com.melmevel.utils.TooltipUtils;
import com.melmevel.utils.TutorialUtils;
import com.melmevel.utils.UsageStatsUtils;
import com.melmevel.utils.UserAccount;
import com.bumptech.glide.Glide;
import com.segment.analytics.Properties;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleFragment extends Fragment {
    /**
     * Item taken from the fragment arguments; the handler, the JavaScript bridge, the scroll
     * listener and the share tip layout all read it.
     */
    private NewsItem item;
    private View rootView;
    /**
     * Written by keyboardListener and read by appScrollListener, so the app share bubble stays
     * hidden while the soft keyboard is open.
     */
    private boolean isKeyboardShown = false;
    private LinearLayout bubbleWebLayout;
    private ScrollView bubbleWebScroll;
    private LinearLayout bubbleAppLayout;
    private ScrollView bubbleAppScroll;
    /**
     * Each of these flags records whether its bubble is currently shown, so the slide animations
     * run only when the state actually changes.
     */
    private boolean bubbleAppShareShown = false;
    private boolean bubbleWebShareShown = false;

    /**
     * Scroll offset in dp where the article body ends, as reported by the page through onData; it
     * is 0 when the reported value is not a number.
     */
    private float contentEndPosition;

    /**
     * Each is set once its view has been given content, so later onResume calls do not reload that
     * view.
     */
    private boolean articleAppShown = false;
    private boolean articleWebShown = false;
    private SmoothProgressBar webLoadingBar;
    private SmoothProgressBar appLoadingBar;

    private static final int HANDLER_MSG_LOAD_ARTICLE_FROM_APP = 0;
    private static final String TAG = "ArticleFragment";

    /**
     * Handler bound to the looper of the thread that creates the fragment. It takes the item
     * posted by LoadArticleFromApp and loads it into appView on that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment is detached are dropped, because the views
            // may no longer be usable.
            if (msg != null && isAdded()) {
                switch (msg.what) {
                    case HANDLER_MSG_LOAD_ARTICLE_FROM_APP:
                        // On the failure path obj is null, so nothing is loaded and
                        // articleAppShown stays false; the next displayArticle call tries again.
                        NewsItem item = (NewsItem) msg.obj;
                        if (item != null) {
                            String id = database.getContentId(item.getId());
                            String html = item.getHtml();
                            if (html != null) {
                                // replaceAll treats its first argument as a regex. For an endpoint
                                // E, "Ecss" and "Ejs" become local asset paths, and news.css
                                // becomes the font-size stylesheet; a stored size X gives
                                // news.X.css.
                                html = html.replaceAll(apiEndpoint + "css", "file:///android_asset/css");
                                html = html.replaceAll(apiEndpoint + "js", "file:///android_asset/js");
                                html = html.replaceAll("news.css", "news." + SettingsUtils.getInstance().getContentFontSize() + ".css");
                                // Using apiEndpoint as the base URL makes relative links inside
                                // the cached HTML resolve against the API host.
                                appView.loadDataWithBaseURL(apiEndpoint, html, "text/html", "utf-8", null);
                            } else {
                                // With no HTML, the server-rendered page is loaded directly,
                                // preferring the item's content id over the database lookup.
                                String apiUrl = "";
                                if (item != null && item.getContentId() != null) {
                                    apiUrl = apiEndpoint + "news/" + item.getContentId() + "?render=true";
                                } else {
                                    apiUrl = apiEndpoint + "news/" + id + "?render=true";
                                }
                                appView.loadUrl(apiUrl);
                            }

                            articleAppShown = true;
                        }

                        break;
                }
            }
        }
    };
    /**
     * Static, so every instance shares it; each onCreate with arguments overwrites it.
     */
    private static String appId;
    private String webViewUrl;
    private View loadingPanel;
    private LinearLayout switchAppPanel;
    private WebView appView;
    private WebView webView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Callback handed the chosen file URI once in onActivityResult and then cleared.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Static and read from resources only once, by the first instance that finds it null.
     */
    private static String apiEndpoint;
    private DatabaseHandler database;
    private boolean actionShare;
    private String selectedContentId;
    /**
     * Milliseconds the loading panel stays up before the web load is triggered.
     */
    private static final int LOADING_PANEL_DELAY = 1000;
    /**
     * Public so the host activity can toggle it; true shows the web view, false shows the app
     * view.
     */
    public boolean browserFlag;
    private boolean notificationFlag = false;

    /**
     * These two constants choose the bridge, the zoom settings and the loading bar for each
     * WebView.
     */
    private static final int WEBVIEW_TYPE_WEB = 1;
    private static final int WEBVIEW_TYPE_APP = 2;

    public ArticleFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The argument keys must match the ones the launching code puts into the bundle; missing
        // booleans read as false.
        if (getArguments() != null) {
            item = (NewsItem) getArguments().getSerializable("ARGS_FEED_ITEM");
            appId = getArguments().getString("ARGS_APP_ID");
            browserFlag = getArguments().getBoolean("ARGS_BROWSER_FLAG");
            actionShare = getArguments().getBoolean("ARGS_SHARE_ARTICLE");
            selectedContentId = getArguments().getString("ARGS_SELECTED_CONTENT_ID");
            notificationFlag = getArguments().getBoolean("ARGS_NOTIFICATION_FLAG");
        }

        database = new DatabaseHandler(getActivity());

        if (apiEndpoint == null) {
            apiEndpoint = getResources().getString(R.string.api_endpoint);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.article, container, false);

        rootView = view.findViewById(R.id.articleLayout);
        // Layout changes on the root are used to detect the soft keyboard.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);

        bubbleWebLayout = (LinearLayout) view.findViewById(R.id.web_view_bubble_share);
        bubbleWebLayout.setVisibility(View.GONE);
        bubbleWebScroll = (ScrollView) view.findViewById(R.id.scroll_web_view);
        // Runs after onCreate has set item, which setupShareLayout dereferences.
        setupBubbleShare(bubbleWebLayout);

        bubbleAppLayout = (LinearLayout) view.findViewById(R.id.app_view_bubble_share);
        bubbleAppLayout.setVisibility(View.GONE);
        bubbleAppScroll = (ScrollView) view.findViewById(R.id.scroll_app_view);
        setupBubbleShare(bubbleAppLayout);

        webLoadingBar = (SmoothProgressBar) view.findViewById(R.id.web_loading);
        appLoadingBar = (SmoothProgressBar) view.findViewById(R.id.app_loading);

        // Each bar hides itself when its progressive stop animation finishes.
        webLoadingBar.setSmoothProgressDrawableCallbacks(new LoadingBarCallbacks(webLoadingBar));
        appLoadingBar.setSmoothProgressDrawableCallbacks(new LoadingBarCallbacks(appLoadingBar));

        loadingPanel = view.findViewById(R.id.loadingPanel);
        switchAppPanel = (LinearLayout) view.findViewById(R.id.switchAppPanel);
        // Tapping the panel leaves browser mode on both the fragment and the activity, clears the
        // switcher and stops the pending web load.
        switchAppPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    browserFlag = false;
                    ((ContentViewActivity) getActivity()).browserFlag = false;
                    ((ContentViewActivity) getActivity()).btnBrowserSwitcher.setChecked(false);

                    webView.stopLoading();
                }
            }
        });

        webView = (WebView) view.findViewById(R.id.articleWebView);
        appView = (WebView) view.findViewById(R.id.articleAppView);

        // The proxy is applied before the clients and settings are configured.
        if (ProxyUtils.runProxy()) {
            ProxyUtils.setProxy(webView);
            ProxyUtils.setProxy(appView);
        }

        // Both views share one setup routine, and the type argument selects their differences.
        initArticleView(appView, WEBVIEW_TYPE_APP);
        initArticleView(webView, WEBVIEW_TYPE_WEB);
        customViewContainer = (FrameLayout) view.findViewById(R.id.fullscreen_custom_content);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Failures are only logged, so a bad item or a missing view cannot break resuming.
        try {
            displayArticle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

		// If a fullscreen video is up, the WebView is told it was hidden before both views are
		// destroyed.
		if (customView != null) {
			if (customViewCallback != null)
				customViewCallback.onCustomViewHidden();

			customView = null;
		}

        webView.destroy();
        appView.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled result or a missing intent delivers null, and the callback is cleared so it
        // fires only once.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    /**
     * Treats the window as showing a keyboard when the visible frame is much shorter than the
     * root. Example: root 1920 px and visible frame 1000 px give a difference of 920. At density 3
     * the threshold is 50 dp = 150 px, plus 48 dp = 144 px on Lollipop and later, so 294; 920
     * exceeds 294 and the bubble is hidden.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            try {
                // When the fragment is detached, the flag is reset so the scroll logic never keeps
                // the bubble suppressed.
                if (!isAdded()) {
                    isKeyboardShown = false;
                    return;
                }

                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                Resources res = EumakhApplication.getContext().getResources();
                float maxDiff = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, res.getDisplayMetrics());
                // android 5.0 or above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    float buttonBarHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, res.getDisplayMetrics());
                    maxDiff = maxDiff + buttonBarHeight;
                }

                if (heightDiff > maxDiff) {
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
     * Called on every onResume. It hides the panel, shows the view that matches browserFlag, and
     * starts each view's load only if that view has not been filled yet. It also performs a
     * pending share once.
     */
    public void displayArticle() {

        if (loadingPanel != null) {
            loadingPanel.setVisibility(View.GONE);
        }

        refreshArticleView(false);

        if (!articleAppShown) {
            LoadArticleFromApp(item);
        }

        if (browserFlag && !articleWebShown) {
            // This cast requires the host to be a ContentViewActivity.
            boolean showLoadingPanel = ((ContentViewActivity) getActivity()).showLoadingPanel;
            if (showLoadingPanel) {
                loadingPanel.setVisibility(View.VISIBLE);

                // After the delay both flags are checked again, because the user may have switched
                // back to the app view. The web load itself adds another 500 ms, so the page
                // starts at least 1500 ms after resume.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (browserFlag && !articleWebShown) {
                            hideLoadingPanel();
                            loadArticleFromWeb();

                            if (getActivity() != null) {
                                ((ContentViewActivity) getActivity()).showLoadingPanel = false;
                            }
                        }
                    }
                }, LOADING_PANEL_DELAY);

            } else {
                loadArticleFromWeb();
            }
        }

        // A one-shot share with a notification referrer; resetting actionShare stops later resumes
        // from sharing again.
        if (actionShare) {
            Properties props = new Properties();
            props.put("referrer", "notification");
            ShareUtils.share(item, getActivity(), props);
            actionShare = false;
        }
    }

    /**
     * Runs on the thread pool at very high priority. It looks up cached HTML by content id and
     * category and falls back to an HTTP fetch of the rendered page. It always posts a message,
     * with a null item if anything throws, so the handler is the only place that touches appView.
     */
    private void LoadArticleFromApp(final NewsItem item) {
        ThreadPoolManager.startTask(new Runnable() {

            @Override
            public void run() {
                try {
                    String html = null;
                    byte[] contentBytes = database.getHtml(item.getContentId(), item.getItemCategory());
                    if (contentBytes != null) {
                        // The bytes are decoded with the platform default charset.
                        html = new String(contentBytes);
                    }

                    if (html != null) {
                        item.setHtml(html);
                    } else {
                        String id;
                        String apiUrl;
                        if (item != null && item.getContentId() != null) {
                            apiUrl = apiEndpoint + "news/" + item.getContentId() + "?render=true";
                        } else {
                            id = database.getContentId(item.getId());
                            apiUrl = apiEndpoint + "news/" + id + "?render=true";
                        }
                        // This network call runs here, off the main thread, which is why the load
                        // is pooled.
                        html = EumakhHttp.getString(new URL(apiUrl));
                        item.setHtml(html);
                    }

                    Message msg = mHandler.obtainMessage(HANDLER_MSG_LOAD_ARTICLE_FROM_APP, item);
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = mHandler.obtainMessage(HANDLER_MSG_LOAD_ARTICLE_FROM_APP, null);
                    mHandler.sendMessage(msg);
                }
            }
        }, ThreadPoolManager.PRIORITY_VERY_HIGH);
    }

    /**
     * Video mode shows only the fullscreen container. Otherwise the bubbles and container are
     * hidden, one WebView is made visible and the other INVISIBLE so its layout is kept. The
     * scroll listener is moved to the visible scroll view, so only that view drives its bubble.
     */
    public void refreshArticleView(boolean isVideoView) {
        if (isVideoView) {
            if (customViewContainer != null) {
                customViewContainer.setVisibility(View.VISIBLE);
            }

            if (webView != null) {
                webView.setVisibility(View.GONE);
            }

            if (appView != null) {
                appView.setVisibility(View.GONE);
            }

        } else {
            if (bubbleWebLayout != null) {
                bubbleWebLayout.setVisibility(View.GONE);
            }

            if (bubbleAppLayout != null) {
                bubbleAppLayout.setVisibility(View.GONE);
            }

            if (customViewContainer != null) {
                customViewContainer.setVisibility(View.GONE);
            }

            if (browserFlag) {
                if (appView != null) {
                    appView.setVisibility(View.INVISIBLE);
                }

                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                }

                if (bubbleAppScroll != null) {
                    bubbleAppScroll.setVisibility(View.INVISIBLE);
                    bubbleAppScroll.getViewTreeObserver().removeOnScrollChangedListener(appScrollListener);
                }

                if (bubbleWebScroll != null) {
                    bubbleWebScroll.setVisibility(View.VISIBLE);
                    bubbleWebScroll.getViewTreeObserver().addOnScrollChangedListener(webScrollListener);
                }
            } else {
                if (webView != null) {
                    webView.setVisibility(View.INVISIBLE);
                }

                if (appView != null) {
                    appView.setVisibility(View.VISIBLE);
                }

                if (bubbleAppScroll != null) {
                    bubbleAppScroll.setVisibility(View.VISIBLE);
                    bubbleAppScroll.getViewTreeObserver().addOnScrollChangedListener(appScrollListener);
                }

                if (bubbleWebScroll != null) {
                    bubbleWebScroll.setVisibility(View.INVISIBLE);
                    bubbleWebScroll.getViewTreeObserver().removeOnScrollChangedListener(webScrollListener);
                }
            }
        }
    }

    /**
     * One instance per WebView. webviewType picks the loading bar to drive, and
     * disableDisqusOverride lets one redirect link through after the comment widget reports an
     * event.
     */
    class ArticleWebViewClient extends WebViewClient {
        Date startTime;
        String appId;
        int webviewType;
        private boolean disableDisqusOverride;

        public ArticleWebViewClient(String appId, int webviewType) {
            this.appId = appId;
            this.webviewType = webviewType;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, url);
            boolean result = true;

            // When a login-completion URL matching one of these patterns arrives, the view goes
            // back to the rendered article page instead.
            String pattArray[] = {"disqus.com/next/login-success", "disqus.com/_ax/google/complete", "disqus.com/_ax/twitter/complete", "disqus.com/_ax/facebook/complete"};
            for (String patt : pattArray) {
                if (url.contains(patt) && item != null && item.getContentId() != null) {
                    String malFormedUrl = apiEndpoint + "news/" + item.getContentId() + "?render=true";
                    Log.d("webview URL overwrite", malFormedUrl);
                    view.loadUrl(malFormedUrl);
                    return true;
                }
            }

            if (url.contains("disq.us/url")) {
                Uri uri = Uri.parse(url);
                String redirUrl = uri.getQueryParameter("url");
                if (redirUrl != null && !disableDisqusOverride) {
                    Uri redirUri = Uri.parse(redirUrl);
                    new LoadArticleTask(redirUri.getLastPathSegment(), "popular", "[]").start();
                } else {
                    disableDisqusOverride = false;
                    result = super.shouldOverrideUrlLoading(view, url);
                }
            } else {
                // The default client returns false, so the WebView loads the URL itself.
                result = super.shouldOverrideUrlLoading(view,url);
            }

            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The bar is shown and the start time recorded for the elapsed-time log lines.
            displayLoadingBar(true, webviewType);

            startTime = new Date();
            Log.d(TAG, "Page started, title=" + item.getTitle() + " url=" + url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Date endTime = new Date();
            long timeElapsed = endTime.getTime() - startTime.getTime();
            // After this resource is seen, the next redirect link is passed to the default
            // handling once.
            if (url.contains("referrer.disqus.com/juggler/event")) {
                disableDisqusOverride = true;
            }
            Log.d(TAG, "onLoadResource, timeElapsed=" + timeElapsed + " title=" + item.getTitle() + " url=" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                // The try block keeps a logging failure from breaking page completion.
                displayLoadingBar(false, webviewType);

                Date endTime = new Date();
                long timeElapsed = endTime.getTime() - startTime.getTime();
                Log.d(TAG, "Page finished, timeElapsed=" + timeElapsed + " title=" + item.getTitle());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs fullscreen video inside the fragment by swapping the WebViews for the custom view
     * container.
     */
    @SuppressLint("NewApi")
    class ArticleWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if (getActivity() != null) {
                ((ActionBarActivity) getActivity()).getSupportActionBar().hide();
            }

            // Kept so that onHideCustomView and onDestroy can tell the WebView the custom view was
            // dismissed.
            customViewCallback = callback;

            customView = view;
            // The video view is added first, then video mode hides both WebViews.
            customViewContainer.addView(customView);
            refreshArticleView(true);
        }

        @Override
        public void onHideCustomView() {
            if (getActivity() != null) {
                ((ActionBarActivity) getActivity()).getSupportActionBar().show();
            }

            // The normal view is restored before the WebView is notified, and the callback is
            // cleared so it is called only once.
            refreshArticleView(false);

            customView = null;
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
        }

        @Override
        public View getVideoLoadingProgressView() {
            // An empty full-size frame serves as the video loading view.
            FrameLayout frameLayout = new FrameLayout(getActivity());
            frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            return frameLayout;
        }
    }

    /**
     * Both views get JavaScript, overview mode, cache-first loading and UTF-8. The app view also
     * gets the bridge, and the web view gets pinch zoom with hidden controls. On Lollipop and
     * later both allow mixed content and third-party cookies.
     */
    private void initArticleView(WebView articleView, int webviewType) {
        articleView.setWebChromeClient(new ArticleWebChromeClient());
        articleView.setWebViewClient(new ArticleWebViewClient(appId, webviewType));
        WebSettings webSettings = articleView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // A cached copy is used whenever one exists, even if it is stale.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDefaultTextEncodingName("utf-8");

        if (webviewType == WEBVIEW_TYPE_APP) {
            // Only pages in the app view can call the Android bridge.
            articleView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
        }

        if (webviewType == WEBVIEW_TYPE_WEB) {
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            // turn on pinch to zoom
            webSettings.setSupportZoom(true);
            // enable built-in zoom, with the on-screen controls hidden below
            webSettings.setBuiltInZoomControls(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webSettings.setDisplayZoomControls(false);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(articleView, true);
        }
    }

    /**
     * Methods called from page JavaScript, which do not run on the UI thread. For that reason,
     * openUrl and onAppViewReady hand their view work to the UI thread.
     */
    public class WebAppInterface {
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showImageDetail(String imageUrl, String imageDesc) {
            Intent imageIntent = new Intent(EumakhApplication.getContext(), ImageDetailActivity.class);
            // The item travels with the image so the detail screen can refer to the article.
            imageIntent.putExtra("news_item", item);
            imageIntent.putExtra("image_url", imageUrl);
            imageIntent.putExtra("image_desc", imageDesc);
            ArticleFragment.this.startActivity(imageIntent);
        }

        @JavascriptInterface
        public void showSignInDialog() {
            Intent intent = new Intent(mContext, SignInActivity.class);
            intent.putExtra("EXTRA_SIGNIN_REFERER", "news comments button");
            if (getActivity() != null) {
                // Started through the activity so that the activity receives the result under
                // REQUEST_CODE_SIGN_IN.
                getActivity().startActivityForResult(intent, ContentViewActivity.REQUEST_CODE_SIGN_IN);
            }
        }

        @JavascriptInterface
        public void viewFullArticle() {
            // The item's original URL is handed to whatever app handles VIEW intents.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));
            startActivity(intent);
        }

        @JavascriptInterface
        public void viewAllPopularNews() {
            Intent intent = new Intent(mContext, CategoryActivity.class);
            Bundle b = new Bundle();
            b.putString("REFERRER", "View all popular news button");
            intent.putExtras(b);

            Properties props = new Properties();
            TrackingProvider.track("Clicked view all popular button", props);

            mContext.startActivity(intent);
        }

        /**
         * Receives the result of getContentEndPosition(), which onAppViewReady asks for. Any
         * non-numeric value leaves the position at 0.
         */
        @JavascriptInterface
        public void onData(String value) {
            try {
                contentEndPosition  = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                contentEndPosition = 0;
            } catch (Exception e) {
                contentEndPosition = 0;
            }

            Log.d(TAG, "get content end position from backend=" + contentEndPosition);
        }

        @JavascriptInterface
        public void openUrl(String url) {
            if (getActivity() != null) {

                final ContentViewActivity activity = (ContentViewActivity) getActivity();

                // Stored so that loadArticleFromWeb loads this URL in place of the item's URL.
                webViewUrl = url;

                // The switcher is a view, so it is checked on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (activity != null && activity.btnBrowserSwitcher != null) {
                            activity.btnBrowserSwitcher.setChecked(true);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void track(String event) {
            TrackingProvider.track(event);
        }

        /**
         * Each top-level key of the JSON is copied into the properties; {"a":1} gives a=1. On
         * malformed JSON the error is logged and the event is still tracked with whatever keys
         * were copied.
         */
        @JavascriptInterface
        public void track(String event, String properties) {
            Properties props = new Properties();
            try {
                JSONObject json = new JSONObject(properties);
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    props.put(key, json.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            TrackingProvider.track(event, props);
        }

        @JavascriptInterface
        public void openArticle(String id, int pos, String type, String jsonStr) {
            // Opening a linked article starts a new ContentViewActivity through LoadArticleTask.
            new LoadArticleTask(id, type, jsonStr).start();
        }

        @JavascriptInterface
        public void openSections(String sectionIds) {
            Intent intent = new Intent(mContext, CategoryActivity.class);
            Bundle b = new Bundle();

            // The string is split on commas without trimming: "1,2" gives ["1","2"], but "1, 2"
            // keeps " 2".
            String[] sectionIdsArray = sectionIds.split(",");
            b.putStringArray("SECTION_IDS", sectionIdsArray);
            intent.putExtras(b);

            mContext.startActivity(intent);
        }

        @JavascriptInterface
        public void share(String itemShare) {
            try {
                Log.d(TAG, "Called share from appview, type=" + itemShare);
                Properties props = new Properties();
                // Each recognised name maps to a target app package or share type; any other name
                // does nothing, and failures are only logged.
                if (itemShare.equals("facebook")) {
                    props.put("referrer", "content detail body facebook button");
                    ShareUtils.shareItemToApp(item, "com.facebook.katana", getActivity(), props);
                } else if (itemShare.equals("whatsapp")) {
                    props.put("referrer", "content detail body whatsapp button");
                    ShareUtils.shareItemToApp(item, "com.whatsapp", getActivity(), props);
                } else if (itemShare.equals("twitter")) {
                    props.put("referrer", "content detail body twitter button");
                    ShareUtils.shareItemToApp(item, "com.twitter.android", getActivity(), props);
                } else if (itemShare.equals("wechat")) {
                    props.put("referrer", "content detail body wechat button");
                    ShareUtils.shareItemToApp(item, "com.tencent.mm", getActivity(), props);
                } else if (itemShare.equals("email")) {
                    props.put("referrer", "content detail body email button");
                    ShareUtils.share(item, getActivity(), props, ShareUtils.SHARE_TYPE_EMAIL);
                } else if (itemShare.equals("others")) {
                    props.put("referrer", "content detail body share button");
                    ShareUtils.share(item, getActivity(), props);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void subscribeSection(String categoryId) {
            SectionDataHelper.getInstance().subscribeSection(categoryId);

            Properties props = new Properties();
            props.put("categoryId", categoryId);
            TrackingProvider.track("Clicked article subscribe section", props);
        }

        @JavascriptInterface
        public void unsubscribeSection(String categoryId) {
            SectionDataHelper.getInstance().unsubscribeSection(categoryId);

            Properties props = new Properties();
            props.put("categoryId", categoryId);
            TrackingProvider.track("Clicked article unsubscribe section", props);
        }

        @JavascriptInterface
        public void changeFontSize(String fontSize) {
            // The new size is saved before reloading, because the handler's stylesheet rewrite
            // reads this setting and so picks the new file.
            SettingsUtils.getInstance().saveContentFontSize(fontSize);
            LoadArticleFromApp(item);

            String email = UserAccount.getInstance().getUserEmail();
            Properties props = new Properties();
            props.put("email", email);
            props.put("fontSize", fontSize);
            TrackingProvider.track("Changed font size", props);
        }

        /**
         * The page calls this when it is ready. It builds the options JSON from the account, the
         * item and the settings, then on the UI thread calls init(options) and asks the page for
         * its content end position, which comes back through onData.
         */
        @JavascriptInterface
        public void onAppViewReady() {
            try {
                String email = UserAccount.getInstance().getUserEmail();
                Boolean signedIn = UserAccount.getInstance().getUserId() != null;
                String feedItemId = item.getContentId();

                JSONObject options = new JSONObject();
                options.put("email", email);
                options.put("appId", appId);
                options.put("feedItemId", feedItemId);
                options.put("signedIn", signedIn);
                options.put("showViewAllPopularNews", false);
                options.put("showRelatedAndPopular", true);

                options.put("isSectionSubscribed", SectionDataHelper.getInstance().isSectionSubscribed(item.getItemCategory()));
                options.put("changeCss", SettingsUtils.getInstance().getContentFontSize());

                // The JSON text is placed literally as the argument of init, giving for example
                // init({"appId":...,...}).
                final String fn = String.format("init(%s)", options.toString());
                if (appView != null) {
                    appView.post(new Runnable() {
                        public void run() {
                            if (appView != null) {
                                appView.loadUrl("javascript:" + fn);
                                appView.loadUrl("javascript:Android.onData(getContentEndPosition())");
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A short-lived thread that opens an article by id in ContentViewActivity, then records the
     * click.
     */
    private class LoadArticleTask extends Thread {
        private String id;
        private String type;
        private String jsonStr;

        public LoadArticleTask(String articleId, String articleType, String articleJsonStr) {
            id = articleId;
            type = articleType;
            jsonStr = articleJsonStr;
        }

        public void run() {
            Intent intent = new Intent();
            intent.setClass(EumakhApplication.getContext(), ContentViewActivity.class);
            // The launcher type defaults to popular, and "related" overrides it.
            intent.putExtra("EXTRA_LAUNCHER_TYPE", ContentViewActivity.CONTENT_LAUNCHER_TYPE_CONTENT_POPULAR);
            intent.putExtra("EXTRA_SELECTED_CONTENT_ID", id);
            if (type.equals("related")) {
                intent.putExtra("EXTRA_LAUNCHER_TYPE", ContentViewActivity.CONTENT_LAUNCHER_TYPE_CONTENT_RELATED);

            } else if (type.equals("popular")) {
                intent.putExtra("EXTRA_LAUNCHER_TYPE", ContentViewActivity.CONTENT_LAUNCHER_TYPE_CONTENT_POPULAR);
            }

            if (getActivity() != null) {
                getActivity().startActivity(intent);
            }

            Properties props = new Properties();
            TrackingProvider.track("Clicked related and popular article", props);
        }
    }

    /**
     * Converts the scroll offset to dp. Past 120 dp the bubble is shown unless the keyboard is up,
     * and at or below 120 dp it is hidden. For news items, when the scroll reaches the content end
     * minus the feed window height plus 50 dp, a tutorial is set up on the first or second content
     * view if its tooltip has not been shown. Example: end 2000 dp and window 600 dp trigger at a
     * scrollY of 1450.
     */
    private ViewTreeObserver.OnScrollChangedListener appScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            int scrollY = SizeUtils.converPixelToDips(EumakhApplication.getContext(), bubbleAppScroll.getScrollY());
            if (scrollY > 0) {
                if (bubbleAppLayout != null) {
                    if (isKeyboardShown == true) {
                        displayShareBubbleLayout(false);
                    } else if (scrollY > 120) {
                        displayShareBubbleLayout(true);
                    } else if (scrollY <= 120) {
                        displayShareBubbleLayout(false);
                    }
                }

                int feedsWindowHeight = SizeUtils.getFeedsPageHeight(EumakhApplication.getContext());
                int feedsWindowHeightInDpl = SizeUtils.converPixelToDips(EumakhApplication.getContext(), feedsWindowHeight);
                if (scrollY >= contentEndPosition - feedsWindowHeightInDpl + 50 && item.getType().equals(NewsItemTypeEnum.NEWS.getType())) {
                    int prefContentViewTimes = UsageStatsUtils.getInstance().getPrefContentViewTimes();
                    switch (prefContentViewTimes) {
                        case 1:
                            if (!TooltipUtils.getTooltipShowed("tooltip_content_back")) {
                                TutorialUtils.setupContentTutorial(getActivity(), TutorialUtils.CONTENT_BACK);
                            }
                            break;
                        case 2:
                            if (!TooltipUtils.getTooltipShowed("tooltip_content_share")) {
                                TutorialUtils.setupContentTutorial(getActivity(), TutorialUtils.CONTENT_SHARE);
                            }
                            break;
                        default:
                            break;
                    }

                }

            }
        }
    };

    /**
     * Uses the same 120 dp threshold for the web bubble, but has no keyboard check and no
     * tutorial.
     */
    private ViewTreeObserver.OnScrollChangedListener webScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            int scrollY = SizeUtils.converPixelToDips(EumakhApplication.getContext(), bubbleWebScroll.getScrollY());
            if (scrollY > 0) {
                if (bubbleWebLayout == null) return;

                if (scrollY > 120) {
                    if (!bubbleWebShareShown) {
                        bubbleWebLayout.startAnimation(AnimationUtils.loadAnimation(EumakhApplication.getContext(), R.anim.slide_in_from_bottom));
                    }
                    bubbleWebLayout.setVisibility(View.VISIBLE);
                    bubbleWebShareShown = true;
                } else if (scrollY <= 120) {
                    if (bubbleWebShareShown) {
                        bubbleWebLayout.startAnimation(AnimationUtils.loadAnimation(EumakhApplication.getContext(), R.anim.slide_out_to_bottom));
                    }
                    bubbleWebLayout.setVisibility(View.GONE);
                    bubbleWebShareShown = false;
                }
            }
        }
    };

    /**
     * Hides the bar only when the progressive stop ends, so the bar can animate out.
     */
    class LoadingBarCallbacks implements SmoothProgressDrawable.Callbacks {
        private SmoothProgressBar loadingBar;

        public LoadingBarCallbacks(SmoothProgressBar bar) {
            loadingBar = bar;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
            loadingBar.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Showing sets the bar visible and starts it. Hiding only requests a progressive stop, and the
     * callback makes the bar invisible afterwards.
     */
    private void displayLoadingBar(boolean show, int webviewType) {
        if (show == true) {
            if (webviewType == WEBVIEW_TYPE_WEB) {
                webLoadingBar.setVisibility(View.VISIBLE);
                webLoadingBar.progressiveStart();
            } else {
                appLoadingBar.setVisibility(View.VISIBLE);
                appLoadingBar.progressiveStart();
            }
        } else {
            if (webviewType == WEBVIEW_TYPE_WEB) {
                webLoadingBar.progressiveStop();
            } else {
                appLoadingBar.progressiveStop();
            }
        }
    }

    /**
     * Loads after 500 ms, preferring a URL the page requested through openUrl. articleWebShown is
     * set only when a load was actually issued.
     */
    private void loadArticleFromWeb() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    if (webView != null && item != null && item.getUrl() != null) {
                        if (webViewUrl != null) {
                            webView.loadUrl(webViewUrl);
                        } else {
                            webView.loadUrl(item.getUrl());
                        }
                        Log.d("Browser Switcher", "Loaded content from web, title=" + item.getTitle());
                        articleWebShown = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },500);
    }

    /**
     * Fades the panel out and sets it GONE when the animation ends; with no activity, or a panel
     * that is not visible, it is set GONE at once.
     */
    private void hideLoadingPanel() {
        if (getActivity() != null && loadingPanel.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingPanel.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            loadingPanel.startAnimation(animation);

        } else {
            loadingPanel.setVisibility(View.GONE);
        }
    }

    /**
     * runOnUiThread runs at once when called on the UI thread, as it is from onCreateView, so the
     * bubble becomes the first child and the share tip is appended after it.
     */
    private void setupBubbleShare(final LinearLayout layout) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    View bubble = ShareBubbleUtils.setupShareBubble(getActivity(), item);
                    layout.removeAllViews();
                    layout.addView(bubble);
                }
            });
        }

        setupShareLayout(layout);
    }

    private void setupShareLayout(LinearLayout layout) {
        LayoutInflater inflater = LayoutInflater.from(EumakhApplication.getContext());
        View shareTipView = inflater.inflate(R.layout.content_view_share_layout, null);
        final RelativeLayout shareBarLayout = (RelativeLayout) shareTipView.findViewById(R.id.content_share_layout);

        // The shown count is a third of the clicks plus the shares; 9 clicks and 2 shares give 3 +
        // 2 = 5.
        int sharePositiveCnt = Math.round(item.getClickCnt()/3);
        int shareCount = sharePositiveCnt + item.getShareCnt();

        String testVariation = ABTestUtils.getVariation(R.string.test_content_body_share_btn_key, R.array.test_content_body_share_btn);

        // The tip appears only when the count exceeds 1 and the A/B variation is "9a", or "9b"
        // when the article was opened from a notification.
        if (item != null
			&& shareBarLayout.getVisibility() == View.GONE
            && shareCount > 1
            && (testVariation.equals("9a") || (notificationFlag && testVariation.equals("9b")))) {
            ImageView famousAvatar = (ImageView) shareTipView.findViewById(R.id.famous_avatar_image);
            int random = item.getRandomCnt();

            // A value of -1 means no avatar; otherwise it indexes the avatar array, which is
            // recycled after use.
            if (random > -1) {
                TypedArray avatar = getResources().obtainTypedArray(R.array.share_famous_friends_images);
                int avatarDrawable = avatar.getResourceId(random, -1);

                Glide.with(getActivity()).load(avatarDrawable).dontAnimate().bitmapTransform(new CropCircleTransformation(Glide.get(getActivity()).getBitmapPool())).into(famousAvatar);
                avatar.recycle();
            }

            // Groups thousands, so 1234 is shown as "1,234" with the locale's grouping symbol.
            DecimalFormat formatter = new DecimalFormat("#,##0");
            TextView shareCntText = (TextView) shareTipView.findViewById(R.id.content_share_count);
            shareCntText.setText(formatter.format(shareCount));

            ImageView btnCloseTip = (ImageView) shareTipView.findViewById(R.id.btn_close);
            btnCloseTip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    shareBarLayout.startAnimation(AnimationUtils.loadAnimation(EumakhApplication.getContext(), R.anim.fade_out));
                    shareBarLayout.setVisibility(View.GONE);
                }
            });

            shareBarLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Properties props = new Properties();
                    props.put("referrer", "content detail share tip layout");
                    ShareUtils.share(item, getActivity(), props);
                }
            });
            shareBarLayout.setVisibility(View.VISIBLE);

            layout.addView(shareBarLayout);
        }
    }

    /**
     * Drives only the app-view bubble, and runs the slide animations only when the shown state
     * changes.
     */
    private void displayShareBubbleLayout(boolean show) {
        if (show == true) {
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
}
