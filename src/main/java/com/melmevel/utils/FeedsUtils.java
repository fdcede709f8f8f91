/*
 * Turns feed data into paged screens of NewsItems and builds the Android views that show single
 * items. Parsed feed JSON is split into pages whose items share four row units; it comes with
 * per-section cover items added and each item saved to the database. Sponsored news and ads are
 * then spliced in at fixed page gaps, and the pages are flattened back into one list. Gap
 * counters, the ids of placed sponsored news and the current section live on the one shared
 * instance. They carry from one batch to the next until resetDataControl runs or the first item's
 * section changes. Some view builders read the image size type each item got during paging.
 */
package com.melmevel.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.data.FeedsCacheHelper;
import com.melmevel.model.TopStoryItem;
import com.melmevel.widget.SansSerifTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds paging state, so the one instance from getInstance is shared by every caller.
 */
public class FeedsUtils {
    private static final String TAG = FeedsUtils.class.getSimpleName();
    /**
     * Row units per page: 4 fills a page, 2 fills half and 1 a quarter; breakItemsIntoPages only
     * builds pages whose units add up to 4.
     */
    public static final int PAGE_NUM_OF_ROWS = 4;
    public static final int PAGE_NUM_OF_ROWS_TABLET_LANDSCAPE = 4;
    public static final int PAGE_NUM_OF_ROWS_TABLET = 2;

    /**
     * Only used to widen the sponsored-news gap after the first sponsored insertion: 5 + 2 gives 7
     * pages.
     */
    private static final int RANDOM_FEED_GAP_SIZE = 5;
    /**
     * Pages between ads; with no carry-over the first ad lands at index 9, the tenth page.
     */
    private static final int ADS_GAP_SIZE = 10;
    private static final int FIRST_SPONSOR_NEWS_GAP_SIZE = 3;
    /**
     * Static and mutable: starts at 3 and becomes 7 once the first sponsored item is inserted, and
     * resetDataControl does not set it back.
     */
    private static int SPONSOR_NEWS_GAP_SIZE = FIRST_SPONSOR_NEWS_GAP_SIZE;

    /**
     * Maps item type to a layout option: 0 pairs the item with the next one as halves, 2 gives it
     * a full page, and 1 leaves the choice to the random layouts in breakItemsIntoPages.
     */
    private Map<String, Integer> rowsOptionsMap = null;
    private static FeedsUtils instance;
    private boolean firstSponsoredNewsAdded = false;

    /**
     * Lazily creates the instance on the first call; the constructor fills rowsOptionsMap.
     */
    public static FeedsUtils getInstance() {
        if(instance == null) {
            instance = new FeedsUtils();
        }
        return instance;
    }

    /**
     * Types missing from this map, such as AD and EMPTY, cannot be paged: rowsOptionsMap.get
     * returns null for them and unboxing that into an int throws NullPointerException.
     */
    private FeedsUtils() {
        rowsOptionsMap = new HashMap<String, Integer>();
        rowsOptionsMap.put(NewsItemTypeEnum.NEWS.getType(), 1);
        rowsOptionsMap.put(NewsItemTypeEnum.VIDEO.getType(), 1);
        rowsOptionsMap.put(NewsItemTypeEnum.DISCUSSION.getType(), 0);
        rowsOptionsMap.put(NewsItemTypeEnum.MERCHANDISE.getType(), 2);
        rowsOptionsMap.put(NewsItemTypeEnum.TWITTER.getType(), 0);
        rowsOptionsMap.put(NewsItemTypeEnum.FACEBOOK.getType(), 0);
        rowsOptionsMap.put(NewsItemTypeEnum.COVER.getType(), 2);
        rowsOptionsMap.put(NewsItemTypeEnum.RECIPE.getType(), 0);
        rowsOptionsMap.put(NewsItemTypeEnum.ACHIEVEMENT.getType(), 0);
        rowsOptionsMap.put(NewsItemTypeEnum.WIDGET.getType(), 2);
        rowsOptionsMap.put(NewsItemTypeEnum.IMAGE_GROUP.getType(), 1);
        rowsOptionsMap.put(NewsItemTypeEnum.IMAGE.getType(), 1);
        rowsOptionsMap.put(NewsItemTypeEnum.OTHER.getType(), 1);
    }

