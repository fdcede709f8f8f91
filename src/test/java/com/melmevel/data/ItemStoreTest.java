/*
 * Tests of the item store behind the feed: DatabaseHandler rows for feed items and their
 * favourite, read and report flags, listing by category and type, chat room paging and album
 * order, plus FeedsCacheHelper's cached feeds. Items are fetched from the server with FeedProvider
 * and parsed with FeedsUtils.retrieveFeedsFromData, which also puts them in the database, since
 * the stored rows can be read back right after parsing. firstOfType picks the first item of a
 * given type from a parsed or cached list.
 */
package com.melmevel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melmevel.AppTestCase;
import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.api.FeedProvider;
import com.melmevel.utils.FeedsUtils;
import com.melmevel.utils.NewsItemTypeEnum;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class ItemStoreTest extends AppTestCase {

    /**
     * Returns the first item of the type in list order; a list without one fails the test.
     */
    private NewsItem firstOfType(List<NewsItem> items, String type) {
        for (NewsItem item : items) {
            if (type.equals(item.getType())) {
                return item;
            }
        }
        throw new AssertionError("no " + type + " item");
    }

    @Test
    public void feedItemIsStoredFoundFavouritedReadReportedAndCached() throws Exception {
        JSONObject feed = new FeedProvider().getFeeds("sports", "popular", 0, "", null);
        ArrayList<NewsItem> items = FeedsUtils.getInstance().retrieveFeedsFromData(feed);
        // Parsing keeps one item per entry of the feed array.
        assertEquals(feed.getJSONArray("feed").length(), items.size());
        NewsItem news = firstOfType(items, NewsItemTypeEnum.NEWS.getType());
        NewsItem video = firstOfType(items, NewsItemTypeEnum.VIDEO.getType());
        // A positive id shows the parsed item already has a database row.
        assertTrue(news.getId() > 0);

        DatabaseHandler database = EumakhApplication.getApplication(RuntimeEnvironment.getApplication()).getDatabaseHandler();
        NewsItem stored = database.getItemByContentId(news.getContentId());
        assertEquals(news.getTitle(), stored.getTitle());
        assertEquals(news.getUrl(), stored.getUrl());
        assertEquals(news.getContentId(), database.getContentIdByUrl(news.getUrl()));
        assertEquals("", database.getContentIdByUrl("http://localhost:18080/nothing"));
        // storing the same link again keeps one row
        assertEquals(news.getId(), database.insertItem(news));

        // toggleFavorite returns the new state: true on the first toggle and false on the second,
        // below.
        assertTrue(database.toggleFavorite(news.getContentId()));
        database.setFavorite(video.getContentId(), true);
        // A null type counts favourites of every type, here the news item and the video.
        assertEquals(2, database.countFavoritesByType(null));
        // Asking for news favourites alone returns only the news item, though the video is also a
        // favourite.
        List<NewsItem> favouriteNews = database.getFavorites(NewsItemTypeEnum.NEWS.getType(), 10, 0, RuntimeEnvironment.getApplication());
        assertEquals(1, favouriteNews.size());
        assertEquals(news.getContentId(), favouriteNews.get(0).getContentId());
        assertFalse(database.toggleFavorite(news.getContentId()));
        assertEquals(1, database.countFavoritesByType(null));

        // The read flag starts at 0 and setReadValue sets it to 1; the report flag below is also 1
        // once set.
        assertEquals(0, database.getReadValue(news.getContentId()));
        database.setReadValue(news.getContentId());
        assertEquals(1, database.getReadValue(news.getContentId()));

        database.setReportFlag(news.getContentId());
        assertEquals(1, database.getReportFlag(news.getContentId()));

        // Caching runs as a background task, so the test waits until the sports feed can be read
        // back.
        FeedsCacheHelper.cacheFeedsTask("sports", items, FeedsUtils.getInstance().breakItemsIntoPages(items));
        waitUntil(() -> FeedsCacheHelper.getFeeds("sports") != null);
        List<NewsItem> cached = FeedsCacheHelper.getFeeds("sports");
        assertEquals(items.size(), cached.size());
        NewsItem restored = firstOfType(cached, NewsItemTypeEnum.VIDEO.getType());
        assertEquals(video.getContentId(), restored.getContentId());
        // The restored video keeps its video id and date, not only its content id.
        assertEquals(video.getVideoId(), restored.getVideoId());
        assertEquals(video.getDate(), restored.getDate());
        assertNotNull(FeedsCacheHelper.getPages("sports"));
    }

    @Test
    public void storedListsKeepTheirCategoryPagesAndDateOrder() throws Exception {
        JSONObject feed = new FeedProvider().getFeeds("sports", "popular", 0, "", null);
        FeedsUtils.getInstance().retrieveFeedsFromData(feed);
        DatabaseHandler database = EumakhApplication.getApplication(RuntimeEnvironment.getApplication()).getDatabaseHandler();
        // Copies the first feed entry with a new id and URL so it is stored as a separate row,
        // then files it under the latest category.
        NewsItem latest = new NewsItem(feed.getJSONArray("feed").getJSONObject(0).put("id", "latest00000000000000001")
                .put("url", "http://localhost:18080/web/latest1"));
        latest.setCategory("latest");
        database.insertItem(latest);

        // popular, with or without a type filter, lists popular items alone
        for (String filter : new String[] { null, "News" }) {
            // Neither with no type filter nor with the News filter may a popular listing include
            // the latest item.
            ArrayList<NewsItem> listed = database.getItems("popular", filter, 100, 0, RuntimeEnvironment.getApplication(), 0);
            assertFalse(listed.isEmpty());
            for (NewsItem item : listed) {
                assertFalse(filter, latest.getContentId().equals(item.getContentId()));
            }
        }
        // a filter with no category lists that type from every category
        ArrayList<NewsItem> news = database.getItems(null, "News", 100, 0, RuntimeEnvironment.getApplication(), 0);
        assertTrue(news.size() > 1);
        for (NewsItem item : news) {
            assertEquals(NewsItemTypeEnum.NEWS.getType(), item.getType());
        }

        // a later page of chat rooms starts after the first
        for (int i = 0; i < 3; i++) {
            // Three rooms with a page size of 2 leave one room for the second page, which is what
            // the assertion expects.
            database.insertChatRoom("room" + i, 2, "hi", 1, 0, "2026-12-01T10:00:00Z");
        }
        assertEquals(1, database.getChatRooms(1, 2, 2).size());

        // albums list newest first
        database.insertLyricsAlbum("a1", "", "Older", "2014", "12", 10, "");
        database.insertLyricsAlbum("a2", "", "Newer", "2015", "3", 10, "");
        database.insertLyricsAlbum("a3", "", "Newest", "2015", "11", 10, "");
        assertEquals("a3", database.getLyricsAlbums().get(0).id);
        assertEquals("a1", database.getLyricsAlbums().get(2).id);
    }
}
