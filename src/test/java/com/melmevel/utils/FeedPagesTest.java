/*
 * Checks how FeedsUtils splits a feed into pages and how a half-page ad joins a page, then checks
 * how an image strip, a news card's summary and an image resize URL are built. item makes a
 * minimal item whose id is its type plus its image size. flatten joins pages back into one list,
 * so order and completeness can be compared with the input. Every page built must add up to
 * FeedsUtils.PAGE_NUM_OF_ROWS rows.
 */
package com.melmevel.utils;

import static org.junit.Assert.assertEquals;

import com.melmevel.AppTestCase;
import com.melmevel.NewsItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FeedPagesTest extends AppTestCase {

    private static NewsItem item(String type, int width, int height) {
        NewsItem item = new NewsItem();
        // The id joins type, width and height, as in news200x300, so items that share all three
        // also share an id.
        item.setContentId(type + width + "x" + height);
        item.setType(type);
        item.setCategory("popular");
        item.setImageWidth(width);
        item.setImageHeight(height);
        item.setThumbnailUrl("http://localhost:18080/static/default.png");
        return item;
    }

    private static List<NewsItem> flatten(List<ArrayList<NewsItem>> pages) {
        List<NewsItem> all = new ArrayList<NewsItem>();
        for (List<NewsItem> page : pages) {
            all.addAll(page);
        }
        return all;
    }

    @Test
    public void everyTypeTheFeedSendsLandsOnceOnPagesOfFourRows() {
        List<NewsItem> items = new ArrayList<NewsItem>();
        String[] types = { "news", "widget", "cover", "image_group", "image", "twitter", "cover", "video", "news", "facebook",
                "recipe", "discussion", "achievement", "merchandise", "news" };
        List<String> imageless = java.util.Arrays.asList("widget", "cover", "achievement");
        for (int i = 0; i < types.length; i++) {
            // Imageless types get 0 by 0. The others get widths that cycle through 200, 300, 400
            // and 500 with i % 4, all 300 high, so i = 5 gives 300 by 300.
            items.add(imageless.contains(types[i]) ? item(types[i], 0, 0) : item(types[i], 200 + 100 * (i % 4), 300));
        }
        List<ArrayList<NewsItem>> pages = FeedsUtils.getInstance().breakItemsIntoPages(items);
        // Flattening must give back the input in its order, so no item is dropped, repeated or
        // moved.
        assertEquals(items, flatten(pages));
        for (List<NewsItem> page : pages) {
            int rows = 0;
            for (NewsItem item : page) {
                // A page's rows are the sum of the rows each of its items takes.
                rows += item.getNumRowsInPage();
            }
            assertEquals(FeedsUtils.PAGE_NUM_OF_ROWS, rows);
            for (NewsItem item : page) {
                // covers and merchandise have only full-page cards, whatever comes before them
                if ("cover".equals(item.getType()) || "merchandise".equals(item.getType())) {
                    assertEquals(1, page.size());
                }
            }
        }
    }

    @Test
    public void aHalfPageAdKeepsEveryItemOfThePageItJoins() {
        NewsItem ad = item("ad", 400, 200);
        // The ad takes two rows of the page.
        ad.setNumRowsInPage(2);
        // Pages of 2, 3 and 4 items are tried, with widths 400 + i so each item in a page has its
        // own id.
        for (int size = 2; size <= 4; size++) {
            List<ArrayList<NewsItem>> pages = new ArrayList<ArrayList<NewsItem>>();
            ArrayList<NewsItem> page = new ArrayList<NewsItem>();
            for (int i = 0; i < size; i++) {
                page.add(item("news", 400 + i, 200));
            }
            pages.add(page);
            List<NewsItem> before = new ArrayList<NewsItem>(page);
            // getHalfAdPage works on the pages list it is given, so the result is read back from
            // the same list.
            FeedsUtils.getInstance().getHalfAdPage(pages, ad, 0);
            List<NewsItem> after = flatten(pages);
            // With the ad removed, exactly the original items must remain, in their order.
            after.remove(ad);
            assertEquals(before, after);
            for (List<NewsItem> built : pages) {
                int rows = 0;
                for (NewsItem item : built) {
                    rows += item.getNumRowsInPage();
                }
                assertEquals(FeedsUtils.PAGE_NUM_OF_ROWS, rows);
            }
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xhdpi")
    public void imageStripsFitTheirRowAndTextAndAddressesKeepTheirForm() throws Exception {
        // Runs with the xhdpi qualifier, so pixel sizes differ from dimension values in dp.
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // a strip of small images shares the row's width among the images it shows
        NewsItem group = item("image_group", 400, 300);
        org.json.JSONArray images = new org.json.JSONArray();
        for (int i = 0; i < 8; i++) {
            images.put(new org.json.JSONObject().put("url", "http://localhost:18080/static/img_teal.png"));
        }
        // The thumbnail URL holds a JSON array of eight objects, each with a url, from which the
        // group view takes its images.
        group.setThumbnailUrl(images.toString());
        android.view.View row = android.view.LayoutInflater.from(context).inflate(com.melmevel.R.layout.feed_item_generic, null);
        ImageUtils.getInstance().setupImageGroupView(row, group, 60, 2);
        // The strip is the first child of the card's middle container.
        android.view.ViewGroup strip = (android.view.ViewGroup) ((android.view.ViewGroup) row
                .findViewById(com.melmevel.R.id.feed_item_middle_container)).getChildAt(0);
        int used = 0;
        for (int i = 0; i < strip.getChildCount(); i++) {
            android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) strip.getChildAt(i).getLayoutParams();
            // Each image's width plus its right margin counts toward the width the row uses.
            used += params.width + params.rightMargin;
        }
        // At least four images must be shown, all fitting within the screen width less the
        // horizontal padding on both sides.
        assertEquals(true, strip.getChildCount() >= 4);
        assertEquals(true, used <= SizeUtils.getScreenSize(context)[0]
                - context.getResources().getDimensionPixelOffset(com.melmevel.R.dimen.feed_item_padding_horizontal) * 2);

        // a news card's summary keeps the size its dimension gives on a dense screen
        NewsItem news = item("news", 400, 300);
        news.setTitle("Harbour front opens");
        news.setDescription("A new walk along the water.");
        news.setDate(System.currentTimeMillis());
        android.view.ViewGroup bottom = (android.view.ViewGroup) FeedsUtils.getInstance().setupGeneralFeedView(context, news, true)
                .findViewById(com.melmevel.R.id.feed_item_bottom_container);
        // The text size is compared in pixels, with half a pixel of tolerance.
        assertEquals(context.getResources().getDimension(com.melmevel.R.dimen.feed_item_desc_text_size),
                ((android.widget.TextView) bottom.getChildAt(0)).getTextSize(), 0.5f);

        // an unscaled image without a query string gets one for its flag
        assertEquals("http://localhost:18080/static/img_teal.png?no_fuzz=1", ImageUtils.getResizeUrl(context,
                "http://localhost:18080/static/img_teal.png", ImageUtils.IMAGE_SIZE_ORIGINAL, false));
    }
}
