/*
 * Builds the tabs for a pager of news sections and creates one CategoryFlipFragment per tab.
 * setupTabs picks the sections: the given section ids, or the user's selected sections when no ids
 * are given or none resolve. It then makes a Tab for each, with a selected drawable cycling
 * through five colors, using list-style drawables when SettingsUtils.checkOrientation is true.
 * getItem keeps weak references to the fragments it creates, keyed by position. refreshAll and
 * updateFragmentWithFeedChange walk that map and call into each fragment still alive. Both
 * constructors call setupTabs, so tabs and sections are set before any lookup.
 */
package com.melmevel.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.melmevel.R;
import com.melmevel.data.SectionDataHelper;
import com.melmevel.fragments.CategoryFlipFragment;
import com.melmevel.model.NewsSection;
import com.melmevel.model.Tab;
import com.melmevel.utils.SettingsUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabPagerAdapter extends FragmentPagerAdapter {

	private Tab[] tabs;
	private List<NewsSection> sections;
	private String[] sectionIds;
	private Context context;
	/**
	 * Weak references let destroyed fragments be collected; entries are never removed, so cleared
	 * references are skipped when the map is walked.
	 */
	private Map<Integer, WeakReference<CategoryFlipFragment>> fragmentMap = new HashMap<>();
	/**
	 * The number of colors the tab drawables cycle through; the tab index modulo this picks the
	 * color.
	 */
	public static final int TAB_COLOR_COUNT = 5;
	
	public TabPagerAdapter(Context context, FragmentManager fragmentManager) {
		super(fragmentManager);
		this.context = context;
		setupTabs();
	}

	public TabPagerAdapter(Context context, FragmentManager fragmentManager, String[] sectionIds) {
		super(fragmentManager);
		this.context = context;
		this.sectionIds = sectionIds;
		setupTabs();
	}
	
	public void setupTabs() {
		if (sectionIds == null) {
			sections = SectionDataHelper.getInstance().getSelectedSections();
		} else {
			sections = SectionDataHelper.getInstance().getSectionsFromSectionIds(sectionIds);
			// Ids that match no section give an empty list, and the user's selected sections are
			// used instead.
			if (sections.size() == 0) {
				sections = SectionDataHelper.getInstance().getSelectedSections();
			}
		}
		boolean showLandscape = SettingsUtils.getInstance().checkOrientation();
		if (showLandscape) {
			initializeTabList();
		} else {
			initializeTabs();
		}
	}
	
	@Override
	public CharSequence getPageTitle(final int position) {
		return tabs[position].getTitle();
	}

	@Override
	public int getCount() {
		return tabs.length;
	}

	@Override
	public Fragment getItem(final int position) {
		CategoryFlipFragment fragment = null;
		
		try {
			// On any exception the error is logged and null is returned; when a position is
			// recreated, its map entry is overwritten with the new fragment.
			fragment = CategoryFlipFragment.newInstance(tabs[position].getId());
			fragmentMap.put(position, new WeakReference<>(fragment));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fragment;
	}
	
	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		// Positions at or past the count appear after the tab list shrinks. super only detaches
		// the fragment, so it is removed from its FragmentManager here as well.
		if(position >= getCount()) {
	        FragmentManager manager = ((Fragment) object).getFragmentManager();
	        FragmentTransaction trans = manager.beginTransaction();
	        trans.remove((Fragment) object);
	        trans.commit();
	    }
	    super.destroyItem(container, position, object);
	}

	public Tab getTabAt(final int position) {
		// Rebuilds the tabs from current settings when there are none before indexing.
		if (tabs.length == 0) {
			setupTabs();
		}
		return tabs[position];
	}

	private void initializeTabs() {
		tabs = new Tab[sections.size()];

		for (int idx = 0; idx < tabs.length; idx++) {
			int tabSelected = R.drawable.tab_selected_mod_0;
			int tabUnselected = R.drawable.tab_unselected_mod_default;

			// Example: index 7 gives 7 % 5 = 2 and so tab_selected_mod_2. The unselected drawable
			// is the default one for every tab.
			int sectionMod = idx % TAB_COLOR_COUNT;
			
			switch (sectionMod) {
				case 0:
					tabSelected = R.drawable.tab_selected_mod_0;
					break;
				case 1:
					tabSelected = R.drawable.tab_selected_mod_1;
					break;
				case 2:
					tabSelected = R.drawable.tab_selected_mod_2;
					break;
				case 3:
					tabSelected = R.drawable.tab_selected_mod_3;
					break;	
				case 4:
					tabSelected = R.drawable.tab_selected_mod_4;	
					break;
			}
			tabs[idx] = new Tab(sections.get(idx).getId(), sections.get(idx).getName(), tabSelected, tabUnselected);
		}
	}
	
	/**
	 * Same color cycle as initializeTabs, but with the list-style drawables.
	 */
	private void initializeTabList() {
		tabs = new Tab[sections.size()];

		for (int idx = 0; idx < tabs.length; idx++) {
			int tabSelected = R.drawable.tab_list_mod0;
			int tabUnselected = R.drawable.tab_list_mod_default;

			int sectionMod = idx % TAB_COLOR_COUNT;
			
			switch (sectionMod) {
				case 0:
					tabSelected = R.drawable.tab_list_mod0;
					break;
				case 1:
					tabSelected = R.drawable.tab_list_mod1;
					break;
				case 2:
					tabSelected = R.drawable.tab_list_mod2;
					break;
				case 3:
					tabSelected = R.drawable.tab_list_mod3;
					break;	
				case 4:
					tabSelected = R.drawable.tab_list_mod4;	
					break;
				
			}
			tabs[idx] = new Tab(sections.get(idx).getId(), sections.get(idx).getName(), tabSelected, tabUnselected);
		}
	}

	public void refreshAll() {
		for (int pos : fragmentMap.keySet()) {
			if (fragmentMap.get(pos) != null) {
				CategoryFlipFragment fragment = fragmentMap.get(pos).get();
				if (fragment != null) {
					fragment.loadFeedsFromServer(CategoryFlipFragment.FEED_LOAD_TYPE_REFRESH);
				}
			}
		}
	}

	public String getSectionId(int position) {
		// This default is returned when the position is out of range or the lookup fails; the
		// exception is swallowed.
		String sectionId = "top-stories";
		try {
			if (sections.size() == 0) {
				sections = SectionDataHelper.getInstance().getSelectedSections();
			}
			sectionId = sections.get(position).getId();
		} catch (Exception e) {

		}
		return sectionId;
	}
	
	public String getSectionName(int position) {
		return sections.get(position).getName();
	}
	
	/**
	 * Linear search by id; returns -1 when no section has that id.
	 */
	public int getSectionIndex(String sectionId) {
		for (int i = 0; i < sections.size(); i++) {
			if (sections.get(i).getId().equals(sectionId)) {
				return i;
			}
		}
		return -1;
	}
	
	public void updateFragmentWithFeedChange(final int itemId) {
		for (int pos : fragmentMap.keySet()) {
			if (fragmentMap.get(pos) != null) {
				CategoryFlipFragment fragment = fragmentMap.get(pos).get();
				if (fragment != null) {
					fragment.updateFeedViewWithId(itemId);
				}
			}
		}

	}
	
}