    /**
     * Walks the list once, building one page per step and advancing i by the number of items
     * placed (1, 2 or 3), so every item lands on exactly one page, in order. Items are changed in
     * place: each gets an image size type and a numRowsInPage. The image size is chosen from the
     * numRowsInPage the item held before this step, since the new value is only set further down.
     */
    public List<ArrayList<NewsItem>> breakItemsIntoPages(List<NewsItem> items) {
        List<ArrayList<NewsItem>> pages = new ArrayList<ArrayList<NewsItem>>();

        for(int i = 0; i < items.size(); ) {
            ArrayList<NewsItem> page = new ArrayList<NewsItem>();
            NewsItem item = items.get(i);
            // Bigger slots get bigger images, with videos and merchandise one size above news and
            // news one above other types: a video at 4 rows loads IMAGE_SIZE_LARGE, a plain image
            // at 2 rows loads IMAGE_SIZE_SMALL.
            if(item.getType().equals(NewsItemTypeEnum.VIDEO.getType()) || item.getType().equals(NewsItemTypeEnum.MERCHANDISE.getType())) {
                if(item.getNumRowsInPage() == PAGE_NUM_OF_ROWS) {
                    item.setImageLoadingSizeType(ImageUtils.IMAGE_SIZE_LARGE);
                } else {
                    item.setImageLoadingSizeType(ImageUtils.IMAGE_SIZE_NORMAL);
                }
            } else if(item.getType().equals(NewsItemTypeEnum.NEWS.getType())) {
                if(item.getNumRowsInPage() == PAGE_NUM_OF_ROWS) {
                    item.setImageLoadingSizeType(ImageUtils.IMAGE_SIZE_NORMAL);
                } else {
                    item.setImageLoadingSizeType(ImageUtils.IMAGE_SIZE_MID);
                }
            } else {
                if(item.getNumRowsInPage() == PAGE_NUM_OF_ROWS) {
                    item.setImageLoadingSizeType(ImageUtils.IMAGE_SIZE_MID);
                } else {
                    item.setImageLoadingSizeType(ImageUtils.IMAGE_SIZE_SMALL);
                }
            }

            int rowOption = rowsOptionsMap.get(item.getType());
            // When the device check is true, a video asks for a full page; the image-shape rules
            // below can still override that.
            boolean isTablet = SettingsUtils.getInstance().checkUserDevice();
            if(isTablet && item.getType().equals(NewsItemTypeEnum.VIDEO.getType())) {
                rowOption = 2;
            }

            String topSharedFlag = item.getFlag();
            // A MOST_SHARED flag also asks for a full page; the comparison is exact and
            // case-sensitive.
            if(topSharedFlag != null && topSharedFlag.equals("MOST_SHARED")) {
                rowOption = 2;
            }

            // A cover or merchandise card has only a full-page layout: it gets a page of its own,
            // and so does the item before it when either of the next two items is one.
            boolean ownPage = item.getType().equals(NewsItemTypeEnum.COVER.getType()) || item.getType().equals(NewsItemTypeEnum.MERCHANDISE.getType());
            // The look-ahead checks items i+1 and i+2 when both exist, only i+1 when one is left,
            // and nothing for the last item; it can set ownPage but never clear it.
            if(i + 2 < items.size()) {
                for(int j = 1; j < 3; j++) {
                    NewsItem nextItem = items.get(i + j);
                    if(nextItem.getType().equals(NewsItemTypeEnum.COVER.getType()) || nextItem.getType().equals(NewsItemTypeEnum.MERCHANDISE.getType())) {
                        ownPage = true;
                    }
                }
            } else if(i + 1 < items.size()) {
                NewsItem nextItem1 = items.get(i + 1);

                if(nextItem1.getType().equals(NewsItemTypeEnum.COVER.getType()) || nextItem1.getType().equals(NewsItemTypeEnum.MERCHANDISE.getType())) {
                    ownPage = true;
                }
            }

            // Image shape overrides every earlier choice, except where a page of its own is
            // needed. Narrower than 300 px, or wider than
            // height + 100, gives a half-page pair. Narrower than height + 100 gives a full page.
            // Exactly height + 100 keeps the earlier value. Example: 400x250 is 400 > 350, so a
            // pair. 400x350 is 400 < 450, so a full page.
            if(ownPage) {
                rowOption = 2;
            } else if(item.getImageWidth() < 300) {
                rowOption = 0;
            } else if(item.getImageWidth() > item.getImageHeight() + 100) {
                rowOption = 0;
            } else if(item.getImageWidth() < item.getImageHeight() + 100) {
                rowOption = 2;
            }

            // r is drawn in 0..99 for every item but only matters when rowOption is still 1. Below
            // 40 with a thumbnail gives a full page. Below 60 with at least three items left gives
            // a three-item page, and anything else a pair. An r below 40 on an item without a
            // thumbnail falls through to the three-item test.
            Random rand = new Random();
            int r = rand.nextInt(100);

            if (rowOption == 2) {
                item.setNumRowsInPage(4);
                page.add(item);
                i += 1;
            } else if(rowOption == 0) {
                if(i + 1 < items.size()) {
                    NewsItem nextItem1 = items.get(i + 1);
                    item.setNumRowsInPage(2);
                    nextItem1.setNumRowsInPage(2);
                    page.add(item);
                    page.add(nextItem1);
                    i += 2;
                } else {
                    item.setNumRowsInPage(4);
                    page.add(item);
                    i += 1;
                }
            } else if (r < 40 && item.getThumbnailUrl() != null) {
            /*
            * Full Width
            */
                item.setNumRowsInPage(4);
                page.add(item);
                i += 1;
            } else if(r < 60 && i + 2 < items.size()) {
            /*
            * Three Vertical Rows
            */
                for(int j = 0; j < 3; j++) {
                    // item is reassigned to each of the three items in turn while i advances, so
                    // the page takes items i, i+1 and i+2.
                    item = items.get(i);
                    // r below 50 gives rows 1, 1, 2 (two quarters over a half); 50 to 59 gives 2,
                    // 1, 1. Either way the three items fill 4 rows, e.g. r = 55 makes the first
                    // item a half.
                    if(r < 50) {
                        if(j == 2) {
                            item.setNumRowsInPage(2);
                        } else {
                            item.setNumRowsInPage(1);
                        }
                    } else {
                        if(j == 0) {
                            item.setNumRowsInPage(2);
                        } else {
                            item.setNumRowsInPage(1);
                        }
                    }

                    page.add(item);
                    i += 1;
                }
            } else {
            /*
            * Two Vertical Rows
            */
                if(i + 1 < items.size()) {
                    NewsItem nextItem1 = items.get(i + 1);
                    item.setNumRowsInPage(2);
                    nextItem1.setNumRowsInPage(2);
                    page.add(item);
                    page.add(nextItem1);
                    i += 2;
                } else {
                    item.setNumRowsInPage(4);
                    page.add(item);
                    i += 1;
                }
            }

            pages.add(page);
        }

        return pages;
    }

