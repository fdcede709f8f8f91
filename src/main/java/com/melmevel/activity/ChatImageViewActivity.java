/*
 * Shows chat images full screen in a swipeable pager. The launching intent supplies the URL list
 * under IMAGE_URLS and the starting index under POSITION_IN_LIST, and the pager opens on that
 * index. Each page is an ImageFragment built from one URL with use_original set to true, and it is
 * cached per position.
 */
package com.melmevel.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import com.melmevel.R;
import com.melmevel.fragments.ImageFragment;
import com.melmevel.widget.BasicActionBarActivity;

import java.util.ArrayList;

public class ChatImageViewActivity extends BasicActionBarActivity {
	
	public static final String IMAGE_URLS = "image_urls_list"; //$NON-NLS-1$
	public static final String POSITION_IN_LIST = "position_in_list"; //$NON-NLS-1$
	
	private ChatImageViewPagerAdapter pagerAdapter;
	private ArrayList<String> imageUrls;
	private int position;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_image_view_activity);
		
		setActionBar();
		
		// Without extras, imageUrls stays null, the pager has no pages and position stays at 0.
		if (getIntent().getExtras() != null) {
			imageUrls = getIntent().getExtras().getStringArrayList(IMAGE_URLS);
			position = getIntent().getExtras().getInt(POSITION_IN_LIST);
		}
        
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
       	pagerAdapter = new ChatImageViewPagerAdapter(getSupportFragmentManager());
       	viewPager.setAdapter(pagerAdapter);
       	
       	// Called after setAdapter so the index maps onto real pages; for example, position 2 with
       	// five URLs opens the third image.
       	viewPager.setCurrentItem(position);
	}
	
	private void setActionBar() {		
		String title = getString(R.string.attachment_image);
		
		getSupportActionBar().setTitle(title);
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
	
	/**
	 * Image Pager Adapter
	 */
	public class ChatImageViewPagerAdapter extends FragmentStatePagerAdapter {		
		/**
		 * Maps each page index to the fragment made for it, so a position returns the same
		 * instance each time getItem is called.
		 */
		private SparseArray<ImageFragment> fragments = new SparseArray<ImageFragment>();
		
		public ChatImageViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// A missing URL list gives zero pages instead of a null dereference.
			return imageUrls != null ? imageUrls.size() : 0;
		}

		@Override
		public Fragment getItem(int position) {
			ImageFragment fragment;
			if (fragments.get(position) == null) {
				fragment = new ImageFragment();
				Bundle args = new Bundle();
				// The fragment reads its URL and the use_original flag from these arguments.
				args.putString("image_url", imageUrls.get(position));
				args.putBoolean("use_original", true);
				fragment.setArguments(args);
				
				fragments.put(position, fragment);
			} else {
			    fragment = fragments.get(position);
			}
			
			return fragment;
		}
	}
}
