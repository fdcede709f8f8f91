/*
 * Tests of how the feed's flip view shows and handles each card type the server sends.
 * showEveryType loads the all and top-stories feeds, keeps one item per type in byType, and builds
 * pages with the app's own FeedsUtils: normal items are split into pages, and ads are added as
 * full pages or paired into half pages. It then sets a CategoryFlipViewAdapter on a FlipView of
 * its own laid over the main screen. pageOf, show and card find an item's page, flip to it and
 * climb to the card a tap should hit. The tests then check text, images, taps, the widget card's
 * JavaScript bridge, row rebinding and count formatting.
 */
package com.melmevel.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melmevel.AppTestCase;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.api.FeedProvider;
import com.melmevel.data.SectionDataHelper;
import com.melmevel.utils.FeedsUtils;
import com.melmevel.widget.ToastBox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import appserver.AppServer;
import se.emilsjolander.flipview.FlipView;

public class FeedCardsTest extends AppTestCase {

    private CategoryActivity activity;
    private FlipView flip;
    private CategoryFlipViewAdapter adapter;
    /** One item of each type the server sends, by type. */
    private final Map<String, NewsItem> byType = new LinkedHashMap<String, NewsItem>();
    /**
     * Every item in byType except ads; the adapter is built over this list.
     */
    private final ArrayList<NewsItem> items = new ArrayList<NewsItem>();
    /**
     * Pages as the adapter receives them, built from items and then extended with ad pages.
     */
    private final ArrayList<ArrayList<NewsItem>> pages = new ArrayList<ArrayList<NewsItem>>();

