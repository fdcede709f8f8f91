/*
 * Keeps a disk cache of news feed items and their page layout, stored as one JSON file per feed
 * type in a directory named for the current content language, and refreshes it from the network.
 * Refreshes start in updateFeedsIntoCache or preloadFeedsIntoCache and go through getUpdateFeeds,
 * which fetches items newer than a date, drops those already cached, prepends the rest, rebuilds
 * the pages, then hands off to cacheFeedsTask to write the file and cacheHtmlTask to store article
 * HTML. getFeeds, getPages and checkFeedCache read back the same file. Every method works out the
 * directory from the language at call time, so a language change points all of them at a different
 * set of files. Writes and downloads run as ThreadPoolManager tasks, so a read made right after a
 * refresh may still see the older file.
 */
package com.melmevel.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.api.EumakhHttp;
import com.melmevel.api.FeedProvider;
import com.melmevel.model.FeedCache;
import com.melmevel.model.NewsSection;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.FeedsUtils;
import com.melmevel.utils.ImageUtils;
import com.melmevel.utils.NewsItemCategoryEnum;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.TimeUtils;
import com.melmevel.utils.UserAccount;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedsCacheHelper {

    /**
     * Each cache file is named type plus this suffix, and every lookup below matches that full
     * name exactly.
     */
    private final static String CACHE_FILE_EXTENSION = ".json";
    /**
     * The directory name is this prefix, an underscore and the current content language, for
     * example "feed_en" when the language is "en".
     */
    private static final String CACHE_DIR = "feed";
    private static final String TAG = "FeedsCacheHelper";

    /**
     * Saves items and pages together as one FeedCache JSON on a low-priority background task and
     * returns before anything is written. Any failure is only printed. Because the old file is
     * deleted before the write, a failed write leaves no cache for that type, and checkFeedCache
     * then reports false.
     */
    public static void cacheFeedsTask(final String type, final ArrayList<NewsItem> feeds, final List<ArrayList<NewsItem>> pages) {
        ThreadPoolManager.startTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null list throws here, and the outer catch swallows it, so nothing is
                    // deleted or written.
                    Log.d(TAG,"Add feeds Into cache: type=" + type + ", items=" + feeds.size() + ", pages=" + pages.size());
                    FeedCache feedCache = new FeedCache();
                    feedCache.setName(type);
                    feedCache.setFeedItems(feeds);
                    feedCache.setFeedPages(pages);

                    // Creates the cache directory:
                    File cachedir = new File(EumakhApplication.getContext().getCacheDir(), CACHE_DIR+ "_" + SettingsUtils.getInstance().getCurrentContentLanguage());
                    // The language subdirectory is created on the first write for that language.
                    if (!cachedir.exists()) {
                        cachedir.mkdirs();
                    }

                    // Clear old json and add new json
                    clearFeedCacheByType(type);

                    FileWriter writer = null;
                    try {
                        File feedCachePath = new File(cachedir, type + CACHE_FILE_EXTENSION);
                        Log.d(TAG, "Get feed cache path:"+feedCachePath);

                        Gson gson = new Gson();
                        String json = gson.toJson(feedCache);
                        // The whole JSON string is built in memory and written in a single call.
                        writer = new FileWriter(feedCachePath);
                        writer.write(json);
                        Log.d(TAG,"Save feed cache JSON");
                    } catch (Exception e){
                        e.printStackTrace();
                    } finally {
                        // Flush and close happen in finally; an IOException from close is caught
                        // by the outer catch.
                        if(writer!=null){
                            writer.flush();
                            writer.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, ThreadPoolManager.PRIORITY_LOW);
    }

    /**
     * Scans the current language directory for this type's file. A missing directory or any
     * exception gives false. Only the name is checked, not whether the file parses.
     */
    public static boolean checkFeedCache(String type) {
        boolean feedCacheExists = false;
        try {
            File cachedir = new File(EumakhApplication.getContext().getCacheDir(), CACHE_DIR+ "_" + SettingsUtils.getInstance().getCurrentContentLanguage());
            if (cachedir.exists()) {
                // listFiles returns null when the path cannot be listed; the exception that
                // follows is caught, and the result stays false.
                for (File file: cachedir.listFiles()) {
                    if(file.getName().equals(type + CACHE_FILE_EXTENSION)) {
                        feedCacheExists = true;
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        Log.d(TAG,"Check feed cache exists:" + feedCacheExists);
        return feedCacheExists;
    }

    /**
     * Deletes only this type's file in the current language directory and leaves other types and
     * languages alone. The result of delete is only logged.
     */
    public static void clearFeedCacheByType(String type){
        try{
            File cachedir = new File(EumakhApplication.getContext().getCacheDir(), CACHE_DIR+ "_" + SettingsUtils.getInstance().getCurrentContentLanguage());
            if (cachedir.exists()) {
                String[] children = cachedir.list();
                for (int i = 0; i < children.length; i++) {
                    File file = new File(cachedir, children[i]);
                    if(file.getName().equals(type + CACHE_FILE_EXTENSION)) {
                        boolean clear = file.delete();
                        Log.d(TAG,"Delete this cache JSON: file name="+file.getName()+", clear="+ clear);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Parses this type's FeedCache and returns its item list. It returns null when the directory
     * or file is missing, when the file is empty (Gson returns null at end of input), or when
     * anything throws.
     */
    public static ArrayList<NewsItem> getFeeds(String type) {
        try {
            File cachedir = new File(EumakhApplication.getContext().getCacheDir(), CACHE_DIR + "_" + SettingsUtils.getInstance().getCurrentContentLanguage());
            if (cachedir.exists()) {
                for (File file : cachedir.listFiles()) {
                    if (file.getName().equals(type + CACHE_FILE_EXTENSION)) {
                        FileReader fileReader = null;
                        BufferedReader br = null;
                        try {
                            Gson gson = new Gson();
                            fileReader = new FileReader(file.getAbsolutePath());
                            br = new BufferedReader(fileReader);
                            FeedCache feedCache = gson.fromJson(br, FeedCache.class);

                            if (feedCache != null) {
                                // A cache without an item list throws here, and the outer catch
                                // turns that into a null result.
                                Log.d(TAG,"Get cache feeds JSON: type="+type+", items="+feedCache.getFeedItems().size());
                                return feedCache.getFeedItems();
                            }
                        } catch (IOException e){
                            e.printStackTrace();
                        } finally {
                            if(fileReader!=null){
                                fileReader.close();
                            }
                            if(br!=null){
                                br.close();
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Does the same lookup and parse as getFeeds but returns the page list. Each call reads and
     * parses the whole file, so fetching both items and pages parses it twice.
     */
    public static List<ArrayList<NewsItem>> getPages(String type) {
        try {
        File cachedir = new File(EumakhApplication.getContext().getCacheDir(), CACHE_DIR + "_" + SettingsUtils.getInstance().getCurrentContentLanguage());
        if (cachedir.exists()) {
            for (File file : cachedir.listFiles()) {
                if (file.getName().equals(type + CACHE_FILE_EXTENSION)) {
                    FileReader fileReader = null;
                    BufferedReader br = null;
                    try {
                        Gson gson = new Gson();
                        fileReader = new FileReader(file.getAbsolutePath());
                        br = new BufferedReader(fileReader);
                        FeedCache feedCache = gson.fromJson(br, FeedCache.class);

                        if (feedCache != null) {
                            // The count logged as "items" is the number of pages.
                            Log.d(TAG, "Get cache feeds JSON: type=" + type + ", items=" + feedCache.getFeedPages().size());
                            return feedCache.getFeedPages();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fileReader != null) {
                            fileReader.close();
                        }
                        if (br != null) {
                            br.close();
                        }
                    }
                }
            }
        }
        } catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * On a normal-priority task, refreshes every selected section in turn, with no cached list and
     * no date, so each one's fetched items become its new cache. A failure in one section is
     * printed, and the loop moves on to the next.
     */
    public static void preloadFeedsIntoCache(final Context context){
        ThreadPoolManager.startTask(new Runnable() {
            @Override
            public void run() {
                List<NewsSection> sections = SectionDataHelper.getInstance().getSelectedSections();
                for (int i = 0; i < sections.size(); i++) {
                    String key = sections.get(i).getId();

                    String groupBy = null;
                    String selectedChannelIds = null;
                    String suggestChannelIds = null;
                    // Only the section whose id equals the first entry of custom_filter_list_id_en
                    // sends a grouping and channel lists; every other section sends nulls.
                    if (key.equals(context.getResources().getStringArray(R.array.custom_filter_list_id_en)[0])){ // custom section preloading
                        groupBy = "grouped_pop";
                        List<NewsSection> newsSections = SectionDataHelper.getInstance().getSelectedSections();
                        ArrayList<String> list = new ArrayList<String>();
                        for (NewsSection section : newsSections) {
                            // "top-stories" is never included among the selected channel ids.
                            if(!"top-stories".equals(section.getId())){
                                list.add(section.getId());
                            }
                        }
                        selectedChannelIds = TextUtils.join(",", list);
                        suggestChannelIds = UserAccount.getInstance().getUserSuggestSubscribes();
                        if(suggestChannelIds != null){
                            // Suggested channels that are already selected are removed. For
                            // example, selected "a,b" with suggestions "b,c" leaves "c". A HashSet
                            // also collapses duplicates, and it gives no fixed order, unlike the
                            // TreeSet in updateFeedsIntoCache.
                            Set<String> mySet = new HashSet<String>(Arrays.asList(suggestChannelIds.split(",")));
                            mySet.removeAll(list);
                            suggestChannelIds = TextUtils.join(",", mySet);
                        }
                    }

                    try {
                        // The empty date and null cache send getUpdateFeeds into its else branch,
                        // so every fetched item is cached.
                        getUpdateFeeds(context, null, key, "", groupBy, selectedChannelIds, suggestChannelIds);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }, ThreadPoolManager.PRIORITY_NORMAL);
    }

    /**
     * Asks for items newer than the first cached item and merges them into cacheFeeds, which is
     * changed in place. cacheFeeds must be non-empty because get(0) is read directly;
     * getUpdateFeedsIntoCache checks this first. It returns only the newly added items, or null on
     * failure.
     */
    public static ArrayList<NewsItem> updateFeedsIntoCache(final Context context, final String type, final ArrayList<NewsItem> cacheFeeds) {
        ArrayList<NewsItem> feeds = null;

        long updateTS = 0;
        NewsItem firstCacheFeedItem = cacheFeeds.get(0);
        // Because updateTS starts at 0, getNewestTimestamp returns the first item's date
        // unchanged. Only the first item is read; getUpdateFeeds prepends new items at index 0, so
        // this is the first item of the latest merged batch.
        updateTS = getNewestTimestamp(updateTS, firstCacheFeedItem.getDate());
        String cacheDate = TimeUtils.getDateCurrentTimeZone(updateTS);

        Log.d(TAG,"get new feeds, timestamp="+updateTS+", UTC= "+cacheDate);

        String groupBy = null;
        String selectedChannelIds = null;
        String suggestChannels = null;
        if (type.equals(context.getResources().getStringArray(R.array.custom_filter_list_id_en)[0])) { // custom section
            groupBy = "grouped_pop";
            List<NewsSection> newsSections = SectionDataHelper.getInstance().getSelectedSections();
            ArrayList<String> list = new ArrayList<String>();
            for (NewsSection section : newsSections) {
                if (!"top-stories".equals(section.getId())) {
                    list.add(section.getId());
                }
            }
            selectedChannelIds = TextUtils.join(",", list);
            suggestChannels = UserAccount.getInstance().getUserSuggestSubscribes();
            if (suggestChannels != null) {
                // A TreeSet sorts the remaining ids, so suggestions "z,a" with neither selected
                // become "a,z".
                SortedSet<String> mySet = new TreeSet<String>(Arrays.asList(suggestChannels.split(",")));
                mySet.removeAll(list);
                suggestChannels = TextUtils.join(",", mySet);
            }
        }

        try {
            feeds = getUpdateFeeds(context, cacheFeeds, type, cacheDate, groupBy, selectedChannelIds, suggestChannels);
        } catch (Exception e){
            e.printStackTrace();
        }

        return feeds;
    }


    // Fetches feeds newer than the given date, merges them into the cache and returns the new ones
    private static ArrayList<NewsItem> getUpdateFeeds(final Context context, ArrayList<NewsItem> cacheFeeds, String type, String cacheDate, String groupBy, final String selectedChannelIds, final String suggestChannelIds){

        // Returns null if the provider gives no response or anything throws. It returns an empty
        // list when the response has no items or all are duplicates. With no cached list, the
        // fetched items are cached, but the returned list stays empty.
        ArrayList<NewsItem> feeds = null;
        try {
            // Requests the POPULAR category from position 0, newer than cacheDate, with the
            // optional grouping and channel filters.
            JSONObject feedsJson = new FeedProvider().getFeeds(type, NewsItemCategoryEnum.POPULAR.getString(),
                    0, cacheDate, "", "", groupBy, selectedChannelIds, suggestChannelIds);

            if (feedsJson != null) {
                feeds = new ArrayList<>();
                List<NewsItem> dataNewFeeds = FeedsUtils.getInstance().retrieveFeedsFromData(feedsJson);
                // The optional "extra" array; optJSONArray returns null when the key is absent.
                JSONArray extra = feedsJson.optJSONArray("extra");

                if (dataNewFeeds.size() > 0) { // have update feeds

                    if (cacheFeeds != null && cacheFeeds.size() > 0) {
                        // check duplicate item

                        for (NewsItem item: dataNewFeeds){
                            boolean isDuplicate = false;
                            for (NewsItem itemCheck: cacheFeeds){
                                // Duplicates are found by content id. For example, cached ids
                                // [A,B] and fetched [C,A] give feeds [C], and the cache becomes
                                // [C,A,B].
                                if(itemCheck.getContentId().equals(item.getContentId())){
                                    isDuplicate = true;
                                    break;
                                }
                            }

                            if(!isDuplicate){
                                feeds.add(item);
                            }
                        }
                        // Inserting at index 0 puts the new items ahead of the cached ones.
                        cacheFeeds.addAll(0,feeds);
                    } else {
                        cacheFeeds = new ArrayList<>();
                        cacheFeeds.addAll(dataNewFeeds);
                    }

                    // Layout index and key are cleared on every item, old and new, so no item
                    // carries a layout from an earlier paging into the new one.
                    for (NewsItem i : cacheFeeds) { // reset layout
                        i.setLayoutIdx(-1);
                        i.setLayoutKey("");
                    }
                    List<ArrayList<NewsItem>> pages = FeedsUtils.getInstance().breakItemsIntoPages(cacheFeeds);

                    // Extra entries go into the pages only; the item list saved alongside them
                    // does not contain them.
                    if (extra != null && extra.length() > 0) {
                        FeedsUtils.getInstance().insertExtraFeedsIntoPages(pages, extra);
                    }
                    // Both tasks run in the background, so this method returns before the file is
                    // written or any HTML is fetched. cacheHtmlTask gets the whole merged list.
                    cacheFeedsTask(type, cacheFeeds, pages);

                    cacheHtmlTask(cacheFeeds);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure discards a partly built result and returns null.
            feeds = null;
        }

        return feeds;
    }

    // Returns the number of new feeds added to the cache
    public static int getUpdateFeedsIntoCache(Context context, String type, ArrayList<NewsItem> cacheFeeds){

        if(cacheFeeds != null && cacheFeeds.size()> 0){
            ArrayList<NewsItem> feeds = updateFeedsIntoCache(context, type, cacheFeeds);

            if(feeds!=null && feeds.size() > 0){
                return feeds.size();
            }
        }

        return 0;
    }

    /**
     * A current value of 0 means unset. For example, (0, 500) gives 500, (300, 500) gives 500 and
     * (700, 500) gives 700.
     */
    public static long getNewestTimestamp(long currentTS, long compareTS){
        long newest = currentTS;

        if(newest==0){
            newest = compareTS;
        } else {
            if(newest <= compareTS){
                newest = compareTS;
            }
        }

        return newest;
    }

    /**
     * A current value of 0 means unset. For example, (0, 500) gives 500, (300, 500) gives 300 and
     * (700, 500) gives 500, but (300, 0) gives 0.
     */
    public static long getOldestTimestamp(long currentTS, long compareTS){
        long oldest = currentTS;

        if(oldest==0){
            oldest = compareTS;
        } else {
            if(oldest > compareTS){
                oldest = compareTS;
            }
        }

        return oldest;
    }

    /**
     * Fetches rendered article HTML for items not yet in the database. An item with a null id or
     * an id whose length is not 24 is skipped; the loop breaks at HTML already stored, so every
     * later item is skipped in that run.
     */
    public static void cacheHtmlTask(final List<NewsItem> feeds) {
        // The fetching loop runs on a low-priority task, so callers never wait on network or
        // database.
        ThreadPoolManager.startTask(new Runnable() {
            @Override
            public void run() {
                if(feeds!=null && feeds.size() > 0) {
                    DatabaseHandler db = EumakhApplication.getApplication(EumakhApplication.getContext()).getDatabaseHandler();
                    String apiEndPoint = EumakhApplication.getContext().getString(R.string.api_endpoint);

                    for (NewsItem n : feeds){
                        String contentId = n.getContentId();
                        String title = n.getTitle();

                        if (contentId == null) {
                            continue;
                        }

                        try {
                            if (contentId.length() != 24) {
                                continue;
                            }


                            // Load news details from the internet and add them to the DB.
                            if (db.getHtml(contentId, n.getItemCategory()) == null) {
                                // The request URL is the configured endpoint followed by "news/",
                                // the content id and "?render=true".
                                URL uri = new URL(apiEndPoint + "news" + "/" + contentId +"?render=true");
                                String html = EumakhHttp.getString(uri);
                                if (html != null) {
                                    // The lookup above passes the item category, but the store
                                    // uses only the id and the HTML bytes in the platform default
                                    // charset.
                                    db.addHtml(contentId, html.getBytes());
                                }
                                // This is logged even when html is null; in that case nothing is
                                // stored, so the item is fetched again on a later run.
                                Log.d(TAG,"Cached html, title="+title);
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

    			}
            }
        }, ThreadPoolManager.PRIORITY_LOW);
    }

    /**
     * On a high-priority task, works out a resized URL for each item's thumbnail and queues a
     * Glide preload for it. Image-group items also preload up to three images at mid size. A null
     * list throws inside the task.
     */
    public static void preloadImagesTask(final List<NewsItem> feeds) {
        ThreadPoolManager.startTask(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < feeds.size(); i++) {
                    NewsItem it = feeds.get(i);
                    final String url = it.getThumbnailUrl();
                    final String resizeUrl = ImageUtils.getResizeUrl(EumakhApplication.getContext(), url, it.getImageLoadingSizeType());

                    // Only URL building happens in the loop; each Glide preload is posted to the
                    // main looper to run there.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(EumakhApplication.getContext())
                                    .load(resizeUrl)
                                    .preload();
                        }
                    });

                    // For image-group items the thumbnail field holds a JSON array of image
                    // objects. The plain preload above was also queued with that same string.
                    if(it.getType()!=null && it.getType().equals(NewsItemTypeEnum.IMAGE_GROUP.getType())){
                        try {
                            JSONArray imageArray = new JSONArray(it.getThumbnailUrl());

                            // At most three images are preloaded. For example, an array of five
                            // gives indexes 0, 1 and 2.
                            for (int j = 0; j < Math.min(imageArray.length(), 3); j++){
                                String imgUrl = imageArray.getJSONObject(j).getString("url");
                                final String groupResizeUrl = ImageUtils.getResizeUrl(EumakhApplication.getContext(), imgUrl, ImageUtils.IMAGE_SIZE_MID);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Glide.with(EumakhApplication.getContext())
                                                .load(groupResizeUrl)
                                                .preload();
                                    }
                                });
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, ThreadPoolManager.PRIORITY_HIGH);

    }

    /**
     * Removes widget, ad, achievement and cover items from the given list in place and returns the
     * same list.
     */
    public static ArrayList<NewsItem> trimItemsList(ArrayList<NewsItem> newsItems){

        for(int i=0;i< newsItems.size(); i++){
            NewsItem item = newsItems.get(i);

            if(item.getType().equals(NewsItemTypeEnum.WIDGET.getType()) || item.getType().equals(NewsItemTypeEnum.AD.getType()) || item.getType().equals(NewsItemTypeEnum.ACHIEVEMENT.getType()) || item.getType().equals(NewsItemTypeEnum.COVER.getType())){
                // Stepping i back re-checks the element that shifted into this slot, so [AD, AD,
                // news] loses both ads.
                newsItems.remove(i); i--;
            }

        }

        return newsItems;
    }
}
