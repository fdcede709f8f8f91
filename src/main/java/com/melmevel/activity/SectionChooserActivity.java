/*
 * Hosts the section chooser layout with an up button in the action bar. When the user leaves by up
 * or back, onFinish restarts CategoryActivity with a SECTION_CHANGE flag, provided a
 * SectionChooserFragment instance exists. The screen then closes with a zoom_in, slide_out_left
 * animation that reverses its opening one.
 */
package com.melmevel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.melmevel.R;
import com.melmevel.fragments.SectionChooserFragment;
import com.google.ads.conversiontracking.GoogleConversionPing;
import com.segment.analytics.Analytics;

public class SectionChooserActivity extends BaseActivity {
	private static final String TAG = SectionChooserActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.section_chooser_activity);

		// Opening animation. Both exit paths play the reverse pair.
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.zoom_out);

		setupActionBar();

		GoogleConversionPing.recordRemarketingPing(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", getClass().getSimpleName(), null);
		Analytics.with(this).screen("Section Chooser", null);

	}

	/**
	 * Single place for action bar setup
	 */
	private void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.section_chooser_title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;
		switch (item.getItemId()) {
		// Up behaves like back: signal the section change first, then close this screen and play
		// the exit animation.
		case android.R.id.home:
			onFinish();
			finish();
			overridePendingTransition(R.anim.zoom_in, R.anim.slide_out_left);
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		onFinish();
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_in, R.anim.slide_out_left);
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

	/**
	 * Resets the fragment's section-change preference flag to false, then starts CategoryActivity
	 * with SECTION_CHANGE set to true in its extras. If no fragment instance exists, nothing is
	 * started and the screen simply closes.
	 */
	private void onFinish() {
		// Restart CategoryActivity with a section change flag when the chooser fragment exists.
		if (SectionChooserFragment.getInstance() != null) {

			SectionChooserFragment.getInstance().updatePrefSectionChange(false);

			Intent intent = new Intent(this, CategoryActivity.class);
			Bundle extras = new Bundle();
			extras.putBoolean("SECTION_CHANGE", true);
			intent.putExtras(extras);
			startActivity(intent);
		}
	}

}