    @Before
    public void showEveryType() throws Exception {
        activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // the main screen's own first load tidies the item store; let it finish first
        final com.melmevel.fragments.CategoryFlipFragment topStories = (com.melmevel.fragments.CategoryFlipFragment)
                activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainPager + ":0");
        // Waits for the top-stories tab to finish its first load, so that load does not change the
        // item store while the test builds its own pages.
        waitUntil(() -> !topStories.isLoading && !topStories.feedsItems.isEmpty());
        // a feed view of this test's own over the main screen
        flip = new FlipView(activity);
        // The flip view is added to fill the window; -1 is MATCH_PARENT for both sides.
        activity.addContentView(flip, new android.view.ViewGroup.LayoutParams(-1, -1));
        FeedProvider provider = new FeedProvider();
        // A limit of 200 asks for enough of the all feed that every item type is likely to appear.
        provider.setLimit(200);
        JSONObject all = provider.getFeeds("all", "popular", 0, "", null);
        List<NewsItem> parsed = FeedsUtils.getInstance().retrieveFeedsFromData(all);
        // top stories bring the cover cards and, with suggested sections, the widget card
        parsed.addAll(FeedsUtils.getInstance().retrieveFeedsFromData(new FeedProvider().getFeeds("top-stories",
                "popular", 0, "", "", null, "grouped_pop", "singapore,world", "business,lifestyle,tech")));
        JSONArray extra = all.getJSONArray("extra");
        for (int i = 0; i < extra.length(); i++) {
            NewsItem ad = NewsItem.fromExtraJSON(extra.getJSONObject(i));
            // An extra is keyed by its action type when it has one, else "sponsored" when flagged
            // as sponsored, else its item type. An extra with action type "app_share" is stored
            // under that key even if it is also sponsored. A later extra with the same key
            // replaces an earlier one.
            byType.put(ad.getExtraActionType() != null ? ad.getExtraActionType() : ad.getExtraSponsored() ? "sponsored" : ad.getType(), ad);
        }
        for (NewsItem item : parsed) {
            // the cover of a section that has a tab on the main screen
            if (item.getType().equals("cover") && activity.getMainPagerAdapter().getSectionIndex(item.getCategory()) > 0) {
                byType.put("cover", item);
            }
            // Other types keep the first item of their type that was seen.
            if (!byType.containsKey(item.getType())) {
                byType.put(item.getType(), item);
            }
        }
        List<NewsItem> ads = new ArrayList<NewsItem>();
        for (NewsItem item : byType.values()) {
            (item.getType().equals("ad") ? ads : items).add(item);
        }
        // breakItemsIntoPages decides how the non-ad items share pages; pageOf relies on this
        // layout.
        pages.addAll(FeedsUtils.getInstance().breakItemsIntoPages(items));
        // ads join the pages as the feed places them: a page of their own or half of one
        String[] hosts = { "news", "video", "image", "recipe" };
        for (NewsItem ad : ads) {
            // An ad that fills four rows gets a page of its own, appended after the normal pages.
            if (ad.getNumRowsInPage() == 4) {
                ArrayList<NewsItem> page = new ArrayList<NewsItem>();
                page.add(ad);
                pages.add(page);
            } else {
                // A smaller ad is paired with an existing page. The n-th ad in ads, counting from
                // zero, joins the page of the host type at hosts[n], so the first such ad goes
                // with the news item's page and the second with the video item's page.
                FeedsUtils.getInstance().getHalfAdPage(pages, ad, pageOf(byType.get(hosts[ads.indexOf(ad)])));
            }
        }
        adapter = new CategoryFlipViewAdapter(activity, items, pages, flip,
                (ToastBox) activity.findViewById(R.id.toast_box), "top-stories");
        flip.setAdapter(adapter);
    }

    /**
     * Linear search by list membership; an item that was never placed fails the test with its type
     * in the message.
     */
    private int pageOf(NewsItem item) {
        for (int p = 0; p < pages.size(); p++) {
            if (pages.get(p).contains(item)) {
                return p;
            }
        }
        throw new AssertionError("not on a page: " + item.getType());
    }

    /** Flips to the item's page and returns the shown page. */
    private View show(NewsItem item) throws Exception {
        // Flips to the page and returns the flip view's first child as the shown page.
        flip.flipTo(pageOf(item));
        waitUntil(() -> true);
        return flip.getChildAt(0);
    }

    /** The card that holds the view: a tap on a part that has no action of its own lands there. */
    private static View card(View inner) {
        // Climbs parents until the parent is the content container, so the result is the
        // container's direct child, the card itself.
        while (((View) inner.getParent()).getId() != R.id.content_container) {
            inner = (View) inner.getParent();
        }
        return inner;
    }

    /**
     * Depth-first search for any ImageView that is shown; the loop's instanceof check means a
     * plain View has no children to visit.
     */
    private static boolean hasImage(View view) {
        if (view instanceof android.widget.ImageView && view.isShown()) {
            return true;
        }
        // The instanceof test in the loop condition skips the loop for views that are not
        // ViewGroups.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (hasImage(((android.view.ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Titles can carry markup and entities; Html.fromHtml turns them into the plain text a
     * TextView shows, so searches match what is on screen.
     */
    private static String plain(String html) {
        return android.text.Html.fromHtml(html).toString();
    }

    /**
     * Takes the next started activity off the shadow application's queue, so each call gets a
     * different intent.
     */
    private static Intent nextStarted() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void everyCardShowsItsTextAndImage() throws Exception {
        // Types checked for a visible title; cover, ad and image have their own checks below.
        for (String type : new String[] { "news", "video", "image", "image_group", "twitter", "facebook", "recipe",
                "achievement", "discussion", "merchandise", "sponsored" }) {
            NewsItem item = byType.get(type);
            assertNotNull(type, item);
            View page = show(item);
            String title = plain(item.getTitle());
            // Only the first 20 characters are searched, so long titles can be cut short on the
            // card; a 12-character title is searched whole.
            assertNotNull(type + " shows " + title, findText(page, title.substring(0, Math.min(20, title.length()))));
        }
        // its age reads like "18 hours"
        String age = ((android.widget.TextView) show(byType.get("news")).findViewById(R.id.feed_item_text_ago)).getText().toString();
        // Matches a count and a singular or plural unit, such as "18 hours" or "1 minute".
        assertTrue(age, age.matches("\\d+ (minute|hour|day|week|month|year)s?"));
        NewsItem cover = byType.get("cover");
        View page = show(cover);
        // A cover card shows its first top story's title and its section name.
        assertNotNull(findText(page, cover.getTopStoryItems().get(0).getTitle()));
        assertNotNull(findText(page, cover.getItemCategory()));
        assertEquals(View.VISIBLE, show(byType.get("ad")).findViewById(R.id.ad_image_view).getVisibility());
        // hasImage only counts ImageViews that are shown, so a hidden image would fail this check.
        assertTrue(hasImage(show(byType.get("image"))));
    }

    @Test
    public void tappingACardOpensItInTheContentPager() throws Exception {
        NewsItem news = byType.get("news");
        View page = show(news);
        // The tap goes to the card, not the title text, because the card holds the click action.
        card(findText(page, plain(news.getTitle()))).performClick();
        Intent open = nextStarted();
        assertEquals(ContentViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(news.getContentId(), ((NewsItem) open.getSerializableExtra("EXTRA_SELECTED_ITEM")).getContentId());
        // Expected position across the whole feed is the item's index on its page plus the sizes
        // of all earlier pages. For pages of sizes 3 and 2 with the item at index 1 of the third
        // page, that is 1 + 3 + 2 = 6.
        int position = pages.get(pageOf(news)).indexOf(news);
        for (int p = 0; p < pageOf(news); p++) {
            position += pages.get(p).size();
        }
        assertEquals(position, open.getIntExtra("EXTRA_SELECTED_POSITION", -1));
        // once read, the card greys out
        View again = show(news);
        TextView title = findText(again, plain(news.getTitle()));
        // Read cards take a different colour depending on whether the item is a cover.
        assertEquals(activity.getResources().getColor(news.getCoverFlag() ? R.color.feed_text_cover_read
                : R.color.feed_text_main_read), title.getCurrentTextColor());
    }

    @Test
    public void adsOpenTheirLinkShareTheAppOrInviteAndAreReported() throws Exception {
        NewsItem ad = byType.get("ad");
        View page = show(ad);
        card(page.findViewById(R.id.ad_image_view)).performClick();
        // A link ad starts an activity whose data is the ad's URL.
        assertEquals(ad.getUrl(), nextStarted().getDataString());
        // Clears recorded dialogs so the next getLatestDialog can only be the share dialog this
        // tap opens.
        ShadowDialog.reset();
        card(show(byType.get("app_share")).findViewById(R.id.ad_image_view)).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.share), Shadows.shadowOf(share).getTitle().toString());
        share.dismiss();
        card(show(byType.get("invite_contact")).findViewById(R.id.ad_image_view)).performClick();
        // The invite screen is not started within the click, so the test polls the start queue
        // first.
        waitUntil(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent invite = nextStarted();
        assertEquals(com.melmevel.activity.ShareFriendsActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("contact", invite.getStringExtra("ARGS_SHARE_TYPE"));
        // The click report reaches the server after the tap returns; once an action=click entry is
        // recorded, the ad's content id must be among the tracked entries.
        waitUntil(() -> AppServer.state().get("tracked").toString().contains("action=click"));
        assertTrue(AppServer.state().get("tracked").toString().contains(ad.getContentId()));
    }

    @Test
    public void viewAllTheSourceLineAndShareButtonLeadOn() throws Exception {
        NewsItem cover = byType.get("cover");
        View page = show(cover);
        page.findViewById(R.id.feed_group_view_all_btn).performClick();
        // View all on a cover switches the main screen to the cover's section.
        assertEquals(cover.getCategory(), activity.getSelectedCategory());

        NewsItem news = byType.get("news");
        page = show(news);
        // Tapping this layout on a news card opens a share dialog, checked by its title.
        page.findViewById(R.id.feed_item_image_layout).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        assertEquals(activity.getString(R.string.share), Shadows.shadowOf(share).getTitle().toString());
    }

    @Test
    public void theWidgetCardsBridgeDoesWhatThePageAsks() throws Exception {
        NewsItem widget = byType.get("widget");
        View page = show(widget);
        WebView web = (WebView) page.findViewById(R.id.widgetView);
        assertNotNull(web);
        // the page loads: the spinner goes and the page gets the subscribed sections
        Shadows.shadowOf(web).getWebViewClient().onPageStarted(web, "about:blank", null);
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertEquals(View.GONE, page.findViewById(R.id.loadingIndicator).getVisibility());
        // On finish the client runs an init call in the page, seen here as the last javascript:
        // URL loaded.
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().startsWith("javascript:init("));

        // The bridge object registered under the name "Android" is called through reflection, the
        // way the page's script would call it by method name.
        Object bridge = Shadows.shadowOf(web).getJavascriptInterface("Android");
        Method subscribe = bridge.getClass().getMethod("subscribeSection", String.class);
        subscribe.invoke(bridge, "lifestyle");
        assertTrue(SectionDataHelper.getInstance().isSectionSubscribed("lifestyle"));
        bridge.getClass().getMethod("unsubscribeSection", String.class).invoke(bridge, "lifestyle");
        assertFalse(SectionDataHelper.getInstance().isSectionSubscribed("lifestyle"));

        // The ids come as one comma-separated string; two ids must reach the new CategoryActivity
        // as a two-element array.
        bridge.getClass().getMethod("openSections", String.class).invoke(bridge, "business,tech");
        Intent sections = nextStarted();
        assertEquals(CategoryActivity.class.getName(), sections.getComponent().getClassName());
        assertEquals(2, sections.getStringArrayExtra(CategoryActivity.EXTRA_SECTION_IDS).length);

        NewsItem news = byType.get("news");
        JSONArray articles = new JSONArray();
        articles.put(new JSONObject().put("id", "x1").put("title", "Other").put("url", "http://localhost:18080/web/x1").put("item_type", "news"));
        articles.put(new JSONObject().put("id", news.getContentId()).put("title", news.getTitle()).put("url", news.getUrl()).put("item_type", "news"));
        // Position 1 points at the second entry of the articles array, the real news item; the
        // article screen must open on that item.
        bridge.getClass().getMethod("openArticle", String.class, int.class, String.class, String.class)
                .invoke(bridge, news.getContentId(), 1, "widget", articles.toString());
        waitUntil(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent article = nextStarted();
        assertEquals(ContentViewActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(news.getContentId(), ((NewsItem) article.getSerializableExtra("EXTRA_SELECTED_ITEM")).getContentId());

        ShadowDialog.reset();
        // Shares the second article, given as its JSON object text.
        bridge.getClass().getMethod("shareArticle", String.class).invoke(bridge, articles.getJSONObject(1).toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // a link away from the widget page opens in the browser, not in the view that has the bridge
        assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:18080/web/x1"));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18080/web/x1", browser.getDataString());
    }

    @Test
    public void reboundRowsUnnamedSectionsAndLocalCountsShowRight() throws Exception {
        // a video row bound again in a recycled page holds its picture and play overlay once
        NewsItem video = byType.get("video");
        int page = pageOf(video);
        // The inner call inflates the page, and each outer call passes the view it got back as the
        // view to recycle, so the same rows are bound three times.
        View recycled = adapter.getView(page, adapter.getView(page, adapter.getView(page, null, flip), flip), flip);
        View row = card(findTextIn(recycled, plain(video.getTitle())));
        // The video row's middle container must still hold two children after rebinding, not one
        // more per bind.
        assertEquals(2, ((android.view.ViewGroup) row.findViewById(R.id.feed_item_middle_container)).getChildCount());

        // a top story of a section the app has no name for shows the section's id
        NewsItem news = byType.get("news");
        // Changing the shared item is limited to this test, since JUnit builds a new test
        // instance, and a new byType, for each test.
        news.setItemCategory("food");
        assertEquals("food", ((TextView) show(news).findViewById(R.id.feed_item_text_section)).getText().toString());

        // a shown count reads back in a locale that groups digits with dots
        java.util.Locale locale = java.util.Locale.getDefault();
        // In the German locale "1.234" means one thousand two hundred thirty-four. Toggling the
        // bookmark on must read that count and write back 1235 in the same grouping, "1.235".
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            com.melmevel.EumakhApplication.getApplication(activity).getDatabaseHandler().insertItem(video);
            TextView count = new TextView(activity);
            count.setText("1.234");
            com.melmevel.utils.FeedButtonUtils.getInstance().toggleButton(video, new android.widget.ToggleButton(activity),
                    count, false, com.melmevel.utils.FeedButtonUtils.FeedButtonEnum.BOOKMARK);
            assertEquals("1.235", count.getText().toString());
        } finally {
            // The default locale is restored even if the check fails, so other tests keep their
            // locale.
            java.util.Locale.setDefault(locale);
        }
    }

    /** Like findText, for a page that is not on screen. */
    private static TextView findTextIn(View root, String text) {
        // A TextView matches when its text contains the first 20 characters of the wanted text.
        // Children are searched depth-first, and the first match in child order is returned; null
        // means none was found.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text.substring(0, Math.min(20, text.length())))) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            TextView found = findTextIn(((android.view.ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
