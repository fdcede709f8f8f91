/*
 * Shows official music videos in a flip view, fetching them in batches of up to 20 from the API on
 * a pool thread and handing each result back through a Handler. Each batch is parsed into items,
 * tagged with the official MV category, inserted into the database for ids, and appended both to a
 * flat item list and, four per page, to a page list. The same two list objects are passed to the
 * adapter constructor, which is notified after each append. The isMVLoading flag is set before a
 * request starts and cleared when either result message arrives, so loadData ignores calls while a
 * request is pending. In news app builds, flipping to the fifth page from the end starts the next
 * batch, using the flat item count as the offset.
 */
package com.melmevel.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.adapters.CategoryFlipViewAdapter;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.FeatureUtils;
import com.melmevel.utils.NewsItemCategoryEnum;
import com.melmevel.widget.ToastBox;

import java.util.ArrayList;

import org.json.JSONArray;

import se.emilsjolander.flipview.FlipView;

public class OfficialMVFragment extends Fragment {
    /**
     * Message codes sent by the runnable in loadData and dispatched by mHandler.
     */
    private static final int MSG_LOAD_DATA_COMPLETE = 0;
    private static final int MSG_LOAD_DATA_FAILED = 1;
    // Video limit
    private static final int MV_LOAD_LIMIT = 20;

    public static final String VIDEO_TYPE_OFFICIAL_MV = "official_mv";

    private boolean isMVLoading = false;
    private DatabaseHandler database;

    private FlipView mFlipView;
    private CategoryFlipViewAdapter mFlipAdapter;
    /**
     * Flat list of every loaded item; its size is the paging offset in news app builds.
     */
    private ArrayList<NewsItem> feedsItems;
    /**
     * Items grouped four per page, one entry per flip page; its size drives the infinite-scroll
     * trigger.
     */
    private ArrayList<ArrayList<NewsItem>> pagesOfItems;

    private ToastBox loadingBox;

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * fragment, so results are processed there rather than on the pool thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case MSG_LOAD_DATA_COMPLETE:
                isMVLoading = false;
                if (loadingBox != null) {
                    loadingBox.dismiss();
                }       
                
                // This is the JSONArray returned by getOfficialMV; a null or empty array is
                // ignored by displayData.
                JSONArray response = (JSONArray) msg.obj;
                displayData(response);                               
                break;

            case MSG_LOAD_DATA_FAILED:                
                isMVLoading = false;
                loadingBox.toastDataLoadingFailure();
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once in onCreate rather than per view, so a recreated view reuses the items
        // already loaded.
        feedsItems = new ArrayList<NewsItem>();     
        pagesOfItems = new ArrayList<ArrayList<NewsItem>>();
        database = EumakhApplication.getApplication(getActivity()).getDatabaseHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.category, null);
        
        loadingBox = (ToastBox) view.findViewById(R.id.toast_box);

        String typeFilter = "official-mv";
        mFlipView = (FlipView) view.findViewById(R.id.flipView);
        mFlipAdapter = new CategoryFlipViewAdapter(getActivity(), feedsItems, pagesOfItems, mFlipView, loadingBox, typeFilter);

        mFlipView.setEmptyView(mFlipAdapter.setupEmptyPage());
        mFlipView.setAdapter(mFlipAdapter);

        // attach flip listener to implement infinite scroll while user
        // flip pages
        if (FeatureUtils.isNewsApp(getActivity())) {
            mFlipView.setOnFlipListener(new FlipView.OnFlipListener() {
                @Override
                public void onFlippedToPage(FlipView v, int position, long id) {
                    // load more items when user reaches the fifth page from the end
                    if (!isMVLoading && position == pagesOfItems.size() - 5) {
                        loadData(false);
                    }
                }
            });
        }

        // The first load passes true so the loading indicator is shown.
        loadData(true); 
        
        return view;
    }   

    /**
     * Display data to mFlipView
     * 
     * @param response
     */
    private void displayData(JSONArray response) {
        // A null or empty response leaves both lists unchanged and does not notify the adapter.
        if (response != null && response.length() > 0) {

            /*
             * parse model from response
             */
            ArrayList<NewsItem> items = new ArrayList<NewsItem>();
            for (int i = 0; i < response.length(); i++) {
                try {
                    // The item is added before its category and database insert, so if insertItem
                    // throws the item is still shown without setId; only a parse failure skips the
                    // element.
                    NewsItem item = new NewsItem(response.getJSONObject(i));
                    items.add(item);                    
                    item.setCategory(NewsItemCategoryEnum.OFFICIAL_MV.getString());
                    int id = database.insertItem(item);     
                    item.setId(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }           
            }

            if (items.size() > 0) {
                feedsItems.addAll(items);
                // Pages are built from this batch alone, so 18 items give pages of 4, 4, 4, 4 and
                // 2, and the next batch starts a fresh page instead of filling the short one.
                pagesOfItems.addAll(breakOfficlaMVItemsIntoPages(items));                                        
                mFlipAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Put official MV items into pages of four items each
     * 
     * @param items
     * @return list of pages
     */
    private ArrayList<ArrayList<NewsItem>> breakOfficlaMVItemsIntoPages(ArrayList<NewsItem> items) {

        ArrayList<ArrayList<NewsItem>> ret = new ArrayList<ArrayList<NewsItem>>();

        ArrayList<NewsItem> page = null;
        for (int i = 0; i < items.size(); i++) {
            // Trace for 6 items: i=0 opens a page, i=3 closes it with items 0 to 3, i=4 opens
            // another, and i=5 closes it as the last item with items 4 and 5.
            if (i % 4 == 0) {
                page = new ArrayList<NewsItem>();
            }

            // setup official mv item
            NewsItem item =  items.get(i);
            item.setVideoType(VIDEO_TYPE_OFFICIAL_MV);
            page.add(item);

            if (i % 4 == 3 || i == items.size() - 1) {
                ret.add(page);
            }
        }

        return ret;
    }

    /**
     * Load official MV from server
     */
    private void loadData(boolean firstLoad) {
        // check if MV is loading
        if (!isMVLoading) {
            // loading progress
            if(firstLoad){
                // Only the first load shows the indicator; later batches load without it.
                loadingBox.loading();
            }            
            
            // start loading
            isMVLoading = true;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Message msg;
                    try {
                        int offset = 0;
                        // set offset setting for news app
                        if (FeatureUtils.isNewsApp(getActivity())) {
                            // The offset is the number of items already held; in other builds it
                            // stays 0, so each request starts from the beginning.
                            offset = feedsItems.size();
                        }

                        EumakhApi api = new EumakhApi();
                        JSONArray response = api.getOfficialMV(offset, MV_LOAD_LIMIT);
                        msg = mHandler.obtainMessage(MSG_LOAD_DATA_COMPLETE, response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg = mHandler.obtainMessage(MSG_LOAD_DATA_FAILED);
                    }

                    mHandler.sendMessage(msg);
                }
            };

            // The runnable runs on the pool and reports only through mHandler, keeping view
            // updates out of the worker.
            ThreadPoolManager.startApiRequestTask(runnable);
        }
    }
}
