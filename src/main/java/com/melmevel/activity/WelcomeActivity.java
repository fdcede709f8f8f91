/*
 * Runs the first-run flow on a ViewPager with swiping disabled, so pages move only through
 * nextPage, prevPage and runPage, and endPage starts CategoryActivity and finishes. On creation it
 * registers on the EventBus, starts a low-priority background task that fetches section data from
 * EumakhApi, and asks Facebook for deferred app link data. The fetched "preselected" object is
 * kept in preloadSections and read when a LanguageChangedEvent arrives, which turns that
 * language's ids into the selected sections. Sign-in events advance or end the flow, and activity
 * results are re-posted on the bus.
 */
package com.melmevel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.melmevel.R;
import com.melmevel.adapters.WelcomePagerAdapter;
import com.melmevel.api.EumakhApi;
import com.melmevel.api.TrackingProvider;
import com.melmevel.data.SectionDataHelper;
import com.melmevel.events.ActivityResultEvent;
import com.melmevel.events.LanguageChangedEvent;
import com.melmevel.events.SignInSkipEvent;
import com.melmevel.events.SignInSuccessEvent;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.widget.SmoothViewPager;
import com.facebook.AppLinkData;
import com.segment.analytics.Analytics;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WelcomeActivity hosts the first-run pages (welcome, language, section chooser and sign in) on a ViewPager
 */
public class WelcomeActivity extends BaseActivity {
    
    private static final String TAG = "WelcomeActivity";
    public SmoothViewPager mViewPager;
    private WelcomePagerAdapter mAdapter;
    /**
     * Guards endPage so that repeated SignInSuccessEvents start CategoryActivity at most once.
     */
    private boolean isLogin = false;
    /**
     * Written by the background fetch and read in preloadSectionsFromBackend; null means nothing
     * was fetched or the fetch failed. It is only assigned while still null, so the first
     * successful fetch is the one that is kept.
     */
    private JSONObject preloadSections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the pages exist and unregistered in onDestroy, so the handlers below
        // receive events for the whole life of the activity.
        EventBus.getDefault().register(this);
        setContentView(R.layout.welcome_activity);
        
