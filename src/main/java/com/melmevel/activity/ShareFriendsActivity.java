/*
 * Builds the share-with-friends screen. It reads a share type from the launching intent's extras,
 * picks the Facebook, e-mail or contact fragment for it, and places that fragment in the container
 * with the whole extras bundle as its arguments. The same type decides which view event goes to
 * TrackingProvider, and the screen is also reported to Google remarketing and Segment. Leaving by
 * the up button or by back plays the mirror of the entry animation.
 */
package com.melmevel.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.melmevel.R;
import com.melmevel.api.TrackingProvider;
import com.melmevel.fragments.ShareByContactFragment;
import com.melmevel.fragments.ShareByEmailFragment;
import com.melmevel.fragments.ShareByFacebookFragment;
import com.google.ads.conversiontracking.GoogleConversionPing;
import com.segment.analytics.Analytics;

/**
 * ShareFriendsActivity hosts the share fragment (contact, e-mail or Facebook) chosen by the share type extra
 */
public class ShareFriendsActivity extends BaseActivity {
	
	// argument keys
	public static final String	FRAGMENT_ARGS_SHARE_TYPE	= "ARGS_SHARE_TYPE";
	public static final String	FRAGMENT_ARGS_TRACK_EVENT	= "ARGS_TRACK_EVENT";
	public static final String	FRAGMENT_ARGS_APP_ITEM		= "ARGS_APP_ITEM";
	public static final String	FRAGMENT_ARGS_SHARE_URL		= "ARGS_SHARE_URL";
	public static final String	FRAGMENT_ARGS_FEED_ITEM		= "ARGS_FEED_ITEM";
	public static final String	FRAGMENT_ARGS_REFERRER		= "ARGS_REFERRER";
	
	/**
	 * Matched against the share type extra with equals, so case must match exactly; any other
	 * value, or no value at all, falls back to the contact fragment.
	 */
	public static final String	SHARE_TYPE_CONTACT			= "contact";
	public static final String	SHARE_TYPE_FB				= "facebook";
	public static final String	SHARE_TYPE_EMAIL			= "email";
	
	/**
	 * Stays null when the intent has no extras or no share type; the checks below then treat it
	 * like any unknown value and choose the contact branch.
	 */
	private String				shareType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.share_friends_activity);
		// Entry animation; both exits below use zoom_in and slide_out_left as its reverse.
		overridePendingTransition(R.anim.slide_in_left, R.anim.zoom_out);
		
		// show support action bar
		getSupportActionBar().show();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if(getIntent().getExtras() != null) {
			shareType = getIntent().getExtras().getString(FRAGMENT_ARGS_SHARE_TYPE);
		}
		
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		getSupportActionBar().setTitle(R.string.menu_share_friend);
		Fragment shareByFragment;
		if(shareType != null && shareType.equals(SHARE_TYPE_FB)) {
			shareByFragment = Fragment.instantiate(this, ShareByFacebookFragment.class.getName());
		} else if(shareType != null && shareType.equals(SHARE_TYPE_EMAIL)) {
			shareByFragment = Fragment.instantiate(this, ShareByEmailFragment.class.getName());
		} else {
			shareByFragment = Fragment.instantiate(this, ShareByContactFragment.class.getName());
		}
		// The full intent extras, possibly null, become the fragment's arguments, so the fragment
		// reads the argument keys above from its own arguments.
		shareByFragment.setArguments(getIntent().getExtras());
		fragmentTransaction.replace(R.id.fragment_container, shareByFragment);
		// Replace removes whatever fragment the container already holds, for example one restored
		// after the activity was recreated, so only the chosen fragment stays.
		fragmentTransaction.commit();
		
		// tracking view event
		if(shareType != null && shareType.equals(SHARE_TYPE_FB)) {
			TrackingProvider.track("Viewed Facebook List");
		} else if(shareType != null && shareType.equals(SHARE_TYPE_EMAIL)) {
			TrackingProvider.track("Viewed Email List");
		} else {
			TrackingProvider.track("Viewed Contact List");
		}
		
		GoogleConversionPing.recordRemarketingPing(
				getApplicationContext(),
				"YOUR_CONVERSION_ID",
				"YOUR_REMARKETING_LABEL",
				getClass().getSimpleName(),
				null);
		Analytics.with(this).screen("Share Friends", null);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home (up) item finishes with the reverse animation, yet every item returns true
		// and is reported as consumed.
		if(item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.zoom_in, R.anim.slide_out_left);
		}
		
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after super so the exit animation applies to the finish that the default back
		// handling performs.
		overridePendingTransition(R.anim.zoom_in, R.anim.slide_out_left);
	}
	
}
