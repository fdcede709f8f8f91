/*
 * Drives ContentViewActivity and ImageDetailActivity under Robolectric against the local app
 * server. It checks what each kind of feed item shows and what its menus, web bridge, swipes and
 * downloads lead to. The setup fetches one popular feed and keeps the first item of every type,
 * and each test picks its items from that map by type name. Screens are opened with intents
 * through open or openItem. They are then inspected through the pager's registered fragments, the
 * shadow web views and the queue of started activities, whose entries nextStarted consumes one at
 * a time. Asynchronous results are checked through waitUntil conditions rather than asserted at
 * once.
 */
package com.melmevel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.melmevel.AppTestCase;
import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.api.FeedProvider;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.fragments.ArticleFragment;
import com.melmevel.utils.FeedsUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import appserver.AppServer;

public class ContentPagerTest extends AppTestCase {

    /**
     * Insertion order follows the feed, and only the first item seen for a type is stored. A type
     * absent from the feed gives null from get, so every type the tests name must turn up in the
     * fetched items: news, video, recipe, image, image_group, twitter, facebook, merchandise and
     * discussion.
     */
    private final Map<String, NewsItem> byType = new LinkedHashMap<String, NewsItem>();
    private DatabaseHandler database;

    @Before
    public void storeOneItemOfEachType() throws Exception {
        FeedProvider provider = new FeedProvider();
        provider.setLimit(200);
        List<NewsItem> items = FeedsUtils.getInstance().retrieveFeedsFromData(provider.getFeeds("all", "popular", 0, "", null));
        for (NewsItem item : items) {
            // Skipping keys already present means later items of the same type never replace the
            // first.
            if (!byType.containsKey(item.getType())) {
                byType.put(item.getType(), item);
            }
        }
        // The handler comes from the application object, so the tests read the same store that the
        // screens write their read, favourite and report flags into.
        database = EumakhApplication.getApplication(RuntimeEnvironment.getApplication()).getDatabaseHandler();
    }