    /**
     * Puts adItem into page position as one half, beside that page's first item, and moves the
     * page's other items onto new pages right after it. Existing items are kept and only the
     * layout changes. Whether the ad sits on top or bottom is a 50/50 random pick. The items'
     * numRowsInPage values change in place, but adItem's own value is not touched. position must
     * be a valid index, since pages.get throws IndexOutOfBoundsException otherwise; the list
     * passed in is both changed and returned.
     */
    public List<ArrayList<NewsItem>> getHalfAdPage(List<ArrayList<NewsItem>> pages, NewsItem adItem, int position) {
        ArrayList<NewsItem> page = pages.get(position);
        Log.d(TAG, "get page position=" + position);
        ArrayList<NewsItem> halfPage = new ArrayList<>();
        // Four items: item 0 shares with the ad, item 1 gets a full page, and items 2 and 3 a
        // half-page pair, so the list grows by two pages.
        if(page.size() == 4) {
            NewsItem onItem = page.get(0);
            onItem.setNumRowsInPage(2);
            Random rand = new Random();
            if(rand.nextInt(100) < 50) {
                halfPage.add(adItem);
                halfPage.add(onItem);
                Log.d(TAG, "create top ad item");
            } else {
                halfPage.add(onItem);
                halfPage.add(adItem);
                Log.d(TAG, "create bottom ad item");
            }
            ArrayList<NewsItem> newPage1 = new ArrayList<>();
            onItem = page.get(1);
            onItem.setNumRowsInPage(4);
            newPage1.add(onItem);

            // The new pages are inserted before the original is replaced, so position + 1 and
            // position + 2 are counted with the original still in place. Example: position 5 puts
            // item 1 at 6, items 2 and 3 at 7, then index 5 becomes the ad page.
            pages.add(position + 1, newPage1);
            Log.d(TAG, "add full page item, position=" + String.valueOf(pages.size()-1));

            ArrayList<NewsItem> newPage2 = new ArrayList<>();
            onItem = page.get(2);
            onItem.setNumRowsInPage(2);
            newPage2.add(onItem);
            onItem = page.get(3);
            onItem.setNumRowsInPage(2);
            newPage2.add(onItem);

            pages.add(position + 2, newPage2);
            Log.d(TAG, "add half page item, position=" + String.valueOf(pages.size()-1));

            // Removing and re-adding at the same index replaces the original page with the half ad
            // page.
            pages.remove(position);
            pages.add(position, halfPage);
            Log.d(TAG, "add half Ad item, position=" + String.valueOf(position));

        } else if(page.size() == 2) {
            // Two items: item 0 shares with the ad and item 1 moves to a full page of its own,
            // growing the list by one page.
            NewsItem onItem = page.get(0);
            onItem.setNumRowsInPage(2);
            Random rand = new Random();
            if(rand.nextInt(100) < 50) {
                halfPage.add(adItem);
                halfPage.add(onItem);
                Log.d(TAG, "create top ad item");
            } else {
                halfPage.add(onItem);
                halfPage.add(adItem);
                Log.d(TAG, "create bottom ad item");
            }
            ArrayList<NewsItem> newPage1 = new ArrayList<>();
            onItem = page.get(1);
            onItem.setNumRowsInPage(4);
            newPage1.add(onItem);

            pages.add(position + 1, newPage1);
            Log.d(TAG, "add full page item, position=" + String.valueOf(pages.size()-1));

            pages.remove(position);
            pages.add(position, halfPage);
            Log.d(TAG, "add half Ad item, position=" + String.valueOf(position));

        } else if(page.get(0).getType().equals(NewsItemTypeEnum.COVER.getType())
                || page.get(0).getType().equals(NewsItemTypeEnum.WIDGET.getType())
                || page.get(0).getType().equals(NewsItemTypeEnum.AD.getType())
                || page.get(0).getType().equals(NewsItemTypeEnum.ACHIEVEMENT.getType())
                || page.get(0).getType().equals(NewsItemTypeEnum.MERCHANDISE.getType())) {
            // A page led by a cover, widget, ad, achievement or merchandise item, with a count
            // other than 2 or 4, is not split. The ad moves to the next page instead, repeating
            // until a splittable page is found. Running past the last page makes pages.get throw.
            this.getHalfAdPage(pages, adItem, position + 1);
        } else {

            // One or three items: item 0 shares with the ad. A single-item page keeps the page
            // count, and a three-item page adds one.
            NewsItem onItem = page.get(0);
            onItem.setNumRowsInPage(2);
            Random rand = new Random();
            if(rand.nextInt(100) < 50) {
                halfPage.add(adItem);
                halfPage.add(onItem);
                Log.d(TAG, "create top ad item");
            } else {
                halfPage.add(onItem);
                halfPage.add(adItem);
                Log.d(TAG, "create bottom ad item");
            }
            // the other two items of a three-item page share the next page as halves
            if(page.size() == 3) {
                ArrayList<NewsItem> newPage1 = new ArrayList<>();
                for(NewsItem rest : page.subList(1, 3)) {
                    rest.setNumRowsInPage(2);
                    newPage1.add(rest);
                }
                pages.add(position + 1, newPage1);
            }
            pages.remove(position);
            pages.add(position, halfPage);
            Log.d(TAG, "add half Ad item, position=" + String.valueOf(position));

        }

        return pages;
    }

    /**
     * Pages still to pass in the next batch before the next ad, carried between calls; -1 means
     * nothing is pending.
     */
    private int pagesBeforeNextAd = -1;
    /**
     * The same carry-over count for sponsored news.
     */
    private int pagesBeforeNextSponsoredNews = -1;
    /**
     * Content ids of sponsored news already placed, so the same story is not inserted twice until
     * resetDataControl.
     */
    private ArrayList<String> insertedExtraItems = new ArrayList<String>();
    public HashMap<Integer, NewsItem> pageOfExtraItems = new HashMap<Integer, NewsItem>();

    /**
     * Category of the first item of the batch that last reset the counters; a batch from another
     * category starts the spacing afresh.
     */
    private String currentSection = "";