        // get app referrer if there no issue with network
        ThreadPoolManager.startTask(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The network call runs on a ThreadPoolManager thread at low priority, away
					// from the main thread.
					JSONObject response = new EumakhApi().getUserSection();
					if(response != null) {
						// "experiment" may be absent; "preselected" is still read.
						String appReferrer = response.optString("experiment", null);
						if(preloadSections == null)
							preloadSections = response.getJSONObject("preselected");
						Log.d(TAG, "app_referrer=" + appReferrer);
						// The experiment value is stored only when present; a deep-link campaignId
						// below is saved through the same call.
						if(appReferrer != null)
							SettingsUtils.getInstance().saveAppReferrerForever(appReferrer);
					} else
						preloadSections = null;
				} catch(Exception e) {
					e.printStackTrace();
					preloadSections = null;
				}
			}
		}, ThreadPoolManager.PRIORITY_LOW);

        getSupportActionBar().hide();
        mViewPager = (SmoothViewPager) findViewById(R.id.viewpager_welcome);
        mAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
        // With paging off, the current page changes only through the setCurrentItem calls in
        // runPage, nextPage and prevPage.
        mViewPager.setPagingEnabled(false);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Maps each of the adapter's page index constants to a tracking event; any other
                // index sends nothing.
                if (position == WelcomePagerAdapter.PAGER_INDEX_SPLASHSCREEN) {
                    TrackingProvider.track("Shown Welcome Page");
                } else if (position == WelcomePagerAdapter.PAGER_INDEX_LANGUAGE) {
                    TrackingProvider.track("Shown Language Page on First Time");
                } else if (position == WelcomePagerAdapter.PAGER_INDEX_SECTION) {
                    TrackingProvider.track("Shown Section Chooser Page on First Time");
                } else if (position == WelcomePagerAdapter.PAGER_INDEX_SIGN_IN) {
                    TrackingProvider.track("Shown Sign In Dialog on First Time");
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
        mViewPager.setAdapter(mAdapter);
        
        // Sent directly because setting the adapter does not fire onPageSelected for the first
        // page.
        TrackingProvider.track("Shown Welcome Page");
        Analytics.with(this).screen("Welcome Page", null);
        
        // The handler reads two query parameters of the deferred link's target URI: ids for the
        // section chooser and campaignId for the app referrer.
        AppLinkData.fetchDeferredAppLinkData(this, 
		    new AppLinkData.CompletionHandler() {
		    	@Override
		        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
		            if (appLinkData != null) {
		                Uri deepLinkUri = appLinkData.getTargetUri();
		                Set<String> queryParams = deepLinkUri.getQueryParameterNames();
		                if(queryParams.contains("ids")) {
			                String sectionsId = deepLinkUri.getQueryParameter("ids");
			                // For example "ids=12,34" yields ["12","34"], which the adapter
			                // receives as a list for its section chooser.
			                final String[] idsSection = sectionsId.split(",");
			                // the link arrives on a background thread; the pager changes on the main one
			                runOnUiThread(new Runnable() {
			                    public void run() {
			                        mAdapter.setSectionChooserFragment(new ArrayList<String>(Arrays.asList(idsSection)));
			                    }
			                });
		                }
		                if(queryParams.contains("campaignId")) {
			                String campaignId = deepLinkUri.getQueryParameter("campaignId");
			                SettingsUtils.getInstance().saveAppReferrerForever(campaignId);
		                }
		                Log.d("APP LINK", "Deferred App Link Target URL: " + appLinkData.getTargetUri().toString());
		            } else {
		            	Log.d("APP LINK", "No deferred link found");
		            }
		        }
	});
    }
    
    /**
     * Converts the preselected array for the given language into string ids and hands them to
     * SectionDataHelper. For example, {"en":[3,7]} with "en" gives ["3","7"]. If nothing was
     * preselected, or on any failure, including a language with no array, null is passed instead.
     */
    private void preloadSectionsFromBackend(String currentContentLanguage) {
    	ArrayList<String> sections = new ArrayList<String>();
    	try {
    		if(preloadSections != null) {
		    	JSONArray sectionIds = preloadSections.optJSONArray(currentContentLanguage);
		    	for(int i=0; i<sectionIds.length(); i++) {
		    		String sectionId = sectionIds.get(i).toString();
		    		sections.add(sectionId);
		    	}
    		} else
    			sections = null;
    	} catch(Exception e) {
    		e.printStackTrace();
    		sections = null;
    	}
    	SectionDataHelper.getInstance().setSelectedSections(sections);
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
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	EventBus.getDefault().unregister(this);
    }
    
    public void onEvent(LanguageChangedEvent event) {
    	// Resets stored section preferences before applying the new language's preselection, then
    	// tells the adapter its data changed. As a plain onEvent method, it runs on the posting
    	// thread, not necessarily the main one.
    	SectionDataHelper.getInstance().resetSectionPreferences();
    	preloadSectionsFromBackend(event.lang);
    	mAdapter.notifyDataSetChanged();
    }
    
    public void onEventMainThread(SignInSuccessEvent event) {
    	Log.d(TAG, "Sign in success, going next page");
    	if(!isLogin) {
	    	endPage();
	    	isLogin = true;
    	}
    }
    
    public void onEventMainThread(SignInSkipEvent event) {
    	// Skipping sign-in moves one page forward; from the last page nextPage ends the flow
    	// instead.
    	nextPage();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Every result is re-posted as an ActivityResultEvent so that any bus subscriber can react
    	// to it.
    	EventBus.getDefault().post(new ActivityResultEvent(requestCode, resultCode, data));
    }
    
    @Override
	public void onBackPressed() {
		prevPage();
	}

	/**
	 * Moves only when runIndex is below the adapter's count; larger indexes are ignored.
	 */
	public void runPage(int runIndex, boolean smooth) {
        int size = mAdapter.getCount();
        if (runIndex < size) {
        	mViewPager.setCurrentItem(runIndex, smooth);
        }
    }
    
    public void nextPage() {
        int currentIndex = mViewPager.getCurrentItem();
        // For example, with 4 pages and the current index at 3, nextIndex is 4, which is not below
        // 4, so endPage runs.
        int nextIndex = currentIndex + 1;
        int size = mAdapter.getCount();
        if (nextIndex < size) {
        	mViewPager.setCurrentItem(nextIndex, true);
        } else {
        	endPage();
        }
    }
    
    public void prevPage() {
        int currentIndex = mViewPager.getCurrentItem();
        int prevIndex = currentIndex - 1;
        // Back from page 0 ends the flow. From page 1, back shows page 0.
        if (prevIndex >= 0) {
        	mViewPager.setCurrentItem(prevIndex, true);
        } else {
        	endPage();
        }
    }
    
    /**
     * Finishing here removes the welcome pages from the back stack, so back from CategoryActivity
     * does not return to them.
     */
    public void endPage() {
    	Intent intent = new Intent(this, CategoryActivity.class);
        startActivity(intent);
        finish();
    }

}
