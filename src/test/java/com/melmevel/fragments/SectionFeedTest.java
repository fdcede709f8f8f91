/*
 * Opens the main screen on one section backed by the test server and checks the flip feed in five
 * cases: loading more items near the end, a pull on the first page, an offline start from the
 * cache, cover cards for top stories, and a cached start that later triggers a background update.
 * Each test finds the section's feed fragment by the tag the pager gives its first page, waits on
 * the fragment's loading flag and item list, and swipes the flip view with synthetic touch events.
 * Items are compared by content id with sponsored items left out, because the feed inserts those
 * among the section's own items. serverItems fetches the same section directly, so a test knows
 * what a complete load should hold.
 */
package com.melmevel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melmevel.AppTestCase;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.api.FeedProvider;
import com.melmevel.data.FeedsCacheHelper;
import com.melmevel.model.TopStoryItem;
import com.melmevel.services.FeedService;
import com.melmevel.utils.FeedsUtils;
import com.melmevel.utils.NewsItemTypeEnum;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.emilsjolander.flipview.FlipView;

public class SectionFeedTest extends AppTestCase {

    private CategoryActivity openSection(String section) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class);
        // A single section id makes the pager's first page that section's feed.
        intent.putExtra(CategoryActivity.EXTRA_SECTION_IDS, new String[] { section });
        return Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
    }

    /** The feed of the section on screen, once it has loaded. */
    private static CategoryFlipFragment loaded(CategoryActivity activity) throws Exception {
        final CategoryFlipFragment feed = (CategoryFlipFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.mainPager + ":0");
        // Waiting for a finished load and a non-empty list keeps a test from reading the feed
        // before its first batch arrives.
        waitUntil(() -> !feed.isLoading && !feed.feedsItems.isEmpty());
        return feed;
    }

    private static void swipe(View view, boolean up) {
        long now = SystemClock.uptimeMillis();
        // An upward swipe runs from y 400 to 100 and a downward one from 100 to 400; on the first
        // page the downward swipe acts as a pull.
        float from = up ? 400 : 100;
        float to = up ? 100 : 400;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, from, 0));
        // The single midway move at y 250, between the down and the up 10 ms apart, turns the
        // touch into a drag rather than a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, (from + to) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, to, 0));
    }

    /** Flips the number of times given, letting each load finish; back and forth when asked. */
    private static void flip(CategoryActivity activity, final CategoryFlipFragment feed, int times, boolean backAndForth) throws Exception {
        for (int i = 0; i < times; i++) {
            // With backAndForth, even steps swipe up and odd steps swipe down: 7 flips give up,
            // down, up, down, up, down, up, ending one page past the start, while 6 flips end
            // where they began. Otherwise every swipe goes up.
            swipe(activity.findViewById(R.id.flipView), !backAndForth || i % 2 == 0);
            // A flip may start a load, and waiting for it to end keeps the next swipe from landing
            // mid-load.
            waitUntil(() -> !feed.isLoading);
        }
    }

    /** The ids of the items that came from the section's feed, without sponsored ones. */
    private static List<String> fromTheFeed(List<NewsItem> items) {
        List<String> ids = new ArrayList<String>();
        for (NewsItem item : items) {
            // Sponsored items are skipped because the feed inserts them itself rather than taking
            // them from the section.
            if (!item.getExtraSponsored()) {
                ids.add(item.getContentId());
            }
        }
        return ids;
    }

    private static int countFromTheFeed(List<NewsItem> items) {
        // Counting distinct ids keeps a repeated item from inflating the count; repeats are
        // checked separately.
        return new HashSet<String>(fromTheFeed(items)).size();
    }

    /** The section's items as the server has them, parsed as the feed parses them. */
    private static List<NewsItem> serverItems(String section) throws Exception {
        FeedProvider provider = new FeedProvider();
        // Asks for up to 50 popular items from offset 0 in one call, parsed by the same code the
        // feed uses.
        provider.setLimit(50);
        return FeedsUtils.getInstance().retrieveFeedsFromData(provider.getFeeds(section, "popular", 0, "", null));
    }

    @Test
    public void flippingNearTheEndLoadsTheRestOfTheSectionEachItemOnce() throws Exception {
        CategoryActivity activity = openSection("sports");
        CategoryFlipFragment feed = loaded(activity);
        int firstBatch = feed.feedsItems.size();
        // Twelve forward flips are expected to pass near the end of the first batch and trigger
        // the next loads.
        flip(activity, feed, 12, false);
        assertTrue(feed.feedsItems.size() > firstBatch);
        // the sponsored item added to the first batch does not shift the next batch's offset
        assertEquals(serverItems("sports").size(), countFromTheFeed(feed.feedsItems));
        // A set built from the list is smaller than the list whenever an item appears twice,
        // judged by NewsItem's own equality.
        assertEquals(new HashSet<NewsItem>(feed.feedsItems).size(), feed.feedsItems.size());
    }

    @Test
    public void pullingOverTheFirstPageRefreshesAndKeepsTheFeed() throws Exception {
        CategoryActivity activity = openSection("tech");
        CategoryFlipFragment feed = loaded(activity);
        List<String> before = fromTheFeed(feed.feedsItems);
        // A downward swipe on the first page must set isLoading at once, before any wait.
        swipe(activity.findViewById(R.id.flipView), false);
        assertTrue(feed.isLoading);
        waitUntil(() -> !feed.isLoading);
        assertEquals(before, fromTheFeed(feed.feedsItems));
        // More than one page must remain after the refresh, so the feed was kept and not emptied.
        assertTrue(((FlipView) activity.findViewById(R.id.flipView)).getPageCount() > 1);
    }

    @Test
    public void anOfflineStartShowsTheCachedPages() throws Exception {
        CategoryActivity first = openSection("world");
        final CategoryFlipFragment online = loaded(first);
        // Finishing the first activity is expected to write the cache, and the wait polls until
        // the cache holds as many items as the online feed did.
        first.finish();
        waitUntil(() -> FeedsCacheHelper.getFeeds("world") != null && FeedsCacheHelper.getFeeds("world").size() == online.feedsItems.size());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next open of the section must run offline.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        CategoryActivity activity = openSection("world");
        // There is no wait here because the cached items must already be on the feed right after
        // setup, with the offline banner showing and the first title rendered.
        CategoryFlipFragment offline = (CategoryFlipFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.mainPager + ":0");
        assertEquals(online.feedsItems.size(), offline.feedsItems.size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offline_banner).getVisibility());
        assertNotNull(findText(activity.findViewById(R.id.flipView), online.feedsItems.get(0).getTitle()));
    }

    @Test
    public void topStoriesShowCoverCardsWithTheirSectionsTitles() throws Exception {
        // With no section extra, the activity opens on its default first tab, whose feed must
        // start with a cover.
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        CategoryFlipFragment feed = loaded(activity);
        int covers = 0;
        List<NewsItem> stories = new ArrayList<NewsItem>();
        for (NewsItem item : feed.feedsItems) {
            if (!item.getExtraSponsored()) {
                stories.add(item);
            }
        }
        for (int i = 0; i < stories.size(); i++) {
            NewsItem cover = stories.get(i);
            if (NewsItemTypeEnum.COVER.getType().equals(cover.getType())) {
                covers++;
                // the cover lists the titles of the stories that follow it
                for (TopStoryItem story : cover.getTopStoryItems()) {
                    // ++i steps past the cover so each listed title is matched against the
                    // following stories in order; a cover at 0 with two stories checks items 1 and
                    // 2, and the outer loop resumes at 3.
                    assertEquals(story.getTitle(), stories.get(++i).getTitle());
                }
            }
        }
        assertTrue(covers >= 2);
        NewsItem first = feed.feedsItems.get(0);
        assertEquals(NewsItemTypeEnum.COVER.getType(), first.getType());
        assertNotNull(findText(activity.findViewById(R.id.flipView), first.getTopStoryItems().get(0).getTitle()));
    }

    /** The first cached item's id, or null while the cache is being written. */
    private static String firstCached(String section) {
        List<NewsItem> cached = FeedsCacheHelper.getFeeds(section);
        return cached == null || cached.isEmpty() ? null : cached.get(0).getContentId();
    }

    @Test
    public void cachedPagesShowAtOnceAndTheSeventhFlipAddsNewItems() throws Exception {
        // a cache from an earlier visit, before the two newest business stories came out
        List<NewsItem> items = serverItems("business");
        // Sorting newest first means that dropping the first two items leaves a cache from before
        // the two newest stories came out.
        Collections.sort(items, (a, b) -> Long.compare(b.getDate(), a.getDate()));
        final NewsItem newest = items.get(0);
        final ArrayList<NewsItem> stale = new ArrayList<NewsItem>(items.subList(2, items.size()));
        // The cache gets the items together with the pages the feed would split them into, and
        // since it is written in the background, the next line waits for it.
        FeedsCacheHelper.cacheFeedsTask("business", stale, FeedsUtils.getInstance().breakItemsIntoPages(stale));
        waitUntil(() -> FeedsCacheHelper.getFeeds("business") != null);

        CategoryActivity activity = openSection("business");
        final CategoryFlipFragment feed = (CategoryFlipFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.mainPager + ":0");
        // Right after setup, with no wait, the feed must already show the cached items, led by the
        // cached first item.
        assertEquals(stale.get(0).getContentId(), feed.feedsItems.get(0).getContentId());
        assertEquals(stale.size(), countFromTheFeed(feed.feedsItems));

        // Clearing the recorded services means the checks below see only the services the flips
        // start.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        flip(activity, feed, 6, true);
        // Six back-and-forth flips must start no update.
        assertEquals(null, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The seventh flip must start the feed service for this section.
        flip(activity, feed, 1, true);
        Intent update = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FeedService.class.getName(), update.getComponent().getClassName());
        assertEquals("business", update.getStringExtra(FeedService.ARGS_SECTION_ID));
        // Robolectric records started services without running them, so the captured intent is
        // handed to the service here.
        Robolectric.buildIntentService(FeedService.class, update).create().startCommand(0, 1);

        // the service writes the new items into the cache, then tells the main screen
        long end = System.currentTimeMillis() + 15000;
        // A plain sleep loop bounded at 15 seconds; if the deadline passes, the loop simply ends
        // and the waitUntil below does the asserting.
        while (!newest.getContentId().equals(firstCached("business")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        waitUntil(() -> newest.getContentId().equals(feed.feedsItems.get(0).getContentId()));
        // The feed must end up with every server item, the two newer stories included.
        assertEquals(items.size(), countFromTheFeed(feed.feedsItems));
    }
}
