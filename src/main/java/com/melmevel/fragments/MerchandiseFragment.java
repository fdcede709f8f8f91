/*
 * Pages through merchandise items from the API in a FlipView and fetches more results as the user
 * nears the end. loadData runs the API call on ThreadPoolManager's pool and posts the result or
 * the failure to mHandler. The handler clears the loading flag and either shows a failure toast or
 * passes the data to displayData. displayData parses the items, appends them to feedsItems and
 * pagesOfItems, both of which the adapter shares, and advances merchandisePage. The flip listener
 * starts the next load when the user lands five pages from the end.
 */
package com.melmevel.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.adapters.CategoryFlipViewAdapter;
import com.melmevel.api.EumakhApi;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.FeedsUtils;
import com.melmevel.widget.ToastBox;

import java.util.ArrayList;

import org.json.JSONArray;

import se.emilsjolander.flipview.FlipView;

public class MerchandiseFragment extends Fragment {

    /**
     * Number of items per request, set on the API object in onCreate.
     */
    private static final int MERCHANDISE_LOAD_LIMIT = 20;

    private EumakhApi eumakhApi;

    /**
     * Server page number for the next request; it advances only when a response yields at least
     * one item, so an empty or failed response makes the next load ask for the same page again.
     */
    private int merchandisePage = 1;

    private ArrayList<NewsItem> feedsItems;  // Holds all the List of items available

    private ArrayList<ArrayList<NewsItem>> pagesOfItems;  // Holds all the pages

    /**
     * Prevents overlapping requests. It is set before a request starts and cleared in the handler
     * when a response or a failure arrives.
     */
    private boolean isMerchandiseLoading = false;

    // Flip View
    private CategoryFlipViewAdapter mFlipAdapter;
    private FlipView mFlipView;
    private ToastBox loadingBox;

    private static final int MSG_LOAD_DATA_COMPLETE = 0;
    private static final int MSG_LOAD_DATA_FAILED = 1;

    /**
     * Bound to the thread that constructs the fragment; load results come back here from the pool
     * thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA_FAILED:
                    isMerchandiseLoading = false;
                    // On failure the page number is unchanged, so a later flip to the trigger
                    // position retries that page.
                    loadingBox.toastDataLoadingFailure();
                    break;
                case MSG_LOAD_DATA_COMPLETE:
                    isMerchandiseLoading = false;

                    if (loadingBox != null)
                        loadingBox.dismiss();

                    JSONArray data = (JSONArray) msg.obj;
                    displayData(data);

                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eumakhApi = new EumakhApi();
        eumakhApi.setLimit(MERCHANDISE_LOAD_LIMIT);

        feedsItems = new ArrayList<>();
        pagesOfItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.category, null);
        loadingBox = (ToastBox) view.findViewById(R.id.toast_box);

        String itemTypeFilter = "merchandise";

        // FlipView
        mFlipView = (FlipView) view.findViewById(R.id.flipView);
        mFlipAdapter = new CategoryFlipViewAdapter(getActivity(), feedsItems, pagesOfItems, mFlipView, loadingBox, itemTypeFilter);
        mFlipView.setEmptyView(mFlipAdapter.setupEmptyPage());
        mFlipView.setAdapter(mFlipAdapter);
        mFlipView.setOnFlipListener(new FlipView.OnFlipListener() {
            @Override
            public void onFlippedToPage(FlipView v, int position, long id) {

                // Only this exact position triggers a load; with 12 pages held, landing on index 7
                // starts one.
                if (!isMerchandiseLoading && position == pagesOfItems.size() - 5) {
                    loadData(false);
                }
            }
        });

        loadData(true);

        return view;
    }

    private void displayData(JSONArray data) {

        // A null or empty response leaves pages and the page counter unchanged.
        if (data == null || data.length() <= 0)
            return;

        ArrayList<NewsItem> items = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            try {
                // An item that fails to parse is skipped on its own, and the rest of the batch is
                // kept.
                NewsItem item = NewsItem.fromMerchandiseJSON(data.getJSONObject(i));
                items.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (items.size() > 0) {
            feedsItems.addAll(items);
            // FeedsUtils splits only the new items into pages, which are appended after the
            // existing ones so earlier page positions stay the same.
            pagesOfItems.addAll(FeedsUtils.getInstance().breakItemsIntoPages(items));
            mFlipAdapter.notifyDataSetChanged();
            merchandisePage++;
        }
    }

    // Load the Data
    private void loadData(boolean isInitial) {

        // Checked again here, as well as in the flip listener; because the flag is set on the
        // calling thread before the task starts, a second call is turned away until the handler
        // clears it.
        if (isMerchandiseLoading) // Ensures only one Loading task is running at a time
            return; 

        if (isInitial) {
            // Only the first load shows the loading box; later loads happen without it.
            loadingBox.loading();
        }

        isMerchandiseLoading = true;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Message message;

                try {
                    // Runs on a pool thread and reads merchandisePage, which displayData changes
                    // on the handler's thread.
                    JSONArray data = eumakhApi.getMerchandise(merchandisePage);
                    message = mHandler.obtainMessage(MSG_LOAD_DATA_COMPLETE, data);
                } catch (Exception e) {
                    e.printStackTrace();
                    message = mHandler.obtainMessage(MSG_LOAD_DATA_FAILED);
                }

                mHandler.sendMessage(message);
            }
        }; 

        ThreadPoolManager.startApiRequestTask(runnable);
    }
}