    /**
     * Setting the class makes any intent, including a bare ACTION_VIEW link, start
     * ContentViewActivity. setup runs it through create, start and resume before it is returned.
     */
    private static ContentViewActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), ContentViewActivity.class);
        return Robolectric.buildActivity(ContentViewActivity.class, intent).setup().get();
    }

    /**
     * The item goes in both as a parcelable extra and by its content id.
     */
    private static ContentViewActivity openItem(int launcher, NewsItem item) {
        Intent intent = new Intent();
        intent.putExtra(ContentViewActivity.EXTRA_LAUNCHER_TYPE, launcher);
        intent.putExtra(ContentViewActivity.EXTRA_SELECTED_ITEM, item);
        intent.putExtra(ContentViewActivity.EXTRA_SELECTED_CONTENT_ID, item.getContentId());
        return open(intent);
    }

    /**
     * The fragment comes from the adapter's registry by position, so it is there only once the
     * pager has created that page. Tests that open by id wait for it instead of asserting at once.
     */
    private static Fragment page(ContentViewActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.contentPager);
        return ((ContentViewActivity.ContentPagerAdapter) pager.getAdapter()).getRegisteredFragment(position);
    }

    /**
     * Robolectric removes the intent it returns here, so two calls in a row give two different
     * started activities, or null once the queue is empty.
     */
    private static Intent nextStarted() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** What the web view was last given: the page's HTML or its address. */
    private static String shown(WebView view) {
        // HTML handed over with loadDataWithBaseURL wins over a plain URL load. String.valueOf
        // turns a missing URL into the text "null", so a contains check on the result does not
        // throw.
        return Shadows.shadowOf(view).getLastLoadDataWithBaseURL() != null
                ? Shadows.shadowOf(view).getLastLoadDataWithBaseURL().data : String.valueOf(Shadows.shadowOf(view).getLastLoadedUrl());
    }

    /**
     * Returns the object registered with the page under the JavaScript name Android, or null
     * before one is added.
     */
    private static Object bridge(WebView view) {
        return Shadows.shadowOf(view).getJavascriptInterface("Android");
    }

    /**
     * Looks the method up by name and argument count only, then invokes the first public match.
     * Boxed arguments such as the Integer for 0 are unboxed by invoke to fit int parameters. If no
     * method fits, the test fails with an AssertionError naming the method.
     */
    private static void call(Object bridge, String method, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.invoke(bridge, args);
                return;
            }
        }
        throw new AssertionError("no " + method);
    }

    @Test
    public void anArticleShowsTheServersPageAndItsMenuWorks() throws Exception {
        final NewsItem news = byType.get("news");
        final ContentViewActivity activity = openItem(ContentViewActivity.CONTENT_LAUNCHER_TYPE_FEEDS, news);
        final WebView app = (WebView) activity.findViewById(R.id.articleAppView);
        assertTrue(page(activity, 0) instanceof ArticleFragment);
        // The article page is loaded into the app view as HTML, and the title inside an h1 shows
        // that the item's own content arrived.
        waitUntil(() -> shown(app).contains("<h1>" + news.getTitle()));

        // Opening in the browser starts a chooser, and the item's URL is on the intent it wraps
        // under EXTRA_INTENT, not on the chooser itself.
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_open_browser);
        Intent chooser = nextStarted();
        assertEquals(news.getUrl(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_report);
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the report must both set the stored flag to 1 and reach the server, whose
        // reported entry then names the content id.
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> database.getReportFlag(news.getContentId()) == 1);
        waitUntil(() -> AppServer.state().get("reported").toString().contains(news.getContentId()));
    }

    @Test
    public void theArticlesMenuTogglesTheWebViewSharesAndBookmarks() throws Exception {
        final NewsItem news = byType.get("news");
        // opened from a feed card in the second place
        Intent intent = new Intent().putExtra(ContentViewActivity.EXTRA_LAUNCHER_TYPE, ContentViewActivity.CONTENT_LAUNCHER_TYPE_FEEDS)
                .putExtra(ContentViewActivity.EXTRA_SELECTED_ITEM, news).putExtra(ContentViewActivity.EXTRA_SELECTED_POSITION, 1);
        ContentViewActivity activity = open(intent);
        // A menu built by the test and filled through onCreateOptionsMenu lets the test find items
        // and perform their actions without a toolbar. The browser switcher is read only after
        // that has run.
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        waitUntil(() -> activity.btnBrowserSwitcher != null);

        final WebView web = (WebView) activity.findViewById(R.id.articleWebView);
        // Checking the switcher shows the plain web view, which loads the item's own URL, and
        // unchecking it brings the app view back.
        activity.btnBrowserSwitcher.setChecked(true);
        assertEquals(View.VISIBLE, web.getVisibility());
        waitUntil(() -> news.getUrl().equals(Shadows.shadowOf(web).getLastLoadedUrl()));
        activity.btnBrowserSwitcher.setChecked(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.articleAppView).getVisibility());

        // Clearing the dialog record first makes getLatestDialog return the share dialog and not
        // one left from earlier.
        ShadowDialog.reset();
        menu.performIdentifierAction(R.id.menu_share, 0);
        assertEquals(activity.getString(R.string.share), Shadows.shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());

        // Choosing the favourite item stores the flag as 1 for that content id in the local
        // database.
        activity.onOptionsItemSelected(menu.findItem(R.id.articleMenuItemFavorite));
        assertEquals(1, database.getFavorited(news.getContentId()));
    }

    @Test
    public void theArticlePagesBridgeCallsReachTheirTargets() throws Exception {
        final NewsItem news = byType.get("news");
        ContentViewActivity activity = openItem(ContentViewActivity.CONTENT_LAUNCHER_TYPE_FEEDS, news);
        final WebView app = (WebView) activity.findViewById(R.id.articleAppView);
        waitUntil(() -> shown(app).contains("<h1>" + news.getTitle()));
        Object bridge = bridge(app);

        // Once told the page is ready, the activity loads a javascript: URL into the same view,
        // which hands the content end position back through the bridge's onData.
        call(bridge, "onAppViewReady");
        waitUntil(() -> "javascript:Android.onData(getContentEndPosition())".equals(Shadows.shadowOf(app).getLastLoadedUrl()));
        // The image URL points at the local server's static files, and the description reaches the
        // detail screen as its image_desc extra.
        call(bridge, "showImageDetail", "http://localhost:18080/static/img_blue.png", "A picture");
        Intent image = nextStarted();
        assertEquals(ImageDetailActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("A picture", image.getStringExtra("image_desc"));
        call(bridge, "showSignInDialog");
        assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Opening a related article starts its screen only later, so the queue is watched with
        // peek, which leaves the intent in place for nextStarted.
        call(bridge, "openArticle", byType.get("video").getContentId(), 0, "related", "[]");
        waitUntil(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent related = nextStarted();
        // The new screen is told it was opened from related content and is given the video's id
        // rather than the item itself.
        assertEquals(ContentViewActivity.CONTENT_LAUNCHER_TYPE_CONTENT_RELATED, related.getIntExtra(ContentViewActivity.EXTRA_LAUNCHER_TYPE, -1));
        assertEquals(byType.get("video").getContentId(), related.getStringExtra(ContentViewActivity.EXTRA_SELECTED_CONTENT_ID));
        call(bridge, "openSections", "business,tech");
        Intent sections = nextStarted();
        assertEquals(CategoryActivity.class.getName(), sections.getComponent().getClassName());
        call(bridge, "subscribeSection", "lifestyle");
        assertTrue(com.melmevel.data.SectionDataHelper.getInstance().isSectionSubscribed("lifestyle"));
        // A larger font makes the page reload with the stylesheet named for that size.
        call(bridge, "changeFontSize", "large");
        waitUntil(() -> shown(app).contains("news.large.css"));
        ShadowDialog.reset();
        call(bridge, "share", "others");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void byIdLaunchesAndLinksFindTheItemOnTheServer() throws Exception {
        // an item the app has not stored yet
        NewsItem recipe = byType.get("recipe");
        // Emptying the database means the recipe can be shown only after it is fetched by id from
        // the server. The title check below shows it was also stored.
        database.cleanDatabase();
        Intent related = new Intent();
        related.putExtra(ContentViewActivity.EXTRA_LAUNCHER_TYPE, ContentViewActivity.CONTENT_LAUNCHER_TYPE_TOP_SHARED_PAGE);
        related.putExtra(ContentViewActivity.EXTRA_SELECTED_CONTENT_ID, recipe.getContentId());
        final ContentViewActivity byId = open(related);
        waitUntil(() -> page(byId, 0) instanceof ArticleFragment);
        assertEquals(recipe.getTitle(), database.getItemByContentId(recipe.getContentId()).getTitle());

        // a short link shared by the app, as the system hands it over
        final NewsItem video = byType.get("video");
        // The URL has the shared-link form /l/<channel id>/content/<content id> on the local
        // server, and open adds the activity class so the link reaches this screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:18080/l/"
                + activityString(R.string.eumakh_channel_id) + "/content/" + video.getContentId()));
        final ContentViewActivity linked = open(link);
        // The video's id leads to the video fragment as page 0.
        waitUntil(() -> page(linked, 0) instanceof com.melmevel.fragments.WebVideoFragment);

        // an item the server no longer has is said to be gone
        related.putExtra(ContentViewActivity.EXTRA_SELECTED_CONTENT_ID, "gone00000000000000000000");
        // The same by-id intent, now carrying an id the server does not know, ends with the
        // not-found text in the screen's toast box instead of a page.
        final ContentViewActivity gone = open(related);
        waitUntil(() -> findText(gone.findViewById(R.id.toast_box), activityString(R.string.content_not_found)) != null);
    }

    private static String activityString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void swipingThroughFavouritesPagesInMoreAndMarksThemRead() throws Exception {
        // Four favourites give the list enough rows for pages to be loaded after the selected one.
        for (String type : new String[] { "news", "video", "recipe", "twitter" }) {
            database.setFavorite(byType.get(type).getContentId(), true);
        }
        // The rows come back in the order the database lists favourites. Row 1 is the one opened,
        // and rows 2 and 3 are the ones the drag must bring in.
        List<NewsItem> favourites = database.getFavorites(null, 10, 0, RuntimeEnvironment.getApplication());
        // opened from the second row of the list
        Intent intent = new Intent().putExtra(ContentViewActivity.EXTRA_LAUNCHER_TYPE, ContentViewActivity.CONTENT_LAUNCHER_TYPE_FAVORITES)
                .putExtra(ContentViewActivity.EXTRA_SELECTED_ITEM, favourites.get(1)).putExtra(ContentViewActivity.EXTRA_SELECTED_POSITION, 1);
        ContentViewActivity activity = open(intent);
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.contentPager);
        // At first the pager holds only the selected item, however long the list is.
        assertEquals(1, pager.getAdapter().getCount());
        // a drag at the last page brings in the rows after it, each once
        pager.beginFakeDrag();
        // Dragging by minus 10 pixels pulls toward a next page that does not exist yet, and that
        // starts the load of more rows.
        pager.fakeDragBy(-10);
        pager.endFakeDrag();
        // With four favourites the three pages are rows 1, 2 and 3, and a count above 3 would mean
        // rows were added twice.
        waitUntil(() -> pager.getAdapter().getCount() == 3);
        // Row r sits on pager page r - 1 because the pager starts at row 1, so row 2 is page 1 and
        // row 3 is page 2. Each must be unread before it is shown and read after.
        for (int row = 2; row <= 3; row++) {
            assertEquals(0, database.getReadValue(favourites.get(row).getContentId()));
            pager.setCurrentItem(row - 1);
            assertEquals(1, database.getReadValue(favourites.get(row).getContentId()));
        }
    }

    @Test
    public void imageGroupsOpenAsAGridThenASwipeablePagerThatDownloads() throws Exception {
        NewsItem group = byType.get("image_group");
        ContentViewActivity activity = openItem(ContentViewActivity.CONTENT_LAUNCHER_TYPE_FEEDS, group);
        // The first page of an image group is a grid with one cell per image.
        final android.widget.GridView grid = (android.widget.GridView) page(activity, 0).getView();
        // The item's thumbnail field holds a JSON array with one entry per image, so its length is
        // the expected count.
        int images = new org.json.JSONArray(group.getThumbnailUrl()).length();
        assertEquals(images, grid.getAdapter().getCount());
        // Tapping cell 1 starts a new ContentViewActivity in image-group mode rather than changing
        // this one.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent tapped = nextStarted();
        assertEquals(ContentViewActivity.CONTENT_LAUNCHER_TYPE_IMAGE_GROUP, tapped.getIntExtra(ContentViewActivity.EXTRA_LAUNCHER_TYPE, -1));

        // The recorded intent is launched by hand, because the shadow only records started
        // activities.
        ContentViewActivity pages = Robolectric.buildActivity(ContentViewActivity.class, tapped).setup().get();
        ViewPager pager = (ViewPager) pages.findViewById(R.id.imageViewPager);
        assertEquals(images, pager.getAdapter().getCount());
        // The pager opens on the tapped image, index 1.
        assertEquals(1, pager.getCurrentItem());
        // Jumping to the last page and back to 0 without smooth scrolling leaves at most two
        // children attached, so the pages far from page 0 are gone.
        pager.setCurrentItem(images - 1, false);
        pager.setCurrentItem(0, false);
        // pages far from the shown one are removed from the pager
        assertTrue(pager.getChildCount() <= 2);

        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(pages).clickMenuItem(0); // the download item the screen adds for images
        // Page 0 is shown, so the first image is the one saved, under the last segment of its URL.
        // substring from lastIndexOf('/') keeps the slash, so a URL ending in /img_blue.png gives
        // Pictures/<app name>/img_blue.png.
        String first = new org.json.JSONArray(group.getThumbnailUrl()).getJSONObject(0).getString("url");
        final java.io.File saved = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), pages.getString(R.string.app_name) + first.substring(first.lastIndexOf('/')));
        waitUntil(() -> saved.length() > 0);
    }

    @Test
    public void imageVideoAndOtherPagesShowTheirItem() throws Exception {
        NewsItem image = byType.get("image");
        ContentViewActivity imageActivity = openItem(ContentViewActivity.CONTENT_LAUNCHER_TYPE_FEEDS, image);
        assertTrue(page(imageActivity, 0) instanceof com.melmevel.fragments.ImageFragment);
        assertNotNull(imageActivity.findViewById(R.id.touchImageView));

        for (String type : new String[] { "merchandise", "twitter", "facebook", "discussion" }) {
            NewsItem item = byType.get(type);
            ContentViewActivity activity = openItem(ContentViewActivity.CONTENT_LAUNCHER_TYPE_FEEDS, item);
            // Titles may hold HTML, so the text searched for is the rendered plain text. Math.min
            // keeps substring in range for titles shorter than 20 characters, and the type is used
            // as the failure message.
            String text = android.text.Html.fromHtml(item.getTitle()).toString();
            assertNotNull(type, findText(page(activity, 0).getView(), text.substring(0, Math.min(20, text.length()))));
        }

        final NewsItem video = byType.get("video");
        ContentViewActivity videoActivity = openItem(ContentViewActivity.CONTENT_LAUNCHER_TYPE_FEEDS, video);
        // The video page plays through a web view whose URL holds video/ followed by the content
        // id.
        final WebView player = (WebView) page(videoActivity, 0).getView().findViewById(R.id.articleAppView);
        waitUntil(() -> String.valueOf(Shadows.shadowOf(player).getLastLoadedUrl()).contains("video/" + video.getContentId()));
        Object bridge = bridge(player);
        ShadowDialog.reset();
        call(bridge, "share", "others");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        call(bridge, "subscribeSection", "lifestyle");
        assertTrue(com.melmevel.data.SectionDataHelper.getInstance().isSectionSubscribed("lifestyle"));
        // Here the related article's screen is already queued when call returns, so no wait comes
        // before nextStarted.
        call(bridge, "openArticle", byType.get("news").getContentId(), 0, "related", "[]");
        assertEquals(byType.get("news").getContentId(), nextStarted().getStringExtra(ContentViewActivity.EXTRA_SELECTED_CONTENT_ID));
    }

    @Test
    public void theImageDetailScreenSharesAndDownloads() throws Exception {
        NewsItem news = byType.get("news");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class);
        intent.putExtra("news_item", news);
        intent.putExtra("image_url", "http://localhost:18080/static/cover_asia.png");
        intent.putExtra("image_desc", "Teal");
        // The detail screen gets the item, the image URL and its description as the extras
        // news_item, image_url and image_desc.
        ImageDetailActivity activity = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
        ShadowDialog.reset();
        activity.findViewById(R.id.btn_share).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.btn_download).performClick();
        // the picture saved is the one on screen, not the item's thumbnail
        final java.io.File saved = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name) + "/cover_asia.png");
        waitUntil(() -> saved.length() > 0);
    }

    /** What a drawn frame does after a scroll: tells the scroll listeners. */
    private static void scrolled(View view) throws Exception {
        // dispatchOnScrollChanged is not public API, so it is fetched by reflection and made
        // accessible before it is invoked on the view's tree observer.
        Method dispatch = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(view.getViewTreeObserver());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xhdpi")
    public void theVideoPagesShareBubbleAndFullScreenFollowTheUser() throws Exception {
        final NewsItem video = byType.get("video");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentViewActivity.class);
        intent.putExtra(ContentViewActivity.EXTRA_LAUNCHER_TYPE, ContentViewActivity.CONTENT_LAUNCHER_TYPE_FEEDS);
        intent.putExtra(ContentViewActivity.EXTRA_SELECTED_ITEM, video);
        org.robolectric.android.controller.ActivityController<ContentViewActivity> controller =
                Robolectric.buildActivity(ContentViewActivity.class, intent).setup();
        View page = page(controller.get(), 0).getView();
        final WebView player = (WebView) page.findViewById(R.id.articleAppView);
        // The chrome client is set after setup returns, so the test waits for it before using it
        // for the full-screen calls.
        waitUntil(() -> Shadows.shadowOf(player).getWebChromeClient() != null);

        // the share bubble comes past 120 dp of scrolling, on a screen of two pixels a dp
        android.widget.ScrollView scroll = (android.widget.ScrollView) page.findViewById(R.id.scroll_app_view);
        // A 10000-pixel child inside an 800-pixel viewport gives the scroll view room to move.
        // Without measure and layout the view would have no size, and scrollTo would be held at
        // zero.
        scroll.getChildAt(0).setMinimumHeight(10000);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 640, 800);
        View bubble = page.findViewById(R.id.app_view_bubble_share);
        // At two pixels a dp, 300 px is 150 dp, past the 120 dp mark, so the bubble shows. 200 px
        // is 100 dp, below the mark, so the bubble hides again.
        scroll.scrollTo(0, 300);
        scrolled(scroll);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        scroll.scrollTo(0, 200);
        scrolled(scroll);
        assertEquals(View.GONE, bubble.getVisibility());

        // full screen ends when the screen stops, and a later one is shown alone
        android.view.ViewGroup fullScreen = (android.view.ViewGroup) page.findViewById(R.id.fullscreen_custom_content);
        android.webkit.WebChromeClient chrome = Shadows.shadowOf(player).getWebChromeClient();
        // The custom view is placed in the full-screen container, and the empty lambda stands in
        // as the callback the web view would pass.
        chrome.onShowCustomView(new View(controller.get()), () -> { });
        assertEquals(1, fullScreen.getChildCount());
        // the action bar's hiding slide ends
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Stopping the screen must take the custom view out, show the player again and bring back
        // the action bar container.
        controller.pause().stop();
        assertEquals(0, fullScreen.getChildCount());
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.VISIBLE, controller.get().findViewById(android.support.v7.appcompat.R.id.action_bar_container).getVisibility());
        // After resuming, a new custom view leaves one child, not two, because the first was
        // removed on stop.
        controller.start().resume();
        chrome.onShowCustomView(new View(controller.get()), () -> { });
        assertEquals(1, fullScreen.getChildCount());
    }
}
