/*
 * Shows one news section as flippable pages and keeps them filled from the server and a local
 * cache. A load starts in loadFeedsFromServer, which sets isLoading, runs the API call on a pool
 * thread and posts the JSON to mHandler. handleFeedsFromServer then turns each entry into a
 * NewsItem on another pool thread, drops content ids already shown, adds cover pages for grouped
 * categories and posts the list back. addItemsToPages splits that list into pages, merges them
 * into feedsItems and pagesOfItems according to the load type, notifies the adapter, writes the
 * cache and clears isLoading. The flip listeners ask for more pages near the end, refresh on an
 * over-flip before the first page and report how long ads were in view; when there is no network,
 * or merging fails, the cached feed or an empty page is shown.
 */
package com.melmevel.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.adapters.CategoryFlipViewAdapter;
import com.melmevel.api.FeedProvider;
import com.melmevel.api.PopularityProvider;
import com.melmevel.api.TrackingProvider;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.data.FeedsCacheHelper;
import com.melmevel.data.SectionDataHelper;
import com.melmevel.model.NewsSection;
import com.melmevel.model.TopStoryItem;
import com.melmevel.services.FeedService;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.ABTestUtils;
import com.melmevel.utils.FeedsUtils;
import com.melmevel.utils.NewsItemCategoryEnum;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.TimeUtils;
import com.melmevel.utils.TooltipUtils;
import com.melmevel.utils.TutorialUtils;
import com.melmevel.utils.UsageStatsUtils;
import com.melmevel.utils.UserAccount;
import com.melmevel.widget.ToastBox;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.flipview.FlipView;
import se.emilsjolander.flipview.OverFlipMode;

public class CategoryFlipFragment extends Fragment{
     private static final String TAG = "CategoryFlipFragment";

     /**
      * Codes handled by mHandler: 10 carries the raw server JSON, 11 the parsed items map, 15
      * starts a full refresh, and 16 and 17 drive the activity's determinate progress bar with an
      * entry count and an entry index.
      */
     private  static final int MESSAGE_HANDLE_FEEDS_COMPLETE        = 11;

     private  static final int MESSAGE_LOAD_FEEDS_COMPLETE          = 10;

     private static final int MESSAGE_NO_CACHED_ITEMS_FOUND         = 15;

     private static final int MESSAGE_FEEDS_START_PROCESSING        = 16;

     private static final int MESSAGE_FEEDS_PROCESS_PROGRESS        = 17;

     /**
      * Holds the last fragment that ran onCreate, so getInstance returns that fragment, or null
      * before any has been created.
      */
     private static CategoryFlipFragment instance;

      private static final String ARGS_GROUP_TYPE     = "feed_group_type";

     /**
      * Threshold for setupFeedNotification: the update service starts once the flip counter has
      * gone past this value.
      */
     private static final int CHECK_UPDATE_FEED_FLIPS     = 5;

    /**
     * Load types, carried in the result JSON under "loadType": REFRESH replaces the feed, NEW puts
     * newer items in front and MORE appends older ones.
     */
    public static final int FEED_LOAD_TYPE_REFRESH       = 0;

    public static final int FEED_LOAD_TYPE_NEW           = 1;

    public static final int FEED_LOAD_TYPE_MORE          = 2;

    /**
     * Used in two ways: as the item limit set on FeedProvider before each request, and as the
     * number of remaining pages below which a flip asks for more.
     */
    private static final int MOBILE_LOAD_LIMIT           = 10;

    /**
     * True until the first server load, which asks the provider to clear its cache once and then
     * sets this to false.
     */
    private boolean newInstance = true;

    /**
     * Set by startLoadNewFeeds and cleared in this class only by completeLoadNewFeeds. While it is
     * true, the flip listener, loadFeedsFromServer and the empty-cache paths start no further
     * load.
     */
    public boolean isLoading = false;

    private DatabaseHandler database;

    private FlipView mFlipView;

    /**
     * Section id this fragment shows, read from the ARGS_GROUP_TYPE argument. The value
     * "top-stories" turns on provider page indexing and, with the POPULAR filter, grouped
     * requests.
     */
    public  String itemTypeFilter;

    private CategoryFlipViewAdapter mFlipAdapter;

    private ToastBox loadingBox;

    /**
     * Content ids already placed on pages; server items carrying one of these ids are left out.
     * The list is cleared only when a parsed REFRESH begins.
     */
    private ArrayList<String> contentIdItems = null;

    /**
     * Flat list of the items shown, with pagesOfItems holding the same items split into pages.
     * Outside setupFlipView both lists are only changed in place (clear, addAll), never
     * reassigned, so the adapter must be notified after each change.
     */
    public ArrayList<NewsItem> feedsItems = null;

    private ArrayList<ArrayList<NewsItem>> pagesOfItems = null;

    /**
     * Filter sent with every request and written into the category of each parsed item. It is not
     * reassigned in this class, and its POPULAR value is one of the conditions for grouped
     * requests.
     */
    private String feedFilter = NewsItemCategoryEnum.POPULAR.getString();
    /**
     * Ad page currently in view and the time it came into view; null and -1 mean that no ad is
     * being timed.
     */
    private String adInViewContentId  =  null;

    /**
     * Category of the last group that received a cover page. It keeps its value across loads, so a
     * group that continues into the next MORE batch gets no second cover.
     */
    private String groupName = "";
    private FeedProvider mFeedProvider;
    private long       timeStartedAdPage = -1;
    /**
     * Server items dropped as duplicates since the last REFRESH or NEW. This count is added to the
     * MORE offset so the server skips past them.
     */
    private int        removeItemCount = 0;

    /**
     * Flips counted toward CHECK_UPDATE_FEED_FLIPS; only sections other than top-stories count
     * them.
     */
    private int            curUpdateFlips = 0;

    /**
     * The group type travels in the arguments bundle, which onCreate reads into itemTypeFilter and
     * which survives re-creation of the fragment.
     */
    public static final CategoryFlipFragment newInstance(String feedGroupType) {
        final CategoryFlipFragment f = new CategoryFlipFragment();

        final Bundle bundle = new Bundle();
        bundle.putString(ARGS_GROUP_TYPE, feedGroupType);
        f.setArguments(bundle);

        return f;
    }