    /**
     * Clears the carried spacing and the placed ids; SPONSOR_NEWS_GAP_SIZE and
     * firstSponsoredNewsAdded are left as they are.
     */
    public void resetDataControl() {
        currentSection = "";
        pagesBeforeNextAd = -1;
        pagesBeforeNextSponsoredNews = -1;
        insertedExtraItems.clear();
        pageOfExtraItems.clear();
    }

    /**
     * Converts each JSON object with NewsItem.fromExtraJSON and hands the list on. Any failure
     * while parsing drops the whole array: an empty list is returned and pagesOfItems stays
     * unchanged.
     */
    public List<NewsItem> insertExtraFeedsIntoPages(List<ArrayList<NewsItem>> pagesOfItems, JSONArray extraItemsJson) {
        List<NewsItem> extraItems = new ArrayList<NewsItem>();

        try {
            for (int k = 0; k < extraItemsJson.length(); k++) {

                JSONObject extraItemJson = extraItemsJson.getJSONObject(k);

                NewsItem item = NewsItem.fromExtraJSON(extraItemJson);
                extraItems.add(item);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return new ArrayList<NewsItem>();
        }

        // pagesOfItems is changed by the insertion; the returned flat list omits ad items.
        return insertExtrasIntoPages(pagesOfItems, extraItems);
    }

    /**
     * Splices sponsored news first and then ads into pagesOfItems, keeping the spacing across
     * batches through the carry-over fields. Returns the flattened pages, or an empty list when
     * pagesOfItems is null or empty.
     */
    public List<NewsItem> insertExtrasIntoPages(List<ArrayList<NewsItem>> pagesOfItems, List<NewsItem> extraItems) {
        // insert sponsored news and ads

        List<NewsItem> finalInsertedItems = new ArrayList<NewsItem>();

        if(pagesOfItems != null && pagesOfItems.size() >= 1) {
            // The first item of the first page decides the section, so that page must not be
            // empty.
            NewsItem checkSection = pagesOfItems.get(0).get(0);
            // A batch whose first item belongs to another category resets all spacing, unless that
            // item is a cover, which never triggers a reset.
            if(checkSection != null && !checkSection.getCategory().equals(currentSection) && !checkSection.getType().equals(NewsItemTypeEnum.COVER.getType())) {
                this.resetDataControl();
                currentSection = checkSection.getCategory();
                Log.d(TAG, "reset data control, current section=" + currentSection);
            }

            List<NewsItem> ads = new ArrayList<NewsItem>();
            List<NewsItem> sponsoredNews = new ArrayList<NewsItem>();

            // Extras with a null type or a type other than AD and NEWS are ignored; ads may
            // repeat, but NEWS already placed in earlier batches is skipped.
            for (NewsItem extraItem : extraItems) {
                if(extraItem.getType() != null) {
                    if(extraItem.getType().equals(NewsItemTypeEnum.AD.getType())) {
                        ads.add(extraItem);
                    } else if(extraItem.getType().equals(NewsItemTypeEnum.NEWS.getType())
                            && !insertedExtraItems.contains(extraItem.getContentId())) {
                        sponsoredNews.add(extraItem);
                    }
                }
            }

            if(sponsoredNews.size() > 0) {
                // A stored count n maps to page index n - 1 of this batch. Inside the batch and
                // before its last page, the count is used up and cleared. Past the last page, this
                // batch's size is subtracted so the next batch keeps counting down. Example:
                // stored 12 with 10 pages gives index 11, nothing is inserted and 2 is stored. An
                // index equal to the last page matches neither branch and keeps the stored count.
                int currentPage = pagesBeforeNextSponsoredNews - 1;

                if(currentPage >= 0 && currentPage < pagesOfItems.size() - 1) {
                    pagesBeforeNextSponsoredNews = -1;
                } else if(currentPage > pagesOfItems.size() - 1) {
                    pagesBeforeNextSponsoredNews -= pagesOfItems.size();
                }

                // With no carry-over (stored -1 gives -2) the first sponsored item goes at index
                // 2. When firstSponsoredNewsAdded is set, it goes one full gap in instead, at
                // SPONSOR_NEWS_GAP_SIZE - 1.
                if (currentPage < 0) {
                    if(firstSponsoredNewsAdded) {
                        currentPage = SPONSOR_NEWS_GAP_SIZE - 1;
                    } else {
                        currentPage = 2;
                    }
                }

                // pagesOfItems.size() is read again each step, so pages created by earlier
                // insertions count toward the bound, and the index steps by the current gap.
                // Example: a first insert at 2 widens the gap to 7, so the next try is at 9, then
                // 16. Once every sponsored item is placed, later steps insert nothing.
                for (; currentPage < pagesOfItems.size(); currentPage += SPONSOR_NEWS_GAP_SIZE) {
                    // Takes the first unplaced item in list order; its id is recorded right after
                    // insertion, so each step gets the next one.
                    NewsItem randomSponsoredNewsItem = pickNonRepeatingNewsItem(sponsoredNews);

                    if(randomSponsoredNewsItem != null) {
                        this.insertNewsItemIntoPages(pagesOfItems, randomSponsoredNewsItem, currentPage);
                        finalInsertedItems.add(randomSponsoredNewsItem);
                        insertedExtraItems.add(randomSponsoredNewsItem.getContentId());
                        Log.d("inserting sponsored", "inserted at:" + currentPage);

                        // Only the first sponsored insertion changes the gap, since afterwards it
                        // no longer equals 3.
                        if(SPONSOR_NEWS_GAP_SIZE==FIRST_SPONSOR_NEWS_GAP_SIZE) {
                            SPONSOR_NEWS_GAP_SIZE = RANDOM_FEED_GAP_SIZE + 2;
                        }
                    }
                }

                // After the loop currentPage is past the end, so currentPage - gap is the last
                // index tried. The pages after it number size - 1 minus that index, and the rest
                // of the gap is left for the next batch. Example: gap 7, 20 pages, last try at 16:
                // 3 pages follow, so 7 - 3 = 4 is stored and the next batch inserts at its index
                // 3.
                int pagesBeforeInsert = pagesOfItems.size() - 1 - (currentPage - SPONSOR_NEWS_GAP_SIZE);
                pagesBeforeInsert = SPONSOR_NEWS_GAP_SIZE - pagesBeforeInsert;

                // Nothing is stored when no item was placed in this call or the gap is already
                // used up.
                if(pagesBeforeInsert > 0 && finalInsertedItems.size() > 0) {
                    pagesBeforeNextSponsoredNews = pagesBeforeInsert;
                }

                Log.d("inserting ads", "pagesBeforeNextAd:" + pagesBeforeInsert + " inserted:" + finalInsertedItems.size() + " total:" + pagesOfItems.size());
            }

            if(ads.size() > 0) {
                int currentPage = pagesBeforeNextAd - 1;

                if(currentPage >= 0 && currentPage < pagesOfItems.size() - 1) {
                    pagesBeforeNextAd = -1;
                } else if(currentPage > pagesOfItems.size() - 1) {
                    pagesBeforeNextAd -= pagesOfItems.size();
                }


                // With no carry-over the first ad goes at index 9.
                if (currentPage < 0) {
                    currentPage = ADS_GAP_SIZE - 1;
                }

                // Every step places an ad; the random pick may reuse the same ad, and pages added
                // by earlier insertions count toward the bound.
                for (; currentPage < pagesOfItems.size(); currentPage += ADS_GAP_SIZE) {
                    NewsItem randomAdItem = pickRandomNewsItem(ads);
                    this.insertNewsItemIntoPages(pagesOfItems, randomAdItem, currentPage);
                    finalInsertedItems.add(randomAdItem);
                    Log.d("inserting ads", "inserted at:" + currentPage);
                }

                /**
                 * Determine how many pages you will miss to find empty advertisement page again.
                 */
                int pagesBeforeInsert = pagesOfItems.size() - 1 - (currentPage - ADS_GAP_SIZE);
                // Example: 25 pages with the last ad at index 19 leaves 5 pages after it, so 10 -
                // 5 = 5 is stored and the next batch's first ad goes at its index 4.
                pagesBeforeInsert = ADS_GAP_SIZE - pagesBeforeInsert;

                if(pagesBeforeInsert > 0 && finalInsertedItems.size() > 0) {
                    pagesBeforeNextAd = pagesBeforeInsert;
                }

                Log.d("inserting ads", "pagesBeforeNextAd:" + pagesBeforeInsert + " inserted:" + finalInsertedItems.size() + " total:" + pagesOfItems.size());
            }

            // preload images of the inserted items when enough memory is available
            long memory = Runtime.getRuntime().maxMemory();
            // The threshold is 128,000,000 bytes of maximum heap; below it, the inserted items'
            // images are not preloaded here.
            if(memory > 128 * 1000 * 1000) {
                FeedsCacheHelper.preloadImagesTask(finalInsertedItems);
            }

            // The caller's pages keep the ad items; only this returned list leaves them out.
            return this.flattenPages(pagesOfItems);
        }

        return new ArrayList<NewsItem>();
    }

    /**
     * A full-page item (4 rows) becomes a page of its own at the index, pushing later pages back.
     * Any other row count is merged into the existing page there by getHalfAdPage.
     */
    private void insertNewsItemIntoPages(List<ArrayList<NewsItem>> pagesOfItems, NewsItem newsItem, int indexToBeInserted) {
        ArrayList<NewsItem> page = new ArrayList<NewsItem>();
        if(newsItem.getNumRowsInPage()==4) {
            Log.d(TAG, "add pinned extra feed (full page), page no=" + indexToBeInserted + ", feed type=" + newsItem.getType());
            page.add(newsItem);
            pagesOfItems.add(indexToBeInserted, page);
        } else {
            Log.d(TAG, "add pinned extra feed (half page), page no=" + indexToBeInserted + ", feed type=" + newsItem.getType());
            this.getHalfAdPage(pagesOfItems, newsItem, indexToBeInserted);
        }
    }

    /**
     * Keeps page and item order and drops every item of type AD; an item with a null type would
     * throw here.
     */
    private List<NewsItem> flattenPages(List<ArrayList<NewsItem>> pages) {
        List<NewsItem> items = new ArrayList<NewsItem>();

        for(List<NewsItem> newsItemList : pages) {
            for(NewsItem newsItem : newsItemList) {
                // ad items are left out of the flattened list
                if(!newsItem.getType().equals(NewsItemTypeEnum.AD.getType())) {
                    items.add(newsItem);
                }
            }
        }

        return items;
    }

    /**
     * Returns the first item, in list order, whose content id is not in insertedExtraItems, or
     * null when all are used.
     */
    private NewsItem pickNonRepeatingNewsItem(List<NewsItem> newsItems) {
        for(NewsItem newsItem: newsItems) {
            if(!insertedExtraItems.contains(newsItem.getContentId())){
                return newsItem;
            }
        }

        return null;
    }

    /**
     * Picks an item uniformly at random and sets its thumbnail for the current screen orientation
     * via randomizeThumbnail; a one-item list takes that item directly with the same effect. An
     * empty list reaches nextInt(0), which throws IllegalArgumentException, so callers pass at
     * least one item. A null list gives null.
     */
    private NewsItem pickRandomNewsItem(List<NewsItem> newsItems) {
        NewsItem selectedNewsItem = null;
        if(newsItems!=null && newsItems.size()>=0) {
            if(newsItems.size() == 1) {
                selectedNewsItem = newsItems.get(0);

                int orientation = EumakhApplication.getContext().getResources().getConfiguration().orientation;
                selectedNewsItem.randomizeThumbnail(orientation);
            } else {
                Random random = new Random();
                int randomIndex = random.nextInt(newsItems.size());
                selectedNewsItem = newsItems.get(randomIndex);

                int orientation = EumakhApplication.getContext().getResources().getConfiguration().orientation;
                selectedNewsItem.randomizeThumbnail(orientation);
            }
        }

        return selectedNewsItem;
    }

    /**
     * Appends a page holding one full-page EMPTY item at the end of the list.
     */
    public void insertEmptyViewIntoPages(ArrayList<ArrayList<NewsItem>> pagesOfItems) {
        try {
            NewsItem item = new NewsItem();
            item.setNumRowsInPage(FeedsUtils.PAGE_NUM_OF_ROWS);
            item.setType(NewsItemTypeEnum.EMPTY.getType());
            ArrayList<NewsItem> listItem = new ArrayList<>();
            listItem.add(item);
            pagesOfItems.add(listItem);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the "feed" array and the optional "grouped" object. Before the first item of each new
     * section, a cover item is added when "grouped" has a matching "cover-" key. Each item is
     * relabelled POPULAR and saved. Example: sections A, A, B with only a cover for A gives cover
     * A, a1, a2, b1. Any exception ends parsing and returns the items gathered so far.
     */
    public ArrayList<NewsItem> retrieveFeedsFromData(JSONObject data){
        ArrayList<NewsItem> items = new ArrayList<>();
        try {

            JSONArray feeds = data.getJSONArray("feed");
            JSONObject covers = data.optJSONObject("grouped");
            NewsItem item;
            String lastItemSection = "";
            for(int i = 0; i < feeds.length(); i++) {
                item = new NewsItem(feeds.getJSONObject(i));
                if(item.getItemCategory() != null && !item.getItemCategory().equals(lastItemSection)) {
                    if(covers != null && covers.has("cover-" + item.getItemCategory())) {
                        items.add(getCoverItem(covers, item.getItemCategory()));
                        // lastItemSection only advances when a cover was added. A section without
                        // a cover is checked again on each of its items, and a section that
                        // returns after another one gets its cover again.
                        lastItemSection = item.getItemCategory();
                    }
                }
                item.setCategory(NewsItemCategoryEnum.POPULAR.getString());

                saveItemToDatabase(item);
                // Dropped when the database insert returned a non-positive id; if the insert
                // threw, the item's earlier id decides.
                if(item.getId() > 0)
                    items.add(item);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Builds a cover item for one section from the "grouped" object. It reads titles-<section> and
     * times-<section> as parallel arrays, one TopStoryItem per title. The date is the earliest
     * story time, with 0 meaning unset. The titles array must exist and the times array be at
     * least as long, or a NullPointerException or JSONException follows.
     */
    private NewsItem getCoverItem(JSONObject covers, String section) throws JSONException {
        ArrayList<TopStoryItem> storyItems = new ArrayList<>();
        long storyDatetime = 0;
        JSONArray arrTitles = covers.optJSONArray("titles-" + section);
        JSONArray arrTimes = covers.optJSONArray("times-" + section);
        for(int t = 0; t < arrTitles.length(); t++) {
            String title = arrTitles.get(t).toString();
            long time = TimeUtils.dateStringToMilliseconds(arrTimes.get(t).toString());

            TopStoryItem storyItem = new TopStoryItem(title);
            storyItems.add(storyItem);
            // Example: times of 300, 100 and 200 ms give a date of 100; a parsed time of 0 is
            // overwritten by the next one.
            if(storyDatetime == 0 || time < storyDatetime) storyDatetime = time;
        }
        NewsItem coverItem = new NewsItem();
        // The category holds the section key, while itemCategory holds the display name from
        // name-<section>.
        coverItem.setThumbnailUrl(covers.optString("cover-" + section));
        coverItem.setCategory(section);
        coverItem.setItemCategory(covers.optString("name-" + section));
        coverItem.setType(NewsItemTypeEnum.COVER.getType());
        coverItem.setDate(storyDatetime);
        coverItem.setTopStoryItems(storyItems);
        return coverItem;
    }

    /**
     * Stores the item and writes the returned row id back into it; on an exception the error is
     * printed and the id is left unchanged.
     */
    private void saveItemToDatabase(NewsItem item) {
        EumakhApplication application = EumakhApplication.getApplication(EumakhApplication.getContext());
        DatabaseHandler database = application.getDatabaseHandler();
        try {
            int id = database.insertItem(item);
            item.setId(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*                        */
	/* Feed View Construction */
    /*                        */
    public View setupGeneralFeedView(final Context context, final NewsItem item, boolean isMessagingDisplay) {
        // Builds one feed row at half the feeds page height, so two rows fill a page: a 1200 px
        // page gives 600 px rows. Twitter and Facebook items use the social layout. Every other
        // type uses the generic layout, and news, image group, video and recipe items add their
        // own content to it. Tapping the row opens ContentViewActivity with the item under
        // "EXTRA_SELECTED_ITEM".
        int totalHeight = SizeUtils.getFeedsPageHeight(context);
        int rowHeight = totalHeight / 2;

        LayoutInflater inflater = LayoutInflater.from(context);
        View rowView;

        if(item.getType().equals(NewsItemTypeEnum.TWITTER.getType()) || item.getType().equals(NewsItemTypeEnum.FACEBOOK.getType())) {
            rowView = inflater.inflate(R.layout.feed_item_social, null);
            setupTwitterView(context, rowView, item, isMessagingDisplay, rowHeight);
        } else {
            rowView = inflater.inflate(R.layout.feed_item_generic, null);
            setupCommonElements(context, rowView, item, rowHeight, isMessagingDisplay);
        }

        if(isMessagingDisplay) {
            rowView.setBackgroundResource(R.color.chat_detail_feed_item_bg);
        }

        if(item.getType().equals(NewsItemTypeEnum.NEWS.getType())) {
            setupNewsView(context, rowView, item, rowHeight, isMessagingDisplay);
        } else if(item.getType().equals(NewsItemTypeEnum.IMAGE_GROUP.getType())) {
            setupImageGroupView(context, rowView, item, rowHeight);
        } else if(item.getType().equals(NewsItemTypeEnum.VIDEO.getType())) {
            setupVideoFeedView(context, rowView, item, rowHeight);
        } else if(item.getType().equals(NewsItemTypeEnum.RECIPE.getType())) {
            setupRecipeFeedView(context, rowView, item, rowHeight);
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ContentViewActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtra("EXTRA_SELECTED_ITEM", item);
                // The Bundle is empty, so putExtras adds nothing beyond the item extra.
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        return rowView;
    }

    /**
     * Fills the title, the source and a "type | relative time" line, sizes the row to rowHeight
     * and hides the toggle and image sections. The title gets a quarter of the row minus the
     * vertical padding: a 600 px row with 20 px padding gives a 130 px title.
     */
    private void setupCommonElements(final Context context, View rowView, final NewsItem item, int rowHeight, boolean isMessagingDisplay) {
        Log.d(TAG, item.getTitle() + ", " + item.getThumbnailUrl());
        rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));

        final TextView title = (TextView)rowView.findViewById(R.id.feed_item_text_title);
        final TextView source = (TextView)rowView.findViewById(R.id.feed_item_text_source);
        final TextView type = (TextView)rowView.findViewById(R.id.feed_item_text_type);

        if(isMessagingDisplay) {
            title.setTextColor(context.getResources().getColor(R.color.chat_detail_feed_item_text));
            source.setTextColor(context.getResources().getColor(R.color.chat_detail_feed_item_text));
            type.setTextColor(context.getResources().getColor(R.color.chat_detail_feed_item_text));
        }

        title.setText(item.getTitle());

        title.setHeight(rowHeight / 4 - context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_vertical));
        source.setText(item.getSourceName());
        String udt = TimeUtils.getRelativeTimeFormat(item.getDateString(), context);
        type.setText(NewsItemTypeEnum.getDisplayText(context, item.getType()) + " | " + udt);

        rowView.findViewById(R.id.feed_item_toggle_layout).setVisibility(View.GONE);
        rowView.findViewById(R.id.feed_item_image_layout).setVisibility(View.GONE);

        // Truncation waits for the first layout because line counts are only known then. The
        // listener removes itself first, so the setText below does not run it again.
        ViewTreeObserver vto = title.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = title.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);

                if(title.getLineCount() > 2) {
                    // getLineEnd(1) is the end of the second line; three characters are cut to
                    // make room for "...", e.g. an end at 80 keeps 77 characters plus the dots.
                    int currentLineEndIndex = title.getLayout().getLineEnd(1);
                    String newText = title.getText().subSequence(0, currentLineEndIndex - 3) + "...";
                    title.setText(newText);
                }
            }
        });
    }

    private void setupNewsView(final Context context, View rowView, final NewsItem item, int rowHeight, boolean isMessagingDisplay) {

        // Side of the square thumbnail: half the row minus two paddings, e.g. a 600 px row and 20
        // px padding give 260 px.
        int width = rowHeight/2 - context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_vertical) * 2;

        //Setup left thumbnail
        if(item.getThumbnailUrl() != null && item.getThumbnailUrl().length() > 0) {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(width, width));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));

            RelativeLayout holder = (RelativeLayout)rowView.findViewById(R.id.feed_item_left_container);
            int padding = SizeUtils.convertDipToPixels(context, 10);
            holder.setPadding(0,0,padding,0);
            holder.addView(imageView);
            ImageUtils.getInstance().loadImage(context, imageView, item.getThumbnailUrl(), ImageUtils.IMAGE_SIZE_MID, ImageView.ScaleType.CENTER_CROP);
        }

