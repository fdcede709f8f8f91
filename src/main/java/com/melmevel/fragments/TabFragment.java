/*
 * Shows one tab header tied to a ViewPager page and switches the pager when the header is tapped.
 * newInstance packs the page position, id, title and the two background resource ids into the
 * arguments bundle. onCreate rebuilds them into a Tab, and onCreateView inflates the header in its
 * unselected style and registers the fragment as its own touch listener. A touch release either
 * moves the pager to this tab's page or, if that page is already showing, asks its
 * CategoryFlipFragment to flip to the top.
 */
package com.melmevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.model.Tab;

public class TabFragment extends Fragment implements View.OnTouchListener
{
	/**
	 * Argument bundle keys written by newInstance and read back by onCreate, so both sides must
	 * keep using these same constants.
	 */
	public static final String POSITION = "position";
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String TAB_SELECTED = "tab_selected";
	public static final String TAB_UNSELECTED = "tab_unselected";
	
    private View tabView;
    
    private Tab tab;
    
    private int position;

    /**
     * Values travel through setArguments rather than fields so the framework can recreate the
     * fragment with the same arguments after a configuration change.
     */
    public static TabFragment newInstance(int position, String id, String title, int tab_selected, int tab_unselected)
    {
    	TabFragment tabFragment = new TabFragment();
    	Bundle bundle = new Bundle();
    	bundle.putInt(POSITION, position);
    	bundle.putString(ID, id);
    	bundle.putString(TITLE, title);
    	bundle.putInt(TAB_SELECTED, tab_selected);
    	bundle.putInt(TAB_UNSELECTED, tab_unselected);
    	tabFragment.setArguments(bundle);
        return tabFragment;
    }
    
    public Tab getTab()
    {
		return tab;
	}
    
    public int getPosition()
	{
		return position;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	
		// Assumes the fragment was built by newInstance; without arguments getArguments returns
		// null and these reads throw.
		this.position = getArguments().getInt(POSITION);
		this.tab = new Tab(getArguments().getString(ID), getArguments().getString(TITLE), getArguments().getInt(TAB_SELECTED), getArguments().getInt(TAB_UNSELECTED));
        // tabView stays null until onCreateView, so setTabSelected and setTabUnselected must not
        // be called before the view exists.
        this.tabView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.tabView = inflater.inflate(R.layout.fragment_tab, container, false);
        // Every tab starts in the unselected style; highlighting one takes a separate
        // setTabSelected call.
        setTabUnselected();
        this.tabView.setOnTouchListener(this);
        return tabView;
    }
    
    /**
     * Padding is reapplied after the background because setting a background resource can replace
     * the view's padding with the drawable's own padding.
     */
    public void setTabSelected()
    {
    	LinearLayout tabLayout = (LinearLayout) this.tabView.findViewById(R.id.sectionLayout);
        tabLayout.setBackgroundResource(this.tab.getTabSelected());
        
        int padding = getActivity().getResources().getDimensionPixelOffset(R.dimen.tab_padding);

        int padding_bottom = getActivity().getResources().getDimensionPixelOffset(R.dimen.tab_padding_bottom);

        tabLayout.setPadding(padding, padding, padding, padding_bottom);
        
        TextView section = (TextView) this.tabView.findViewById(R.id.sectionName);
        section.setText(tab.getTitle());
        section.setTextColor(getResources().getColor(R.color.tab_text_selected));
    }
    
    public void setTabUnselected()
    {
    	LinearLayout tabLayout = (LinearLayout) this.tabView.findViewById(R.id.sectionLayout);
        tabLayout.setBackgroundResource(this.tab.getTabUnselected());
        
        int padding = getActivity().getResources().getDimensionPixelOffset(R.dimen.tab_padding);

        int padding_bottom = getActivity().getResources().getDimensionPixelOffset(R.dimen.tab_padding_bottom);

        tabLayout.setPadding(padding, padding, padding, padding_bottom);
        
        TextView section = (TextView) this.tabView.findViewById(R.id.sectionName);
        section.setText(tab.getTitle());
        section.setTextColor(getResources().getColor(R.color.tab_text_unselected));
    }
    
    public void setViewPagerItemPosition(int position)
    {
    	ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.mainPager);
         
        if(viewPager.getCurrentItem() == position){
        	// FragmentPagerAdapter tags its pages with the pager id and item position in this
        	// form, so the lookup finds the page currently shown for this tab.
        	Fragment fragment = getFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);       
            
            //Tapping the current tab again flips its page back to the top
            if(fragment instanceof CategoryFlipFragment){
            	CategoryFlipFragment newsFragment = (CategoryFlipFragment)fragment;
  	          	newsFragment.flipToTop();
            }
        } else {
            // Smooth-scrolls to this tab's page instead of jumping.
            viewPager.setCurrentItem(position, true);
        }
    }

    @Override
	public boolean onTouch(View view, MotionEvent motionEvent){
		if(motionEvent.getAction() == MotionEvent.ACTION_UP){
			
			setViewPagerItemPosition(position);   
		}
		
		// Returning false leaves the event unconsumed, so the view's other touch handling still
		// runs.
		return false;
	}
}
