/*
 * Holds the pages of the first-run flow in a fixed order: splash, language, section chooser and
 * sign-in, each created up front with its arguments. setSectionChooserFragment swaps the section
 * page for a new instance carrying preselected ids and notifies the pager. Together, getItemId and
 * getItemPosition make the pager rebuild its pages so that the replacement is shown. Constants 0
 * to 3 give the positions of the pages added in the constructor.
 */
package com.melmevel.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melmevel.fragments.SectionChooserFragment;
import com.melmevel.fragments.SignInFragment;
import com.melmevel.fragments.WelcomeLanguageFragment;
import com.melmevel.fragments.WelcomeSplashScreenFragment;

import java.util.ArrayList;

public class WelcomePagerAdapter extends FragmentPagerAdapter {
	
	/**
	 * Page order here must match the PAGER_INDEX constants; setSectionChooserFragment writes at
	 * PAGER_INDEX_SECTION.
	 */
	private ArrayList<Fragment> fragments;
	public static final int PAGER_INDEX_SPLASHSCREEN = 0;
	public static final int PAGER_INDEX_LANGUAGE = 1;
	public static final int PAGER_INDEX_SECTION = 2;
	public static final int PAGER_INDEX_SIGN_IN = 3;
	public static final int PAGER_INDEX_INVITE_FRIENDS = 4;
	public static final int PAGER_INDEX_INVITE_AGAIN = 5;
	public static final int PAGER_INDEX_SAY_HI_FRIENDS = 6;
	public static final int PAGER_INDEX_INVITE_FRIENDS_BY_EMAIL = 7;
	
	public WelcomePagerAdapter(FragmentManager fm) {
		super(fm);
		fragments = new ArrayList<Fragment>();
		fragments.add(new WelcomeSplashScreenFragment());
		fragments.add(new WelcomeLanguageFragment());
		
		
		Fragment sectionChooserFragment = new SectionChooserFragment();
		Bundle sectionBundle = new Bundle();
		// Marks the chooser as running in the first-run flow; the preselected variant below sets
		// the same flag.
		sectionBundle.putBoolean("ARGS_FIRST_SECTION_CHOOSER", true);
		sectionChooserFragment.setArguments(sectionBundle);
		fragments.add(sectionChooserFragment);
		
		Fragment signInFragment = new SignInFragment();
		Bundle signInBundle = new Bundle();
		signInBundle.putString("EXTRA_SIGNIN_REFERER", "first time flow");
		signInFragment.setArguments(signInBundle);
		fragments.add(signInFragment);
	}

	public void setSectionChooserFragment(ArrayList<String> sectionIds) {
		Fragment sectionChooserFragment = new SectionChooserFragment();
		Bundle sectionBundle = new Bundle();
		sectionBundle.putBoolean("ARGS_FIRST_SECTION_CHOOSER", true);
		sectionBundle.putStringArrayList("ARGS_PRESELECTED", sectionIds);
		sectionChooserFragment.setArguments(sectionBundle);
		
		// Replaces the page in place, so the count is unchanged and only the section page differs.
		fragments.set(PAGER_INDEX_SECTION, sectionChooserFragment);
		notifyDataSetChanged();
	}

	/**
	 * A page's id follows its fragment, so a replaced page is shown instead of the old one.
	 */
	@Override
	public long getItemId(int position) {
		// FragmentPagerAdapter tags fragments by item id. A fixed per-position id would let it
		// find the old fragment in the manager and never call getItem for the replacement.
		return System.identityHashCode(fragments.get(position));
	}
	
	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getItemPosition(Object object) {
	    // Returning POSITION_NONE for every page makes the pager drop and re-instantiate all pages
	    // on notifyDataSetChanged. Pages whose id is unchanged are found again by tag.
	    return POSITION_NONE;
	}
	
	@Override
	public int getCount() {
		return fragments.size();
	}
}