    public static CategoryFlipFragment getInstance() {
        return instance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each fragment owns its own provider, whose page index, limit and cache flag persist from
        // one load to the next.
        mFeedProvider = new FeedProvider();
        database = EumakhApplication.getApplication(getActivity()).getDatabaseHandler();
        // Without this argument itemTypeFilter stays null, and loadFeedsFromServer then never
        // starts a request.
        if(getArguments() != null && getArguments().containsKey(ARGS_GROUP_TYPE)){
            itemTypeFilter = getArguments().getString(ARGS_GROUP_TYPE);
        }
        instance = this;
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
        View convertView = inflater.inflate(R.layout.category, container, false);
        // loadingBox must be found before setupFlipView, because the adapter is constructed with
        // it.
        loadingBox = (ToastBox) convertView.findViewById(R.id.toast_box);
        setupFlipView(convertView);
        return convertView;
    }


    private void setupFlipView(View convertView) {
        // Each view creation makes fresh lists together with a new adapter over them; the lists of
        // the earlier view are dropped.
        contentIdItems = new ArrayList<String>();
        feedsItems = new ArrayList<NewsItem>();
        pagesOfItems = new ArrayList<ArrayList<NewsItem>>();
        mFlipView = (FlipView) convertView.findViewById(R.id.flipView);
        // The adapter receives the same list objects this class edits, along with the flip view,
        // the loading box and the section id.
        mFlipAdapter = new CategoryFlipViewAdapter(getActivity(), feedsItems,
                pagesOfItems,mFlipView,loadingBox,itemTypeFilter);
        mFlipView.setAdapter(mFlipAdapter);
        mFlipView.setOnFlipListener(new FlipViewListener());
        mFlipView.setOnOverFlipListener(new OverFlipViewListener());
        RelativeLayout feedBackground = (RelativeLayout) convertView.findViewById(R.id.feed_background);
        feedBackground.setBackgroundColor(getResources().getColor(R.color.feed_background));
    }


    private void setupFeedNotification() {
        // Worked count: the counter runs from 0 to 6. On the seventh qualifying flip it is 6,
        // which is above 5, so the update service starts and the counter goes back to 0.
        if(curUpdateFlips > CHECK_UPDATE_FEED_FLIPS){
           startUpdateFeedsService(getActivity(),itemTypeFilter);
           curUpdateFlips = 0;
        }  else{
           curUpdateFlips++ ;
        }
    }


    /**
     * Asks FeedService to update one section, passing the section id in the "args_section_id"
     * extra. A null context, as when the fragment has no activity, falls back to a full server
     * refresh through the handler, unless a load is already running.
     */
    public void startUpdateFeedsService(Context context, String sectionId) {
        if (context != null) {
            Intent serviceIntent = new Intent(context, FeedService.class);
            serviceIntent.setAction(context.getResources().getString(R.string.service_action_update));
            serviceIntent.putExtra("args_section_id", sectionId);
            context.startService(serviceIntent);
        }else{
            if(!isLoading) {
                mHandler.sendEmptyMessage(MESSAGE_NO_CACHED_ITEMS_FOUND);
            }
        }
    }


    public void loadUpdateFeeds() {
        // Fills the feed from the cache without notifying the adapter; completeLoadCachedFeeds and
        // goToNewFeeds are the methods here that notify it. Cached items are used only when cached
        // pages also exist; otherwise a refresh is requested through
        // MESSAGE_NO_CACHED_ITEMS_FOUND.
        ArrayList<NewsItem>      cacheItems = FeedsCacheHelper.getFeeds(itemTypeFilter);
        if(cacheItems != null && cacheItems.size() > 0){
            List<ArrayList<NewsItem>> cachePages = FeedsCacheHelper.getPages(itemTypeFilter);
            if(cachePages != null) {
                feedsItems.clear();
                feedsItems.addAll(cacheItems);
                pagesOfItems.clear();
                pagesOfItems.addAll(cachePages);
                // the cached items count as shown, so later loads do not add them again
                for (NewsItem item : cacheItems) {
                    contentIdItems.add(item.getContentId());
                }
                // Image preloading and HTML caching are started for every restored item.
                FeedsCacheHelper.preloadImagesTask(feedsItems);
                FeedsCacheHelper.cacheHtmlTask(feedsItems);
            }  else{
                if(!isLoading) {
                    mHandler.sendEmptyMessage(MESSAGE_NO_CACHED_ITEMS_FOUND);
                }
            }
        } else{
            if(!isLoading) {
                mHandler.sendEmptyMessage(MESSAGE_NO_CACHED_ITEMS_FOUND);
            }
        }
    }