        //Setup description
        SansSerifTextView contentText = new SansSerifTextView(context);
        // The description takes what the thumbnail and paddings leave: 600 - 260 - 40 = 300 px in
        // the same example.
        int textDescHeight = rowHeight - width - context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_vertical) * 2;
        contentText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,textDescHeight));
        contentText.setPadding(0, 10, 0, 0);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.feed_item_desc_text_size));
        contentText.setTextColor(context.getResources().getColor(R.color.feed_text_content));
        contentText.setText(item.getDescription());
        if(isMessagingDisplay) {
            contentText.setTextColor(context.getResources().getColor(R.color.chat_detail_feed_item_text));
        }

        // This padding replaces the 10 px top padding set above.
        contentText.setPadding(0, context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_vertical), 0, 0);

        LinearLayout holder2 = (LinearLayout)rowView.findViewById(R.id.feed_item_bottom_container);
        holder2.addView(contentText);
    }

    /**
     * Adds a full-width image half a row tall to the middle container, loaded at the size
     * breakItemsIntoPages chose.
     */
    private void setupRecipeFeedView(final Context context, View rowView, final NewsItem item, int rowHeight) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight/2));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));

        RelativeLayout holder = (RelativeLayout)rowView.findViewById(R.id.feed_item_middle_container);
        holder.addView(imageView);
        ImageUtils.getInstance().loadImage(context, imageView, item.getThumbnailUrl(), item.getImageLoadingSizeType(), ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Same image as a recipe, plus a 100x100 px play overlay centred on it; the overlay is added
     * second so it is drawn over the image.
     */
    private void setupVideoFeedView(final Context context, View rowView, final NewsItem item, int rowHeight) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight/2));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));

        ImageView playView = new ImageView(context);
        playView.setImageResource(R.drawable.overlay__play);
        RelativeLayout.LayoutParams playViewParam = new RelativeLayout.LayoutParams(100, 100);
        playViewParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        playView.setLayoutParams(playViewParam);

        RelativeLayout holder = (RelativeLayout)rowView.findViewById(R.id.feed_item_middle_container);
        holder.addView(imageView);
        holder.addView(playView);

        ImageUtils.getInstance().loadImage(context, imageView, item.getThumbnailUrl(),
                item.getImageLoadingSizeType(), ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Here thumbnailUrl holds a JSON array of objects with a "url" field. Slots are counted as if
     * each image were square at half a row. With 1000 px usable width, 300 px height and 10 px
     * gaps, ceil(1000 / 310) = 4 slots of (1000 - 40) / 4 = 240 px. At most that many images are
     * shown. A JSON error stops adding images, and those already added stay.
     */
    private void setupImageGroupView(final Context context, View rowView, final NewsItem item, int rowHeight) {
        int height = rowHeight / 2;
        int width = SizeUtils.getScreenSize(context)[0] - context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_horizontal) * 2;
        int separatorWidth = context.getResources().getDimensionPixelOffset(R.dimen.feed_item_image_group_margin_between_images);
        RelativeLayout holder = (RelativeLayout)rowView.findViewById(R.id.feed_item_middle_container);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        holder.addView(linearLayout);

        int testNumViews = (int)Math.ceil((double)width / (height + separatorWidth));
        int realWidth = (width - separatorWidth * testNumViews) / testNumViews;
        try {
            JSONArray imgJson = new JSONArray(item.getThumbnailUrl());
            int numViews = Math.min(testNumViews, imgJson.length());

            for(int i = 0; i < numViews; i++) {
                JSONObject thumbJson = imgJson.getJSONObject(i);
                ImageView imageView = new ImageView(context);
                LinearLayout.LayoutParams lpImageView = new LinearLayout.LayoutParams(realWidth, height);
                lpImageView.setMargins(0, 0, separatorWidth, 0);
                imageView.setLayoutParams(lpImageView);

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setBackgroundColor(context.getResources().getColor(R.color.feed_image_view_bg));

                ImageUtils.getInstance().loadImage(context, imageView, thumbJson.getString("url"),
                        ImageUtils.IMAGE_SIZE_MID, ImageView.ScaleType.CENTER_CROP);
                linearLayout.addView(imageView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the social row: avatar, name, "@" id, the title as the post text, relative time, and
     * an attached image at full row height when a thumbnail exists.
     */
    private void setupTwitterView(final Context context, View rowView, final NewsItem item, boolean isMessagingDisplay, int rowHeight) {
        //Setup social binding
        rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        ImageView avatar = (ImageView)rowView.findViewById(R.id.twitter_avatar_image);
        ImageUtils.getInstance().loadCircleImage(context, avatar, item.getSourceImage(), ImageUtils.IMAGE_SIZE_MID);

        TextView username = (TextView)rowView.findViewById(R.id.twitter_username_text);
        final TextView userid = (TextView)rowView.findViewById(R.id.twitter_userid_text);
        TextView content = (TextView)rowView.findViewById(R.id.twitter_content_text);
        TextView datetime = (TextView)rowView.findViewById(R.id.twitter_datetime_text);
        ImageView logo = (ImageView)rowView.findViewById(R.id.twitter_logo);

        if(isMessagingDisplay) {
            username.setTextColor(context.getResources().getColor(R.color.chat_detail_feed_item_text));
            userid.setTextColor(context.getResources().getColor(R.color.chat_detail_feed_item_text));
            content.setTextColor(context.getResources().getColor(R.color.chat_detail_feed_item_text));
            datetime.setTextColor(context.getResources().getColor(R.color.chat_detail_feed_item_text));
        }

        username.setText(item.getSourceName());
        userid.setText("@" + item.getSourceId());
        content.setText(item.getTitle());

        // After the first layout the @id is hidden when its first line is ellipsized and shown
        // otherwise; nothing happens if the text has no layout yet.
        ViewTreeObserver vto = userid.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = userid.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
                if(userid.getLayout()!=null) {
                    int ellipsisCount = userid.getLayout().getEllipsisCount(0);

                    if (ellipsisCount>0) {
                        userid.setVisibility(View.GONE);
                    } else {
                        userid.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Set right away by type: Twitter shows the id and the Twitter logo, Facebook hides the id
        // and shows its logo. The layout listener above may still change the id's visibility
        // later.
        if(item.getType() != null && item.getType().equals(NewsItemTypeEnum.TWITTER.getType())) {
            userid.setVisibility(View.VISIBLE);
            logo.setImageDrawable(context.getResources().getDrawable(R.drawable.placeholder_feed_twitter_icon));
        } else if(item.getType() != null && item.getType().equals(NewsItemTypeEnum.FACEBOOK.getType())) {
            userid.setVisibility(View.GONE);
            logo.setImageDrawable(context.getResources().getDrawable(R.drawable.placeholder_feed_facebook_icon));
        }

        String formatTime = TimeUtils.getRelativeTimeFormat(item.getDateString(), context);
        datetime.setText(formatTime);

        LinearLayout background = (LinearLayout)rowView.findViewById(R.id.twitter_background);
        if(item.getThumbnailUrl() != null && item.getThumbnailUrl().length() > 0) {
            background.setVisibility(View.VISIBLE);
            ImageView image = (ImageView)rowView.findViewById(R.id.twitter_attached_image);
            image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight));

            image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            ImageUtils.getInstance().loadImage(context, image, item.getThumbnailUrl(), item.getImageLoadingSizeType(), ImageView.ScaleType.CENTER_CROP);
        } else {
            background.setVisibility(View.GONE);
        }

        // The post text is capped at four lines, ending in an ellipsis.
        content.setEllipsize(TextUtils.TruncateAt.END);
        content.setMaxLines(4);

        rowView.findViewById(R.id.feed_item_toggle_layout).setVisibility(View.GONE);
        rowView.findViewById(R.id.feed_item_image_layout).setVisibility(View.GONE);
    }
}
