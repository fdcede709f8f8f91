/*
 * Shows a one-screen announcement of a new feature. It fills the description with the artist name,
 * resizes the feature image from its drawable's proportions after layout, and hides that image
 * below Honeycomb. Both the feature row's click and the Done menu item mark "feature_lyric" as no
 * longer new on a background thread, then open CategoryActivity and finish. The row's click builds
 * a task stack that includes CategoryActivity's declared parents, while Done starts
 * CategoryActivity alone with a fade.
 */
package com.melmevel.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.api.TrackingProvider;
import com.melmevel.utils.FeatureUtils;
import com.google.ads.conversiontracking.GoogleConversionPing;

public class WhatsNewActivity extends BaseActivity {

	private ImageView whatsNewImage;
	private TextView whatsNewDesc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.whats_new_activity);
		setComponent();
		TrackingProvider.track("Shown What's New");
		GoogleConversionPing.recordRemarketingPing(
				getApplicationContext(),
				"YOUR_CONVERSION_ID",
				"YOUR_REMARKETING_LABEL",
				getClass().getSimpleName(),
				null);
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
	
	private void setComponent() {
		whatsNewDesc = (TextView) findViewById(R.id.whats_new_feature_desc);
		String appName = getResources().getString(R.string.artist_name);
		// The format placeholder in the description resource is filled with the artist name
		// string.
		String desc = String.format(getResources().getString(R.string.whats_new_feature_desc), appName);
		whatsNewDesc.setText(desc);
		LinearLayout goToNewFeature = (LinearLayout) findViewById(R.id.goToNewFeature);
		goToNewFeature.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs on its own thread and is not awaited, so CategoryActivity can start before
				// the flag is written.
				updateFeaturePref();
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(WhatsNewActivity.this);
				// add back navigation and close this activity
				Intent backToCategory = new Intent(WhatsNewActivity.this, CategoryActivity.class);
				// make sure to use parent stack to keep the back behavior
				stackBuilder.addParentStack(CategoryActivity.class);
				stackBuilder.addNextIntent(backToCategory);
				// Starts the parent stack together with CategoryActivity, so back from
				// CategoryActivity walks its declared parents instead of returning here.
				stackBuilder.startActivities();
				finish();
				TrackingProvider.track("Clicked What's New Action");
			}
		});
		whatsNewImage = (ImageView) findViewById(R.id.whatsNewImage);
		setupAutoHeight(whatsNewImage);
		// Below API 11 the image is hidden, though the layout listener above is still registered.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			whatsNewImage.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.whatsnew_menu, menu);
		
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only menuItemDone is handled, yet every item returns true.
		switch(item.getItemId()) {
			case R.id.menuItemDone :
				updateFeaturePref();
				Intent intent = new Intent(this, CategoryActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				finish();
				break;
		}
		return true;
	}
	
	private void updateFeaturePref() {
		UpdateFeatureThread removeFeature = new UpdateFeatureThread();
		removeFeature.start();
	}
	
	/**
	 * Lowers its own priority to background before writing the feature flag; any exception is
	 * printed and dropped.
	 */
	private class UpdateFeatureThread extends Thread {
		public void run() {
			try {
        		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        		FeatureUtils.setIsFeatureNew(WhatsNewActivity.this, "feature_lyric", false);
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
		}
	}
	
	/**
	 * Waits for the first global layout so the view's width is known, then sets the view's height
	 * from the drawable's proportions.
	 */
	private void setupAutoHeight(final ImageView view) {
		final ViewTreeObserver vto = view.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// once: the new height would otherwise lay the view out again on every pass
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				Drawable dr = view.getDrawable();
				if(dr != null) {

				    int d_w = dr.getIntrinsicWidth();
				    // Skips resizing when the intrinsic width is 0, because the division below
				    // would otherwise divide by zero.
				    if(d_w != 0) {
						int d_h = dr.getIntrinsicHeight();
						
					    int iv_w = view.getWidth();
					    // half of the height that keeps the drawable's aspect ratio at the view's width
					    int height = iv_w * d_h / d_w / 2;
					    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));
				    }
				}
				
			}
		});
	}
}
