package com.melmevel.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.melmevel.R;
import com.melmevel.fragments.TopSharedFragment;

/**
 * Lists the items most shared yesterday (TopSharedFragment); its Close button ends the screen.
 */
public class TopSharedActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.welcome_title_top_shared_yesterday);
		if (savedInstanceState == null) {
			TopSharedFragment fragment = new TopSharedFragment();
			Bundle args = new Bundle();
			String referrer = getIntent().getStringExtra(TopSharedFragment.EXTRA_TOP_SHARED_REFERRER);
			args.putString(TopSharedFragment.EXTRA_TOP_SHARED_REFERRER, referrer != null ? referrer : "main menu");
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}

	public void onFinish() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onFinish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
