/*
 * Drives the bookmarks, top-shared and search screens under Robolectric and checks list contents,
 * filtering, paging and the intents that open an item. Each test builds its screen with
 * Robolectric and reads rows back through the list adapter. The shared opened helper waits for,
 * then consumes, the next activity start recorded by the application shadow. The bookmark tests
 * write favourites straight into the app's database handler before the screen is built or resumed,
 * so the screen finds them when it loads.
 */
package com.melmevel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.melmevel.AppTestCase;
import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.api.FeedProvider;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.fragments.FavoriteFragment;
import com.melmevel.utils.FeedsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListScreensTest extends AppTestCase {

    /**
     * Polls with peek, which leaves the queue alone, until some activity start has been recorded,
     * then pops that start. A later call therefore sees the next start, not this one.
     */
    private static Intent opened() throws Exception {
        waitUntil(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Collects the titles of the adapter's NewsItem entries in adapter order and skips any other
     * entries. Where such entries exist, the result is shorter than getCount and its indexes need
     * not match adapter positions.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof NewsItem) {
                titles.add(((NewsItem) item).getTitle());
            }
        }
        return titles;
    }

    @Test
    public void bookmarksListFilterOpenAndGoAway() throws Exception {
        // Fetches up to 200 popular items from all feeds. byType keeps only the first item seen
        // for each type, in the order the items arrive.
        FeedProvider provider = new FeedProvider();
        provider.setLimit(200);
        Map<String, NewsItem> byType = new LinkedHashMap<String, NewsItem>();
        for (NewsItem item : FeedsUtils.getInstance().retrieveFeedsFromData(provider.getFeeds("all", "popular", 0, "", null))) {
            if (!byType.containsKey(item.getType())) {
                byType.put(item.getType(), item);
            }
        }
        DatabaseHandler database = EumakhApplication.getApplication(RuntimeEnvironment.getApplication()).getDatabaseHandler();
        // Bookmarks one item of each of five types, so the screen must list exactly five rows. If
        // a type is absent from the fetched items, byType.get returns null and the test ends with
        // a NullPointerException here.
        for (String type : new String[] { "news", "video", "image", "twitter", "image_group" }) {
            database.setFavorite(byType.get(type).getContentId(), true);
        }
        FavoritesActivity favourites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        final ListView list = (ListView) favourites.findViewById(R.id.commonListView);
        assertEquals(5, list.getAdapter().getCount());
        // the twitter row shows its avatar, also in a row recycled from one without a picture
        View recycled = list.getAdapter().getView(0, null, list);
        recycled.findViewById(R.id.favoriteImage).setVisibility(View.GONE); // as for an item with no picture
        // Passing the row with the hidden image as convertView lets the adapter reuse it. The
        // assertion then checks that binding the twitter item turns the image back on instead of
        // keeping GONE.
        View row = list.getAdapter().getView(titles(list).indexOf(byType.get("twitter").getTitle()), recycled, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.favoriteImage).getVisibility());

        // Menu item 1 opens the filter dialog. Its entries follow the favorite_filter_list_id
        // array, so the index of "video" in that array is the entry to click.
        Shadows.shadowOf(favourites).clickMenuItem(1);
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        String[] types = favourites.getResources().getStringArray(R.array.favorite_filter_list_id);
        Shadows.shadowOf(filter).clickOnItem(java.util.Arrays.asList(types).indexOf("video"));
        assertEquals(java.util.Arrays.asList(byType.get("video").getTitle()), titles(list));
        Shadows.shadowOf(favourites).clickMenuItem(1);
        // Clicking entry 0 brings back all five rows, as the next assertion checks.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(5, list.getAdapter().getCount());

        // Clicking position 0 with no view must start the content screen with the favourites
        // launcher type and no favourite category extra. The tapped item travels as a serializable
        // extra.
        list.performItemClick(null, 0, 0);
        Intent open = opened();
        assertEquals(ContentViewActivity.CONTENT_LAUNCHER_TYPE_FAVORITES, open.getIntExtra(ContentViewActivity.EXTRA_LAUNCHER_TYPE, -1));
        assertEquals(null, open.getStringExtra(ContentViewActivity.EXTRA_FAVORITE_CATEGORY));
        NewsItem first = (NewsItem) open.getSerializableExtra(ContentViewActivity.EXTRA_SELECTED_ITEM);
        assertEquals(titles(list).get(0), first.getTitle());

        // un-bookmarking from the row takes the item out of the list
        View firstRow = list.getAdapter().getView(0, null, list);
        firstRow.findViewById(R.id.feed_item_toggle_layout).performClick();
        // Confirming the dialog and then draining the main looper lets the removal finish before
        // the checks. The test expects getFavorited to return 0 for the removed item and the list
        // to drop from five rows to four.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(0, database.getFavorited(first.getContentId()));
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void bookmarksAddedWhileAwayArePagedInAfterTheReturn() throws Exception {
        FeedProvider provider = new FeedProvider();
        provider.setLimit(200);
        List<NewsItem> items = FeedsUtils.getInstance().retrieveFeedsFromData(provider.getFeeds("all", "popular", 0, "", null));
        DatabaseHandler database = EumakhApplication.getApplication(RuntimeEnvironment.getApplication()).getDatabaseHandler();
        // Only one bookmark exists when the screen is built, so the first load shows a single row.
        database.setFavorite(items.get(0).getContentId(), true);
        org.robolectric.android.controller.ActivityController<FavoritesActivity> controller =
                Robolectric.buildActivity(FavoritesActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.commonListView);
        assertEquals(1, list.getAdapter().getCount());
        // Thirteen more bookmarks are added while the screen is paused, making 14 in all. The
        // assertion that resume shows exactly PAGE_SIZE rows holds only while PAGE_SIZE is at most
        // 14.
        controller.pause();
        for (int i = 1; i < 14; i++) {
            database.setFavorite(items.get(i).getContentId(), true);
        }
        controller.resume();
        assertEquals(FavoriteFragment.PAGE_SIZE, list.getAdapter().getCount());
        // Selects the last loaded row, then fires the idle scroll state directly on the registered
        // listener, as if the reader had scrolled to the end. The remaining bookmarks must then be
        // paged in to reach 14.
        list.setSelection(FavoriteFragment.PAGE_SIZE - 1);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Shadows.shadowOf(list).getOnScrollListener().onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(14, list.getAdapter().getCount());
    }

    @Test
    public void topSharedListsYesterdaysMostSharedAndOpensOne() throws Exception {
        TopSharedActivity top = Robolectric.buildActivity(TopSharedActivity.class).setup().get();
        final ListView list = (ListView) top.findViewById(R.id.list);
        // The list fills asynchronously, so the test waits for rows before clicking the first one.
        // The resulting intent must carry the top-shared launcher type and a content id.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        Intent open = opened();
        assertEquals(ContentViewActivity.CONTENT_LAUNCHER_TYPE_TOP_SHARED_PAGE, open.getIntExtra(ContentViewActivity.EXTRA_LAUNCHER_TYPE, -1));
        assertTrue(open.getStringExtra(ContentViewActivity.EXTRA_SELECTED_CONTENT_ID) != null);

        // a story of a section the app has no name for shows the section's id
        ((NewsItem) list.getAdapter().getItem(0)).setItemCategory("food");
        // The adapter's own item is changed in place and the row is rebuilt without convertView,
        // so only the binding of the section text is checked.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("food", ((android.widget.TextView) row.findViewById(R.id.section)).getText().toString());
    }

    @Test
    public void aSearchFromTheMainScreenListsTheServersResults() throws Exception {
        CategoryActivity main = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // Builds the options menu by hand into a MenuBuilder so that the search item's action view
        // exists. Submitting "Lions" through it starts the search screen, which follow then
        // returns.
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        ((android.support.v7.widget.SearchView) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.menu_search)))
                .setQuery("Lions", true);
        SearchActivity search = follow(SearchActivity.class);
        final ListView results = (ListView) search.findViewById(R.id.commonListView);
        // Results arrive asynchronously. Each listed title must contain the query, and the title
        // itself is the failure message. Tapping the first result must then open the content
        // screen.
        waitUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        for (String title : titles(results)) {
            assertTrue(title, title.contains("Lions"));
        }
        results.performItemClick(null, 0, 0);
        assertEquals(ContentViewActivity.class.getName(), opened().getComponent().getClassName());
    }
}
