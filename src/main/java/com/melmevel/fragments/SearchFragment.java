/*
 * Runs a single search when the view is created: the text and optional filter from the fragment
 * arguments are built into a request URL, fetched in an AsyncTask, and the result.content array of
 * the JSON reply becomes list rows. Each parsed item is tagged with the latest category and
 * inserted into the database, and only items that end up with a positive id are listed. Tapping a
 * row opens the content view activity with that item and its position. The task is cancelled when
 * the fragment is destroyed.
 */
package com.melmevel.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.SearchAdapter;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.utils.NewsItemCategoryEnum;
import com.melmevel.widget.EmptyLayout;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment {
    public static final String EXTRA_SEARCH_TEXT = "searchText";
    public static final String EXTRA_SEARCH_FILTER = "searchFilter";

    private SearchAdapter searchAdapter;

    /**
     * The adapter and the click handler both use this object, so onPostExecute refills it in place
     * instead of replacing it.
     */
    private ArrayList<NewsItem> searchResults = new ArrayList<NewsItem>();
    
    private SearchTask searchTask;
    private View progressView;

    /**
     * The text and filter travel in the arguments Bundle so they survive fragment recreation;
     * SearchTask reads them back with getArguments.
     */
    public static SearchFragment newInstance(String searchText, String filter) {
        SearchFragment searchFragment = new SearchFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_SEARCH_TEXT, searchText);
        args.putString(EXTRA_SEARCH_FILTER, filter);
        searchFragment.setArguments(args);

        return searchFragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, which is why the
     * inputs live in arguments rather than constructor parameters.
     */
    public SearchFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_list, null);

        // Setup empty layout
        String emptyMessage = getResources().getString(R.string.empty_btn_text);
        EmptyLayout emptyView = (EmptyLayout) view.findViewById(R.id.emptyLayout);
        emptyView.setupEmptyLayout(EmptyLayout.EMPTY_TYPE_SEARCH, emptyMessage, null);

        ListView searchList = (ListView) view.findViewById(R.id.commonListView);
        progressView = view.findViewById(R.id.progressbarLayout);
        // Stays visible until onPostExecute hides it.
        progressView.setVisibility(View.VISIBLE);

        searchAdapter = new SearchAdapter(getActivity(), searchResults);
        searchList.setAdapter(searchAdapter);
        searchList.setEmptyView(emptyView);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row position indexes searchResults directly, relying on the adapter showing this
                // list in the same order.
                NewsItem item = searchResults.get(position);

                // Open detail page
                Intent intent = new Intent(getActivity(), ContentViewActivity.class);
                // Extras use literal key strings, so the receiving activity must read the same
                // keys.
                intent.putExtra("EXTRA_LAUNCHER_TYPE", ContentViewActivity.CONTENT_LAUNCHER_TYPE_FAVORITES);
                intent.putExtra("EXTRA_SELECTED_ITEM", item);
                intent.putExtra("EXTRA_FAVORITE_CATEGORY", item.getType());
                intent.putExtra("EXTRA_SELECTED_POSITION", position);
                getActivity().startActivity(intent);
            }
        });
        
        // A new task starts for each created view, after the adapter exists, since onPostExecute
        // notifies it.
        searchTask = new SearchTask();
        searchTask.execute();

        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if(searchTask != null){
            // After cancel, AsyncTask skips onPostExecute, so no view is touched once the fragment
            // is gone.
            searchTask.cancel(true);
            searchTask = null;
        }        
    }

    /**
     * save item to database
     * 
     * @param item
     */
    private void saveItemToDatabase(NewsItem item) {
        try {
            // save item to database
            DatabaseHandler database = EumakhApplication.getApplication(getActivity()).getDatabaseHandler();
            // If insertItem throws, setId is skipped and the exception is only printed; the item
            // is then listed only if its existing id is already positive.
            int id = database.insertItem(item);
            item.setId(id);
            Log.d("Insert new item", "item id:" + id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Async task for get search results
     * 
     */
    private class SearchTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            // The URL is the endpoint followed by search?api_key=…&q=…&channel=…, plus &filters=…
            // when a filter was supplied.
            URL searchUrl;
            JSONObject jsonResponse = null;
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(EumakhApplication.getContext().getResources().getString(R.string.api_endpoint));
            urlBuilder.append("search?api_key=");
            urlBuilder.append(EumakhApi.API_KEY);

            Bundle args = getArguments();
            // Without arguments no request is made and null is returned, which ends in an empty
            // list.
            if (args != null) {
                String searchText = args.getString(EXTRA_SEARCH_TEXT);
                String filter = args.getString(EXTRA_SEARCH_FILTER);

                // add query
                urlBuilder.append("&q=" + URLEncoder.encode(searchText));

                // add app channel id
                String channelId = EumakhApplication.getContext().getString(R.string.eumakh_channel_id);
                urlBuilder.append("&channel=" + channelId);

                // add filter if there is any
                // The filter parameter is added only when one was supplied.
                if (filter != null) {
                    urlBuilder.append("&filters=" + filter);
                }                

                // get search json results
                try {
                    searchUrl = new URL(urlBuilder.toString());
                    InputStream inputStream = searchUrl.openStream();

                    // convert stream to string
                    String rawStringResult = new Scanner(inputStream).useDelimiter("\\A").next();

                    // convert string into json
                    jsonResponse = new JSONObject(rawStringResult);
                } catch (Exception e) {
                }
            }

            return jsonResponse;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // reset search results
            searchResults.clear();
            
            // hide progress bar
            progressView.setVisibility(View.GONE);

            if (response != null) {
                try {
                    // get result object
                    JSONObject resultObject = response.optJSONObject("result");               
                    if (resultObject != null) {                        
                        // get content array
                        JSONArray contentArray = resultObject.optJSONArray("content");
                        if (contentArray != null) {
                            for (int i = 0; i < contentArray.length(); i++) {
                                Log.d("CONTENT", "json = " + contentArray.optJSONObject(i));
                                JSONObject itemJson = contentArray.optJSONObject(i);
                                NewsItem item = new NewsItem(itemJson);
                                item.setCategory(NewsItemCategoryEnum.LATEST.getString());

                                // save to database
                                saveItemToDatabase(item);

                                // Add to search result list
                                if (item.getId() > 0) {
                                    searchResults.add(item);
                                }
                            }
                        }                       
                    }
                } catch (Exception e) {
                    // An exception stops the loop, but items already added stay in the list and
                    // are still shown.
                    Log.e(SearchFragment.class.getSimpleName(), "Search results onPostExecute error", e);
                }
            }

            // Notify data changed
            searchAdapter.notifyDataSetChanged();
        }
    }
}
