/*
 * Hosts a SearchFragment built from the search text and filter extras, shows the text as the
 * title, and sends a remarketing ping each time the screen is created.
 */
package com.melmevel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.fragments.SearchFragment;
import com.google.ads.conversiontracking.GoogleConversionPing;

/**
 * Shows the text passed in EXTRA_SEARCH_TEXT as the screen's title, and the search results for it.
 */
public class SearchActivity extends BaseActivity {

	public static final String EXTRA_SEARCH_TEXT = "searchText";
	public static final String EXTRA_FILTER_NEWS = "filterNews";
	public static final String EXTRA_FILTER_LIVE = "filterLive";
	public static final String EXTRA_FILTER_LONGVIDEOS = "filterLongVideos";
	public static final String EXTRA_FILTER_SHOWCUTS = "filterShowCuts";
	public static final String EXTRA_FILTER_MUSICVIDEOS = "filterMusicVideos";
	public static final String EXTRA_FILTER_FANCAMS = "filterFanCams";

	public static final String EXTRA_SEARCH_FILTER = "searchFilter";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so the title bar is turned
		// off ahead of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);

		TextView searchTitle = (TextView) findViewById(R.id.searchTitleText);
		Intent startingIntent = getIntent();
		searchTitle.setText(startingIntent.getStringExtra(EXTRA_SEARCH_TEXT));
		// On recreation the fragment manager restores the existing SearchFragment. Adding it only
		// on a fresh start avoids two copies stacked in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.search_fragment_container,
					SearchFragment.newInstance(startingIntent.getStringExtra(EXTRA_SEARCH_TEXT),
							startingIntent.getStringExtra(EXTRA_SEARCH_FILTER))).commit();
		}

		// Sends the remarketing ping tagged with this class's simple name. It runs on every
		// onCreate, including recreation.
		GoogleConversionPing.recordRemarketingPing(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", getClass().getSimpleName(), null);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
