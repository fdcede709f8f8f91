/*
 * Lists the user's saved favorites from the local database, filtered by content type and loaded in
 * pages of PAGE_SIZE rows. setFavoriteType changes the filter, clears favoritesList and reads the
 * first page. The scroll listener then appends further pages at offset favoritesList.size() until
 * totalItemCount is reached. The adapter, the click listener and the scroll listener all share
 * favoritesList, and a click opens the item in ContentViewActivity along with its filter and
 * position. Each resume recounts all favorites and resets the filter to all types.
 */
package com.melmevel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.adapters.FavoriteAdapter;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.widget.EmptyLayout;

import java.util.ArrayList;

public class FavoriteFragment extends Fragment {
	/**
	 * Last created fragment, set in onCreate; getInstance returns null until then.
	 */
	private static FavoriteFragment instance;
	private DatabaseHandler database;
	/**
	 * Current type filter; null means every type.
	 */
	private String contentType;
	private int totalItemCount;
	private View progressView;
	private FavoriteAdapter listAdapter;
	public static final int PAGE_SIZE = 10;
	private ArrayList<NewsItem> favoritesList = new ArrayList<NewsItem>();

	public static FavoriteFragment getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		database = EumakhApplication.getApplication(getActivity()).getDatabaseHandler();
		// Counts favorites of every type, here and again on each resume. This count is the upper
		// bound for loading more rows, whatever filter is set.
		totalItemCount = database.countFavoritesByType(null);
		// contentType is still null here, so this first page covers every type.
		favoritesList.addAll(database.getFavorites(contentType, PAGE_SIZE,
                0, getActivity()));
	}

	public void setFavoriteType(String value) {
		// Reloads only when the value differs or no filter is set. A null value therefore always
		// reloads the first page, while repeating the same non-null value does nothing.
		if (contentType == null || !contentType.equals(value)) {
			contentType = value;
			favoritesList.clear();
			// The first entry of the favorite_filter_list_id array stands for all types.
			if (contentType == null || //
					contentType.equals(getResources().getStringArray(R.array.favorite_filter_list_id)[0])) {
				// all types are asked for as null, here and when more rows or pages are read
				contentType = null;
				favoritesList.addAll(database.getFavorites(null, PAGE_SIZE, 0, getActivity()));
			} else if (contentType.equals(NewsItemTypeEnum.NEWS.getType())) {
				favoritesList.addAll(database.getFavorites(NewsItemTypeEnum.NEWS.getType(), PAGE_SIZE, 0, getActivity()));
			} else if (contentType.equals(NewsItemTypeEnum.IMAGE.getType())) {
				favoritesList.addAll(database.getFavorites(NewsItemTypeEnum.IMAGE.getType(),
						PAGE_SIZE, 0, getActivity()));
			} else if (contentType.equals(NewsItemTypeEnum.VIDEO.getType())) {
				favoritesList.addAll(database.getFavorites(NewsItemTypeEnum.VIDEO.getType(),
						PAGE_SIZE, 0, getActivity()));
			} else if (contentType.equals(NewsItemTypeEnum.TWITTER.getType())) {
				favoritesList.addAll(database.getFavorites(NewsItemTypeEnum.TWITTER.getType(),
						PAGE_SIZE, 0, getActivity()));
			} else if (contentType.equals(NewsItemTypeEnum.FACEBOOK.getType())) {
				favoritesList.addAll(database.getFavorites(NewsItemTypeEnum.FACEBOOK.getType(),
						PAGE_SIZE, 0, getActivity()));
			}

			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume; setFavoriteType(null) then always reloads the first page of all
		// types, dropping any type filter chosen before.
		totalItemCount = database.countFavoritesByType(null);
		setFavoriteType(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View view = inflater.inflate(R.layout.common_list, null);

		String emptyFavBtnText = getResources().getString(R.string.no_favorite_btn);
		EmptyLayout emptyView = (EmptyLayout) view.findViewById(R.id.emptyLayout);
		// The empty-state button closes the host activity.
		emptyView.setupEmptyLayout(EmptyLayout.EMPTY_TYPE_FAV, emptyFavBtnText,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().finish();
					}
				});

		ListView mFavoriteList = (ListView) view.findViewById(R.id.commonListView);
		mFavoriteList.setEmptyView(emptyView);

		progressView = view.findViewById(R.id.progressbarLayout);
		progressView.setVisibility(View.GONE);

		// The adapter is built once and kept; later view creations only notify it.
		if (listAdapter == null) {
			listAdapter = new FavoriteAdapter(getActivity(), favoritesList);
			mFavoriteList.setAdapter(listAdapter);
		} else {
			listAdapter.notifyDataSetChanged();
		}

		mFavoriteList.setOnItemClickListener(favItemClickListener);
		mFavoriteList.setOnScrollListener(favItemScrollListener);

		return view;
	}

	/**
	 * The item click event of favorite list
	 */
    private AdapterView.OnItemClickListener favItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // There are no header rows here, so the position indexes favoritesList directly. The
            // current filter and the position are passed along with the item.
            NewsItem item = favoritesList.get(position);
            Intent intent = new Intent(FavoriteFragment.this.getActivity(),
                    ContentViewActivity.class);
            intent.putExtra("EXTRA_LAUNCHER_TYPE", ContentViewActivity.CONTENT_LAUNCHER_TYPE_FAVORITES);
            intent.putExtra("EXTRA_SELECTED_ITEM", item);
            intent.putExtra("EXTRA_FAVORITE_CATEGORY", contentType);
            intent.putExtra("EXTRA_SELECTED_POSITION", position);
            FavoriteFragment.this.getActivity().startActivity(intent);
        }
    };

    /**
	 * The scroll event of favorite list
	 */
    private AbsListView.OnScrollListener favItemScrollListener = new AbsListView.OnScrollListener() {

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                // when there're less than 3 records left, fetch PAGE_SIZE more
                // records
                int lastVisibleItem = view.getLastVisiblePosition();
                // Example: with 10 rows, last visible position 8 and 25 favorites in total, 10 - 8
                // = 2 is below 3 and 10 < 25, so rows from offset 10 are read and appended.
                // Because totalItemCount counts all types, a narrower filter can lead to a read
                // that returns no rows.
                if ((favoritesList.size() - lastVisibleItem < 3)
                        && favoritesList.size() < totalItemCount) {
                    favoritesList.addAll(database.getFavorites(contentType, PAGE_SIZE,
                            favoritesList.size(), getActivity()));
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {

        }
    };

}