    /**
     * Runs through runOnUiThread, then notifies the adapter and jumps straight to the first page,
     * but only when the adapter reports at least one entry. With no activity, getActivity() is
     * null and the resulting exception is caught and printed.
     */
    public void goToNewFeeds(){
        try {
          getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if(mFlipAdapter != null && mFlipAdapter.getCount() > 0){
                    mFlipAdapter.notifyDataSetChanged();
                    mFlipView.flipTo(0);
                }
            }
          });
        } catch (Exception e) {
           e.printStackTrace();
        }
    }


    /**
     * When offline, shows the cached or empty feed and never contacts the server. When online, a
     * request starts only if no load is running and a section is set. The network call runs on a
     * pool thread, and its result always comes back through MESSAGE_LOAD_FEEDS_COMPLETE, even
     * after an exception.
     */
    public void loadFeedsFromServer(int loadType) {
        if(!SettingsUtils.getInstance().checkNetworkConnected()) {
            setupOfflinePage();
        }else {
            if (!isLoading&&itemTypeFilter!=null) {
                Log.d(TAG, "Start load feeds from server, itemTypeFilter=" + itemTypeFilter);
                // Marks the load as running before the task is queued, so a call made after this
                // one returns already sees isLoading as true.
                startLoadNewFeeds(loadType);
                ThreadPoolManager.clearQueue();
                 Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        // The timing covers the network call and the posting of the result, and it
                        // is only logged.
                        Date  startTime = new Date();
                        JSONObject ret = new JSONObject();
                        try {
                            String groupType = null;
                            String selectedCategories = null;
                            String suggestSubscribes = null;
                            // Grouped requests happen only for top-stories with the POPULAR filter
                            // and when the has_feed_group resource is true. selectedCategories
                            // joins the selected section ids except top-stories with commas.
                            // suggestSubscribes keeps only suggestions that are not already
                            // selected, in sorted order; for example "sports,arts,tech" with tech
                            // selected becomes "arts,sports".
                            if (getActivity() != null && getActivity().getResources().getBoolean(R.bool.has_feed_group)
                                    && itemTypeFilter.equals("top-stories")
                                    && feedFilter.equals(NewsItemCategoryEnum.POPULAR.getString())) {
                                groupType = "grouped_pop";

                                List<NewsSection> selectedSections = SectionDataHelper.getInstance().getSelectedSections();
                                ArrayList<String> selectedCategoriesArr = new ArrayList<>();
                                for (NewsSection section : selectedSections) {
                                    if (!"top-stories".equals(section.getId()))
                                        selectedCategoriesArr.add(section.getId());
                                }
                                selectedCategories = TextUtils.join(",", selectedCategoriesArr);
                                Log.d(TAG, "Got selectedCategories=" + selectedCategories);

                                suggestSubscribes = UserAccount.getInstance().getUserSuggestSubscribes();
                                if (suggestSubscribes != null) {
                                    Log.d(TAG, "Got suggestSubscribes=" + suggestSubscribes);
                                    SortedSet<String> suggestSubscribesSet = new TreeSet<>(Arrays.asList(suggestSubscribes.split(",")));
                                    suggestSubscribesSet.removeAll(selectedCategoriesArr);
                                    suggestSubscribes = TextUtils.join(",", suggestSubscribesSet);
                                    Log.d(TAG, "Got new suggestSubscribes=" + suggestSubscribes);
                                }
                            }
                            // The provider cache is cleared on this fragment's first request only.
                            if (newInstance) {
                                setClearCache(true);
                                newInstance = false;
                            }
                            JSONObject data = null;
                            mFeedProvider.setLimit(MOBILE_LOAD_LIMIT);
                            switch (loadType) {
                                case FEED_LOAD_TYPE_REFRESH:
                                    // REFRESH restarts top-stories paging at 0 and resets the
                                    // duplicate count, then asks from offset 0 with no date
                                    // bounds.
                                    if (itemTypeFilter != null&&itemTypeFilter
                                            .equals("top-stories")) {
                                        mFeedProvider.setPageIndex(0);
                                    }
                                    removeItemCount = 0;
                                    data = mFeedProvider.getFeeds(itemTypeFilter, feedFilter, 0, "",
                                            "", null, groupType, selectedCategories, suggestSubscribes);
                                    break;
                                case FEED_LOAD_TYPE_NEW:
                                    if (itemTypeFilter != null&&itemTypeFilter
                                            .equals("top-stories")) {
                                        mFeedProvider.setPageIndex(0);
                                    }
                                    removeItemCount = 0;
                                    // NEW asks for items newer than the newest VIDEO or NEWS item
                                    // held, passed as min_date; covers, ads and other item types
                                    // are not considered.
                                    String min_date = "";
                                    if (feedsItems != null && feedsItems.size() > 0){
                                    	long minTimestamp = 0;
                                    	for (NewsItem item : feedsItems) {
                                    		if (item.getType().equals(NewsItemTypeEnum.VIDEO.getType()) ||
                                    				item.getType().equals(NewsItemTypeEnum.NEWS.getType()))
                                    			minTimestamp = FeedsCacheHelper.getNewestTimestamp(minTimestamp, item.getDate());
                                    	}
                                    	
                                    	min_date = TimeUtils.getDateCurrentTimeZone(minTimestamp);
                                    	Log.d(TAG, "get new feeds,Timestamp=" + minTimestamp + ", UTC= " + min_date);                                    	
                                    }
                                    
                                    // When nothing is held, or the formatter returned an empty
                                    // string, min_date falls back to the current time minus one
                                    // day.
                                    if (min_date.length() == 0) {
                                    	Calendar cal = Calendar.getInstance();
                                    	cal.add(Calendar.DATE, -1);
                                    	min_date = TimeUtils.getDateCurrentTimeZone(cal.getTimeInMillis());
                                    }
                                    
                                    data = mFeedProvider.getFeeds(itemTypeFilter, feedFilter, 0, min_date,
                                            "", null, groupType, selectedCategories, suggestSubscribes);
                                    break;
                                case FEED_LOAD_TYPE_MORE:
                                    // max_date, the oldest VIDEO or NEWS time held, is only sent
                                    // for grouped requests; other sections page by offset alone.
                                    String max_date = "";
                                    if (groupType != null && feedsItems != null && feedsItems.size() > 0){
                                    	long maxTimestamp = 0;
                                    	for (NewsItem item : feedsItems) {
                                    		if (item.getType().equals(NewsItemTypeEnum.VIDEO.getType()) ||
                                    				item.getType().equals(NewsItemTypeEnum.NEWS.getType()))                         			                                    				
                                    			maxTimestamp = FeedsCacheHelper.getOldestTimestamp(maxTimestamp, item.getDate());
                                    	}
                                    	
                                    	max_date = TimeUtils.getDateCurrentTimeZone(maxTimestamp);
                                    	Log.d(TAG, "get new feeds,Timestamp=" + maxTimestamp + ", UTC= " + max_date);                                    	
                                    }

                                    // For top-stories, each MORE also advances the provider's page
                                    // index.
                                    if (itemTypeFilter != null&&itemTypeFilter
                                            .equals("top-stories")){
                                        mFeedProvider.nextPageIndex();
                                    }
                                    
                                    int offset = 0;
                                    if (feedsItems != null && feedsItems.size() > 0){
                                    	// The server offset counts the feed's items shown plus
                                    	// items dropped; covers and sponsored news were added here.
                                    	// For example, 25 held items and 3 removed give an offset
                                    	// of 28. An empty list always asks from offset 0.
                                    	offset = feedsItems.size() + removeItemCount;
                                    	for (NewsItem held : feedsItems) {
                                    		if (held.getExtraSponsored() || NewsItemTypeEnum.COVER.getType().equals(held.getType())) {
                                    			offset--;
                                    		}
                                    	}
                                    }
                                    
                                    data = mFeedProvider.getFeeds(itemTypeFilter, feedFilter, offset, "",
                                            max_date, null, groupType, selectedCategories, suggestSubscribes);
                                    break;
                                default:
                                    break;

                            }
                            // If anything above threw, ret may lack "data". A null data also
                            // leaves the key out, since JSONObject.put removes a name that is
                            // given null. handleFeedsFromServer then finds no items, and
                            // addItemsToPages falls back to setupOfflinePage, which clears
                            // isLoading.
                            ret.put("loadType", loadType);
                            ret.put("data", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Message msg = mHandler.obtainMessage(MESSAGE_LOAD_FEEDS_COMPLETE, ret);
                        mHandler.sendMessage(msg);

                        Date endTime = new Date();
                        long timeUsed = endTime.getTime() - startTime.getTime();
                        Log.d(TAG, "Get feed data from server completed, time used=" + timeUsed + "ms");
                    }
                };
                // The request is queued on the API pool, and loadFeedsFromServer returns before it
                // runs.
                ThreadPoolManager.startApiRequestTask(runnable);
            }
        }
    }


    /**
     * The load state is ended in every branch, either here or inside setupEmptyPage. The cached
     * feed replaces the current one only when both the cached items and the cached pages are
     * present.
     */
    private void setupOfflinePage() {
        ArrayList<NewsItem> cacheItems = FeedsCacheHelper.getFeeds(itemTypeFilter);
        if (cacheItems != null && cacheItems.size() > 0) {
            completeLoadNewFeeds();
            List<ArrayList<NewsItem>> cachePages = FeedsCacheHelper.getPages(itemTypeFilter);
            if (cachePages != null) {
                feedsItems.clear();
                pagesOfItems.clear();
                feedsItems.addAll(cacheItems);
                pagesOfItems.addAll(cachePages);
                mFlipAdapter.notifyDataSetChanged();
            } else {
                setupEmptyPage();
            }
        }  else{
            setupEmptyPage();
        }
    }


    /**
     * Replaces the feed with a new pages list that holds only what insertEmptyViewIntoPages puts
     * into it, and also sets the adapter's empty view on the FlipView. Afterwards feedsItems is
     * empty while pagesOfItems is not.
     */
    private void setupEmptyPage() {
        completeLoadNewFeeds();
        ArrayList<ArrayList<NewsItem>> pages = new ArrayList<>();
        FeedsUtils.getInstance().insertEmptyViewIntoPages(pages);

      if(mFlipView != null) {
        mFlipView.setEmptyView(mFlipAdapter.setupEmptyPage());
      }

      if(feedsItems != null){
        feedsItems.clear();
      }

      if(pagesOfItems != null){
        pagesOfItems.clear();
        pagesOfItems.addAll(pages);
      }

      if(mFlipAdapter != null) {
          mFlipAdapter.notifyDataSetChanged();
      }
    }

    /**
     * Built with no Looper argument, so it is bound to the looper of the thread that constructs
     * the fragment. The pool threads post here to get their results onto that thread, and messages
     * are dropped once isAdded() is false.
     */
    private final Handler  mHandler     = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(msg !=null&&isAdded())
                switch (msg.what) {
                    case MESSAGE_LOAD_FEEDS_COMPLETE:
                        if(msg.obj !=null)
                            handleFeedsFromServer(msg.obj);
                        break;
                    case MESSAGE_HANDLE_FEEDS_COMPLETE:
                        if(msg.obj !=null)
                            addItemsToPages(msg.obj);
                        break;
                    case MESSAGE_NO_CACHED_ITEMS_FOUND:
                        // Reached from the empty-cache paths. It starts a full refresh, which
                        // loadFeedsFromServer itself skips while a load is running.
                        loadFeedsFromServer(FEED_LOAD_TYPE_REFRESH);
                        break;
                    case MESSAGE_FEEDS_START_PROCESSING:
                        if(getActivity() != null&&msg.obj !=null) {
                            // obj is the number of feed entries; a count of zero starts no
                            // progress bar.
                            int max = (Integer) msg.obj;
                            if(max > 0) {
                                ((CategoryActivity) getActivity()).progressDeterminateStart(max, itemTypeFilter);
                            }
                        }
                        break;
                    case MESSAGE_FEEDS_PROCESS_PROGRESS:
                        // obj is the zero-based index of the entry that was just processed.
                        if(getActivity() != null&&msg.obj !=null) {
                            ((CategoryActivity) getActivity()).progressDeterminateProgress((Integer)msg.obj, itemTypeFilter);
                        }
                        break;
                    default:
                        break;
                }
        }
    };

    /**
     * Lets the AsyncTask results follow the same handler path, and the same isAdded() check, as
     * the pool-thread results.
     */
    private void handleResult(int message, Object obj){
        mHandler.sendMessage(mHandler.obtainMessage(message, obj));
    }

    /**
     * Carries the same request logic as the runnable in loadFeedsFromServer, run as an AsyncTask:
     * onPreExecute marks the load on the UI thread, doInBackground fetches the data and
     * onPostExecute passes the JSON to mHandler.
     */
    public class LoadFeedFromServerAsyncTask extends AsyncTask<Void , Void , JSONObject>{
        private Date mStartTime;
        private int mLoadType;

        public LoadFeedFromServerAsyncTask(int loadType){
            super();
            this.mLoadType = loadType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "Start load feeds from server, itemTypeFilter=" + itemTypeFilter);
            startLoadNewFeeds(mLoadType);
            mStartTime = new Date();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject ret = new JSONObject();
            try {
                String groupType = null;
                String selectedCategories = null;
                String suggestSubscribes = null;
                if (getActivity() != null && getActivity().getResources().getBoolean(R.bool.has_feed_group)
                        && itemTypeFilter.equals("top-stories")
                        && feedFilter.equals(NewsItemCategoryEnum.POPULAR.getString())) {
					groupType = "grouped_pop";

					List<NewsSection> selectedSections = SectionDataHelper.getInstance().getSelectedSections();
                    ArrayList<String> selectedCategoriesArr = new ArrayList<>();
                    for (NewsSection section : selectedSections) {
						if (!"top-stories".equals(section.getId()))
							selectedCategoriesArr.add(section.getId());
					}
					selectedCategories = TextUtils.join(",", selectedCategoriesArr);
					Log.d(TAG, "Got selectedCategories=" + selectedCategories);

					suggestSubscribes = UserAccount.getInstance().getUserSuggestSubscribes();
					if (suggestSubscribes != null) {
						Log.d(TAG, "Got suggestSubscribes=" + suggestSubscribes);
						SortedSet<String> suggestSubscribesSet = new TreeSet<String>(
								Arrays.asList(suggestSubscribes.split(",")));
						suggestSubscribesSet.removeAll(selectedCategoriesArr);
						suggestSubscribes = TextUtils.join(",", suggestSubscribesSet);
						Log.d(TAG, "Got new suggestSubscribes=" + suggestSubscribes);
					}
				}
                if (newInstance) {
                    setClearCache(true);
                    newInstance = false;
                }
                JSONObject data = null;
                mFeedProvider.setLimit(MOBILE_LOAD_LIMIT);
                switch (mLoadType) {
                    case FEED_LOAD_TYPE_REFRESH:
                        if (itemTypeFilter != null&&itemTypeFilter
                                .equals("top-stories")) {
                            mFeedProvider.setPageIndex(0);
                        }
                        removeItemCount = 0;
                        data = mFeedProvider.getFeeds(itemTypeFilter, feedFilter, 0, "",
                                "", null, groupType, selectedCategories, suggestSubscribes);
                        break;
                    case FEED_LOAD_TYPE_NEW:
                        if (itemTypeFilter != null&&itemTypeFilter
                                .equals("top-stories")) {
                            mFeedProvider.setPageIndex(0);
                        }
                        removeItemCount = 0;
                        String min_date = "";
                        if (feedsItems != null && feedsItems.size() > 0){
                        	long minTimestamp = 0;
                        	for (NewsItem item : feedsItems) {
                        		if (item.getType().equals(NewsItemTypeEnum.VIDEO.getType()) ||
                        				item.getType().equals(NewsItemTypeEnum.NEWS.getType()))
                        			minTimestamp = FeedsCacheHelper.getNewestTimestamp(minTimestamp, item.getDate());
                        	}
                        	
                        	min_date = TimeUtils.getDateCurrentTimeZone(minTimestamp);
                        	Log.d(TAG, "get new feeds,Timestamp=" + minTimestamp + ", UTC= " + min_date);                                    	
                        }
                        
                        if (min_date.length() == 0) {
                        	Calendar cal = Calendar.getInstance();
                        	cal.add(Calendar.DATE, -1);
                        	min_date = TimeUtils.getDateCurrentTimeZone(cal.getTimeInMillis());
                        }
                        
                        data = mFeedProvider.getFeeds(itemTypeFilter, feedFilter, 0, min_date,
                                "", null, groupType, selectedCategories, suggestSubscribes);
                        break;
                    case FEED_LOAD_TYPE_MORE:
                        String max_date = "";
                        if (groupType != null && feedsItems != null && feedsItems.size() > 0){
                        	long maxTimestamp = 0;
                        	for (NewsItem item : feedsItems) {
                        		if (item.getType().equals(NewsItemTypeEnum.VIDEO.getType()) ||
                        				item.getType().equals(NewsItemTypeEnum.NEWS.getType()))                         			                                    				
                        			maxTimestamp = FeedsCacheHelper.getOldestTimestamp(maxTimestamp, item.getDate());
                        	}
                        	
                        	max_date = TimeUtils.getDateCurrentTimeZone(maxTimestamp);
                        	Log.d(TAG, "get new feeds,Timestamp=" + maxTimestamp + ", UTC= " + max_date);                                    	
                        }
                        if (itemTypeFilter != null && itemTypeFilter.equals("top-stories")) {
                            mFeedProvider.nextPageIndex();
                        }
                        int offset = 0;
                        if (feedsItems != null && feedsItems.size() > 0){
                        	// The offset is the number of held items plus the duplicates dropped;
                        	// for example, 25 held and 3 dropped ask from 28. In this count the
                        	// cover and sponsored items are among the held ones.
                        	offset = feedsItems.size() + removeItemCount;
                        }
                        
                        data = mFeedProvider.getFeeds(itemTypeFilter, feedFilter, offset, "",
                                max_date, null, groupType, selectedCategories, suggestSubscribes);
                        break;
                    default:
                        break;

                }
                ret.put("loadType", mLoadType);
                ret.put("data", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            Date endTime = new Date();
            long timeUsed = endTime.getTime() - mStartTime.getTime();
            Log.d(TAG, "Get feed data from server completed, time used=" + timeUsed + "ms");
            // Although this runs on the UI thread, the result still goes through mHandler, so it
            // is ignored once the fragment is no longer added.
            handleResult(MESSAGE_LOAD_FEEDS_COMPLETE, result);
        }
    }


    // handle json from server
    private void handleFeedsFromServer(final Object msgObj) {
        // Parsing and database writes run on a pool thread at very high priority. Every outcome
        // ends in exactly one MESSAGE_HANDLE_FEEDS_COMPLETE, carrying the "items" list and the
        // original JSON as "feedData".
        ThreadPoolManager.startTask(new Runnable() {
            @Override
            public void run() {
                JSONObject ret = (JSONObject) msgObj;
                SettingsUtils.getInstance().cleanDatabase();
                ArrayList<NewsItem>   items = new ArrayList<NewsItem>();
                Date mStartTime = new Date();
                try {
                    // getJSONObject throws when "data" is missing, which skips straight to posting
                    // an empty items list.
                    JSONObject data = ret.getJSONObject("data");
                    if (data != null) {
                        JSONArray feeds = data.getJSONArray("feed");
                        // a refresh replaces the feed, so the ids shown so far do not filter it
                        if (ret.optInt("loadType", -1) == FEED_LOAD_TYPE_REFRESH) {
                            contentIdItems.clear();
                        }
                        // Announces the entry count for the progress bar. Each entry processed
                        // without an exception then reports its own index.
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_FEEDS_START_PROCESSING, feeds.length()));
                        for (int i = 0; i < feeds.length(); i++) {
                            try {
                                JSONObject json = feeds.getJSONObject(i);
                                NewsItem item = new NewsItem(json);
                                // A cover page is inserted before the first item whose category
                                // differs from groupName, when "grouped" has a "cover-<category>"
                                // entry. For categories A, A, B with both covers present, the list
                                // becomes cover A, A, A, cover B, B. Without a cover, groupName
                                // stays unchanged, so later items of that category check again.
                                if (item.getItemCategory() != null &&
                						!item.getItemCategory().equals(groupName)) {
                					Log.d(TAG, "Processing returned feed item, category=" + item.getItemCategory() + ", title=" + item.getTitle());
                					NewsItem coverItem = new NewsItem();
                					JSONObject covers = data.optJSONObject("grouped");
                					if (covers != null && covers.has("cover-" + item.getItemCategory())) {
                						ArrayList<TopStoryItem> storyItems = new ArrayList<TopStoryItem>();
                						long storyDatetime = 0;
                						JSONArray arrTitles = covers.optJSONArray("titles-" + item.getItemCategory());
										JSONArray arrTimes = covers.optJSONArray("times-" + item.getItemCategory());
										// Titles and times are paired by index, with the loop
										// running over the titles array's length. The cover's date
										// is the getOldestTimestamp fold of all the times,
										// starting from 0.
										for (int t = 0; t < arrTitles.length(); t++) {
											String title = arrTitles.get(t).toString();
											long time = TimeUtils.dateStringToMilliseconds(arrTimes.get(t).toString());
											TopStoryItem storyItem = new TopStoryItem(title);
											storyItems.add(storyItem);
											Log.d("Top Story Item", "title=" + title);
											storyDatetime = FeedsCacheHelper.getOldestTimestamp(storyDatetime, time);
										}
										coverItem.setThumbnailUrl(covers.optString("cover-" + item.getItemCategory()));
										coverItem.setCategory(item.getItemCategory());
										coverItem.setItemCategory(covers.optString("name-" + item.getItemCategory()));
										coverItem.setType(NewsItemTypeEnum.COVER.getType());
										coverItem.setDate(storyDatetime);
										coverItem.setTopStoryItems(storyItems);

                						// Cover items are neither saved to the database nor
                						// recorded in contentIdItems.
                						items.add(coverItem);
                						groupName = item.getItemCategory();
                					}
                				}
                                // The item's server category is overwritten with feedFilter before
                                // the item is saved.
                                item.setCategory(feedFilter);
                                saveItemToDatabase(item);
                                // Items whose contentId was already seen are left off the pages,
                                // but they were still saved to the database above, and counted
                                // in removeItemCount for the next MORE offset.
                                if(contentIdItems != null) {
									if (!contentIdItems.contains(item.getContentId())) {
										items.add(item);
										contentIdItems.add(item.getContentId());
									} else {
                                        removeItemCount++;
                                    }
								}
                                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_FEEDS_PROCESS_PROGRESS, i));
                            } catch (Exception e) {
                                // A bad entry is skipped on its own, and the rest of the feed is
                                // still processed.
                                e.printStackTrace();
                            }
                        }
                        // A "variation" value in the response updates the feed A/B test setting.
                        if(data.has("variation")){
                            ABTestUtils.updateVariationBykey(getResources().getString(R.string.test_feed_variation_key),data.getString("variation"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HashMap<String, Object> message = new HashMap<String, Object>();
                message.put("items", items);
                message.put("feedData", ret);
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_HANDLE_FEEDS_COMPLETE, message));
                long timeUsed = new Date().getTime() - mStartTime.getTime();
                Log.d(TAG, "Process feed data completed, time used=" + timeUsed + "ms");
            }
        }, ThreadPoolManager.PRIORITY_VERY_HIGH);
    }


    /**
     * AsyncTask form of the parsing in handleFeedsFromServer. Progress codes go through
     * publishProgress and reach mHandler from onProgressUpdate. Here an exception in any entry
     * ends the loop, keeping the items already collected.
     */
    private class HandleFeedAsyncTask extends AsyncTask<Void, Integer,HashMap<String, Object>>{
         private JSONObject feed;
         private Date  mStartTime;

         public HandleFeedAsyncTask(JSONObject feed){
            super();
            this.feed = feed;
         }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mStartTime = new Date();
        }


        @Override
        protected HashMap<String, Object> doInBackground(Void... params) {
            SettingsUtils.getInstance().cleanDatabase();
            ArrayList<NewsItem>   items = new ArrayList<NewsItem>();
            if (feed.has("data")) {
                try {
                    JSONObject data = feed.getJSONObject("data");
                    JSONArray feeds = data.getJSONArray("feed");
                    publishProgress(MESSAGE_FEEDS_START_PROCESSING, feeds.length());
                    for (int i = 0; i < feeds.length(); i++) {
                        JSONObject json = feeds.getJSONObject(i);
                        NewsItem item = new NewsItem(json);
                        if (item.getItemCategory() != null &&
            					!item.getItemCategory().equals(groupName)) {
            				Log.d(TAG, "Processing returned feed item, category=" + item.getItemCategory() + ", title=" + item.getTitle());
            				NewsItem coverItem = new NewsItem();
            				JSONObject covers = data.optJSONObject("grouped");
            				if (covers != null && covers.has("cover-" + item.getItemCategory())) {
            					ArrayList<TopStoryItem> storyItems = new ArrayList<TopStoryItem>();
            					long storyDatetime = 0;
            					JSONArray arrTitles = covers.optJSONArray("titles-" + item.getItemCategory());
								JSONArray arrTimes = covers.optJSONArray("times-" + item.getItemCategory());
								for (int t = 0; t < arrTitles.length(); t++) {
									String title = arrTitles.get(t).toString();
									long time = TimeUtils.dateStringToMilliseconds(arrTimes.get(t).toString());
									TopStoryItem storyItem = new TopStoryItem(title);
									storyItems.add(storyItem);
									Log.d("Top Story Item", "title=" + title);
									storyDatetime = FeedsCacheHelper.getOldestTimestamp(storyDatetime, time);
								}
            					coverItem.setThumbnailUrl(covers.optString("cover-" + item.getItemCategory()));
            					coverItem.setCategory(item.getItemCategory());
            					coverItem.setItemCategory(covers.optString("name-" + item.getItemCategory()));
            					coverItem.setType(NewsItemTypeEnum.COVER.getType());
            					coverItem.setDate(storyDatetime);
            					coverItem.setTopStoryItems(storyItems);

            					items.add(coverItem);
        				        groupName = item.getItemCategory();
            				}
            			}
                        item.setCategory(feedFilter);
                        saveItemToDatabase(item);
                        if(contentIdItems != null) {
                            if (!contentIdItems.contains(item.getContentId())) {
                                items.add(item);
                                contentIdItems.add(item.getContentId());
                            } else {
                                removeItemCount++;
                            }
                        }
                        publishProgress(MESSAGE_FEEDS_PROCESS_PROGRESS, i);
                    }
                    if(data.has("variation")){
                       ABTestUtils.updateVariationBykey(getResources().getString(R.string.test_feed_variation_key),data.getString("variation"));
                    }
                   } catch (Exception e) {
                     e.printStackTrace();
                   }
                }
                // Uses the same keys as the runnable's map, so addItemsToPages handles the results
                // of both.
                HashMap<String,Object> message = new HashMap<>();
                message.put("items",items);
                message.put("feedData",feed);
                return message;
        }

        @Override
        protected void onPostExecute(final HashMap<String, Object> result) {
            super.onPostExecute(result);
            Date endTime = new Date();
            long timeUsed = endTime.getTime() - mStartTime.getTime();
            Log.d(TAG, "Process feed data completed, time used=" + timeUsed + "ms");
            handleResult(MESSAGE_HANDLE_FEEDS_COMPLETE,result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is a message code and values[1] its payload, matching the two-argument
            // publishProgress calls.
            handleResult(values[0],values[1]);
        }

    }

    private ArrayList<ArrayList<NewsItem>> addCustomFeed(ArrayList<ArrayList<NewsItem>> pages) {
        return pages;
    }

    /**
     * Runs on the handler thread after parsing. Pages are built from the parsed items first. If
     * the response has a non-empty "extra" array, those feeds are inserted into the pages and
     * items becomes the list FeedsUtils returns; on a REFRESH, FeedsUtils' data control is reset
     * before that.
     */
    @SuppressWarnings("unchecked")
    private void addItemsToPages(Object msgObj) {
        try {
          HashMap<String,Object> message =  (HashMap<String,Object>) msgObj;
          JSONObject feedData = (JSONObject)message.get("feedData");
          JSONObject data = feedData.getJSONObject("data");
          // getInt throws if "loadType" is missing, which also falls through to the catch below.
          int loadType = feedData.getInt("loadType");
          List<NewsItem> items = (ArrayList<NewsItem>)message.get("items");
          Log.d(TAG, "addItemsToPages, Items in feed found=" + items.size());
          List<ArrayList<NewsItem>> pages = FeedsUtils.getInstance().breakItemsIntoPages(items);
          FeedsCacheHelper.preloadImagesTask(items);
          // no items on a full refresh
            if(items.size() == 0&&loadType==FEED_LOAD_TYPE_REFRESH) {
                // Only an empty REFRESH shows the empty page. An empty NEW or MORE leaves the feed
                // unchanged and still ends the load.
                setupEmptyPage();
            }else{
                if(data !=null) {
                    JSONArray extra = data.optJSONArray("extra");
                    if (extra != null && extra.length() > 0) {
                    // insert extra feeds into page element
                        if(loadType == FEED_LOAD_TYPE_REFRESH) {
                            FeedsUtils.getInstance().resetDataControl();
                        }
                        items = FeedsUtils.getInstance().insertExtraFeedsIntoPages(pages, extra);
                    }
                }

                // REFRESH replaces both lists, NEW puts the new items and pages in front, and MORE
                // appends them at the end.
                switch (loadType) {
                    case FEED_LOAD_TYPE_REFRESH:
                        feedsItems.clear();
                        feedsItems.addAll(items);
                        pagesOfItems.clear();
                        pagesOfItems.addAll(pages);
                        Log.d(TAG,"Done loading full refresh, feedsItems="+feedsItems.size()+" pagesOfItems="+pagesOfItems.size());
                        break;
                    case FEED_LOAD_TYPE_NEW:
                        feedsItems.addAll(0,items);
                        pagesOfItems.addAll(0,pages);
                        Log.d(TAG, "Done loading new items, feedsItems=" + feedsItems.size() + " pagesOfItems=" + pagesOfItems.size());
                        break;
                    case FEED_LOAD_TYPE_MORE:
                        feedsItems.addAll(items);
                        pagesOfItems.addAll(pages);
                        Log.d(TAG, "Done loading more items, feedsItems=" + feedsItems.size() + " pagesOfItems=" + pagesOfItems.size());
                        break;
                    default:
                        break;
                }

                // REFRESH and NEW jump back to the first page, where the new items are; MORE keeps
                // the reader's position.
                if (loadType != FEED_LOAD_TYPE_MORE && mFlipView.getPageCount() > 0) {
                    mFlipView.flipTo(0);
                }

                mFlipAdapter.notifyDataSetChanged();
                // The whole merged feed is cached, while HTML caching is started for the new items
                // only.
                FeedsCacheHelper.cacheFeedsTask(itemTypeFilter,feedsItems, pagesOfItems);
                FeedsCacheHelper.cacheHtmlTask(items);
                completeLoadNewFeeds();
            }
        } catch (Exception e) {
            // Any failure here, including a result without "data", shows the cached or empty feed
            // and ends the load state.
            e.printStackTrace();
            setupOfflinePage();
        }

    }

    /**
     * A database id above zero is written back to the item; otherwise the item keeps its own id,
     * and a failure is only printed.
     */
    private void saveItemToDatabase(NewsItem item) {
        try {
            int id = database.insertItem(item);
            if (id > 0) {
                item.setId(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops timing the ad in view, so time spent while paused is not reported when the reader
        // flips on after resuming.
        adInViewContentId  =  null;
        timeStartedAdPage  = -1;
    }

    @Override
    public void onDestroy() {
        // Resets top-stories paging on this fragment's provider.
        if (itemTypeFilter != null && itemTypeFilter
                .equals("top-stories")) {
            mFeedProvider.setPageIndex(0);
        }
        super.onDestroy();
    }
    
    public void setItemTypeFilter(String type){
        // Changes only an existing filter that differs from the new type; a null filter is never
        // replaced here. Each change is tracked together with the new type.
        if(itemTypeFilter != null&&!itemTypeFilter.equals(type)){
           itemTypeFilter = type;
           Log.d(TAG, "Changed feed items filter:" + itemTypeFilter);
           // track feed filter change
           Properties props = new Properties();
           props.put("feedItemsType", type);
           TrackingProvider.track("Changed feed items filter", props);
        }
    }


    /**
     * Creates the provider if needed, so the flag can be set even before onCreate has run.
     */
    public void setClearCache(boolean noCache) {
        if (mFeedProvider == null) {
            mFeedProvider = new FeedProvider();
        }
        mFeedProvider.setClearCache(noCache);
    }
    
    public void updateFeedViewWithId(int itemId) {
    	if (feedsItems == null)
    		return;

    	// Notifies the adapter once if any held item has this database id; null items and items
    	// with id -1 are skipped.
    	for (int i = 0; i < feedsItems.size(); i++) {
    		if (feedsItems.get(i) == null || feedsItems.get(i).getId() == -1)
    			continue;

    		if (feedsItems.get(i).getId() == itemId) {
    			mFlipAdapter.notifyDataSetChanged();
    			return;
    		}
    	}

    }
    
    /**
     * The count is changed on the feed's item with the same content id; the adapter is not
     * notified.
     */
    public void updateFavoriteCnt(NewsItem selectedItem, boolean addFavCnt) {
    	try {
    		if (selectedItem == null)
    			return;
    		for (NewsItem feedItem : feedsItems) {
    			// Every held item with the same non-null content id is adjusted, not just the
    			// first one; a selected item with a null content id matches nothing.
    			if (selectedItem.getContentId() != null && selectedItem.getContentId().equals(feedItem.getContentId())) {
    				if (addFavCnt){
    					feedItem.setFavCnt(feedItem.getFavCnt() + 1);
    				} else {
    					feedItem.setFavCnt(feedItem.getFavCnt() - 1);
    				}
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Always sets isLoading. For MORE, or without a loadingBox, no spinner or activity progress is
     * shown. The cast requires the host to be a CategoryActivity.
     */
    public void startLoadNewFeeds(int loadType) {
        isLoading = true;
        if(loadingBox != null){
            if(loadType == FEED_LOAD_TYPE_MORE){
                return;
            }
            loadingBox.loading();
            if(getActivity() != null) {
                ((CategoryActivity)getActivity()).progressIndeterminateStart();
            }
        }
    }


    /**
     * Clears the load state set by startLoadNewFeeds, hides the loading box and stops the
     * activity's progress indicator for this section.
     */
    private void completeLoadNewFeeds() {
        isLoading = false;
        if(loadingBox != null){
           loadingBox.dismiss();
        }
        if(getActivity() != null) {
            ((CategoryActivity)getActivity()).progressStop(itemTypeFilter);
        }
    }


    /**
     * Refreshes the view after cached data is in place, and does nothing when the adapter reports
     * no entries.
     */
    public void completeLoadCachedFeeds() {
        if(mFlipAdapter != null&&mFlipAdapter.getCount() > 0) {
            mFlipAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Animated jump to the first page, unlike the instant flipTo used after loads.
     */
    public void flipToTop() {
        if (mFlipView.getPageCount() > 0) {
           mFlipView.smoothFlipTo(0);
        }
    }

    private class FlipViewListener implements FlipView.OnFlipListener {

        @Override
        public void onFlippedToPage(FlipView v, int position, long id) {
            // Asks for more pages as the reader nears the end. In the phone or landscape case a
            // flip reaches the bound at position pages-10, so with 30 pages position 20 triggers.
            // In the isTablet-and-not-showLandscape case, position*2+1 must reach pages/2-10: with
            // 40 pages, position 5 gives 11 and triggers, while position 4 gives 9 and does not.
            // With few pages the bound is negative, so any flip while idle triggers.
            boolean loadMoreCondition = false;
            boolean isTablet              = SettingsUtils.getInstance().checkUserDevice();
            boolean showLandscape         = SettingsUtils.getInstance().checkOrientation();

            if(isTablet&&!showLandscape) {
                 if(!isLoading&&(position * 2 + 1) >= ((pagesOfItems.size() / 2) - MOBILE_LOAD_LIMIT)) {
                   loadMoreCondition = true;
                 }
            }else{
                  if(!isLoading&&position >= (pagesOfItems.size() - MOBILE_LOAD_LIMIT)) {
                    loadMoreCondition = true;
                  }
            }

            if(loadMoreCondition){
               loadFeedsFromServer(FEED_LOAD_TYPE_MORE);
            }

            // Top-stories flips do not count toward the background update.
            if(itemTypeFilter != null&&!itemTypeFilter.equals("top-stories")){
                setupFeedNotification();
            }

            // this helps us track when the ad went completely out of view
            try {
                // Only the first item of the page decides its type. An out-of-range position or an
                // empty page throws here, and the catch skips all tracking below.
                NewsItem item = pagesOfItems.get(position).get(0);
                if (item.getType().equals(NewsItemTypeEnum.AD.getType())) {
                    // Records which ad is in view and when, so the next flip to a non-ad page can
                    // report the time spent on it.
                    adInViewContentId = item.getContentId();
                    timeStartedAdPage = System.currentTimeMillis();
                } else if (adInViewContentId != null && timeStartedAdPage > 0) {
                    long diff = System.currentTimeMillis() - timeStartedAdPage;
                    // report time spent on the ad
                    new PopularityProvider().popularityTrackAdTimeSpent(adInViewContentId, diff);

                    // track
                    Properties props = new Properties();
                    props.put("adId", adInViewContentId);
                    props.put("adTime", diff);
                    TrackingProvider.track("Viewed feed ad", props);

                    adInViewContentId = null;
                    timeStartedAdPage = -1;
                }

                // Tracked only when the page's first item is the widget titled "Recommended
                // Sections".
                if(item.getType().equals(NewsItemTypeEnum.WIDGET.getType()) &&
                        item.getTitle().equals("Recommended Sections")){
                    Properties props = new Properties();
                    TrackingProvider.track("Viewed recommended sections widget", props);
                }

                 // The share tutorial appears only on a NEWS page, only when the launch count is
                 // exactly 2, and only until its tooltip has been shown.
                 if(UsageStatsUtils.getInstance().getPrefLaunchTimes() == 2
                        && item.getType().equals(NewsItemTypeEnum.NEWS.getType())
                        && !TooltipUtils.getTooltipShowed("tooltip_feed_share")){
                        TutorialUtils.setupFeedTutorial(getActivity(), TutorialUtils.FEED_SHARE);
                 }

                // track feed flip
                Properties props = new Properties();
                // Each flip is tracked with the content language, the section, the share-button
                // A/B variation and whether each tutorial tooltip has been shown, after the flip
                // counter is incremented.
                props.put("label", SettingsUtils.getInstance().getCurrentContentLanguage());
                props.put("categoryId", itemTypeFilter);
                 //a/b test button share
                props.put(EumakhApplication.getContext().getResources().getString(R.string.test_content_body_share_btn_key), ABTestUtils.getVariationByKey(R.string.test_content_body_share_btn_key));
                // checks tooltips showed
                props.put("Shown Feed Flip", TooltipUtils.getTooltipShowed("tooltip_feed_flip"));
                props.put("Shown Feed Change Section Tutorial", TooltipUtils.getTooltipShowed("tooltip_feed_section_change"));
                props.put("Shown Feed Share Tutorial", TooltipUtils.getTooltipShowed("tooltip_feed_share"));
                props.put("Shown Top Stories Tutorial", TooltipUtils.getTooltipShowed("tooltip_feed_top_stories"));
                props.put("Shown Content Share Tutorial", TooltipUtils.getTooltipShowed("tooltip_content_share"));
                props.put("Shown Content Save Article Tutorial", TooltipUtils.getTooltipShowed("tooltip_content_bookmark"));

                 // increment flip times
                 UsageStatsUtils.getInstance().setPrefFeedFlipTimes();
                 TrackingProvider.track("Flipped feed page", props);
            } catch (Exception e) {
                 e.printStackTrace();
            }
        }
    }


    private class OverFlipViewListener implements FlipView.OnOverFlipListener {

        @Override
        public void onOverFlip(FlipView flipView, OverFlipMode overFlipMode, boolean overFlippingPrevious,
                               float overFlipDistance, float flipDistancePerPage) {
            // Pulling back past the first page by a positive distance starts a full refresh;
            // loadFeedsFromServer ignores it while a load is running.
            if(overFlippingPrevious&&overFlipDistance > 0){
                loadFeedsFromServer(FEED_LOAD_TYPE_REFRESH);
            }
        }
    }

}
