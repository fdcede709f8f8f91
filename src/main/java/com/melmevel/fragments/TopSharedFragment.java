/*
 * Shows a short list of the most shared news items, with either welcome-flow navigation buttons or
 * an exit button depending on how it was opened. onCreateView reads the referrer argument, reports
 * the page view to tracking, wires the list to an adapter over topSharedList and picks the button
 * set. Each onResume starts a background fetch through ThreadPoolManager. The result returns as a
 * message to mHandler, which passes it to displayData to refill the list and refresh the adapter,
 * and tapping a row opens ContentViewActivity for that item.
 */
package com.melmevel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.activity.TopSharedActivity;
import com.melmevel.activity.WelcomeActivity;
import com.melmevel.adapters.TopSharedListAdapter;
import com.melmevel.adapters.WelcomePagerAdapter;
import com.melmevel.api.EumakhApi;
import com.melmevel.api.TrackingProvider;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.widget.EmptyLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

import org.json.JSONArray;

public class TopSharedFragment extends Fragment
{
	private static final String TAG = "TopSharedFragment";
	private static final int MSG_LOAD_DATA_COMPLETE = 0;
	private static final int TOP_SHARED_LOAD_LIMIT = 5;
	/**
	 * Static, so the value outlives the instance: a fragment opened without the referrer extra
	 * reuses the referrer from the last instance that had one.
	 */
	private static String referrer = "";
		
	private ListView listView;
	private EmptyLayout emptyView;
	private View progressView;
	/**
	 * Backing list shared with the adapter; displayData changes it in place, and the adapter
	 * reflects the changes after notifyDataSetChanged.
	 */
	private ArrayList<NewsItem> topSharedList = new ArrayList<NewsItem>();
	private TopSharedListAdapter adapter;
	
	public static final String EXTRA_TOP_SHARED_REFERRER = "EXTRA_TOP_SHARED_REFERRER";

	/**
	 * Built with the default constructor, so it is bound to the looper of the thread that creates
	 * the fragment, and results posted from the pool thread are handled there, where displayData
	 * touches the views.
	 */
	private Handler mHandler = new Handler()
	{
	  @Override
	  public void handleMessage(Message message)
	  {
	    if(message != null)
	    {
	      switch(message.what)
	      {
	        case MSG_LOAD_DATA_COMPLETE:
	        	JSONArray data = (JSONArray)message.obj;
	        	displayData(data);
	        	break;
	        default:
	          break;
	      }
	    }
	  }
	};
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
	  {
	    View view = inflater.inflate(R.layout.welcome_top_shared_fragment, null);
	    
	    if(getArguments() != null)
	    	if(getArguments().getString(EXTRA_TOP_SHARED_REFERRER) != null)
	    	{
	    		referrer = getArguments().getString(EXTRA_TOP_SHARED_REFERRER);
	    	}
	    
	    Properties props = new Properties();
	    props.put("referrer", referrer);
	    TrackingProvider.track("Viewed Top Shared Page", props);
	    Analytics.with(getActivity()).screen("Top Shared Page", null);

	    adapter = new TopSharedListAdapter(getActivity(), topSharedList);
	    
	    progressView = view.findViewById(R.id.progressbarLayout);
	    // Stays visible until displayData runs for a fetched result.
	    progressView.setVisibility(View.VISIBLE);

	    setupEmptyPage(view);
	    
	    listView = (ListView) view.findViewById(R.id.list);
	    
	    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					// The click position indexes topSharedList directly because the adapter is
					// built on that same list.
					NewsItem item = topSharedList.get(position);
					
					Intent intent = new Intent();
					// The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is
					// required to start an activity from it.
					intent.setClass(EumakhApplication.getContext(), ContentViewActivity.class);
		
					intent.putExtra("EXTRA_LAUNCHER_TYPE", ContentViewActivity.CONTENT_LAUNCHER_TYPE_TOP_SHARED_PAGE);
					intent.putExtra("EXTRA_SELECTED_POSITION", 0);
					intent.putExtra("EXTRA_SELECTED_CONTENT_ID", item.getContentId());
					
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					EumakhApplication.getContext().startActivity(intent);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
			}});
	    	    
	    LinearLayout btnExitLayout = (LinearLayout) view.findViewById(R.id.exit_btn_layout);
	    LinearLayout btnWelcomeLayout = (LinearLayout) view.findViewById(R.id.welcome_btn_layout);	    
	    
	    TextView topicView = (TextView) view.findViewById(R.id.top_shared_topic);
	    
	    // This branch needs a WelcomeActivity host with a viewpager_welcome pager, while the other
	    // branch needs a TopSharedActivity host; the casts throw with any other host.
	    if(referrer.equals("first time flow")){
	    	btnExitLayout.setVisibility(View.GONE);
	    	btnWelcomeLayout.setVisibility(View.VISIBLE);	    	
	    	
	    	topicView.setText(getResources().getString(R.string.welcome_title_top_shared_yesterday));
	    	
	    	final ViewPager mViewPager = (ViewPager) getActivity().findViewById(R.id.viewpager_welcome);
	    	// Captured once when the view is created, so the next button always acts on the
	    	// activity that was attached at that moment.
	    	final WelcomeActivity activity = (WelcomeActivity) getActivity();
	    	
	    	TextView btnBack = (TextView) view.findViewById(R.id.btnBack);
		    btnBack.setOnClickListener(new View.OnClickListener(){
				 
				 @Override
				 public void onClick(View view){
					 // Back always jumps to the section chooser page.
					 mViewPager.setCurrentItem(WelcomePagerAdapter.PAGER_INDEX_SECTION, true); 
				 }
			 });
		    
		    TextView btnNext = (TextView) view.findViewById(R.id.btnNext);
		    btnNext.setOnClickListener(new View.OnClickListener(){
				 
				 @Override
				 public void onClick(View view){
					 
					 activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{	
									if(activity != null){
										 activity.nextPage();
									}
								}
							});	 
				 }
			 });
	    } else {
	    	btnExitLayout.setVisibility(View.VISIBLE);
	    	btnWelcomeLayout.setVisibility(View.GONE);
	    	
	    	topicView.setText(getResources().getString(R.string.welcome_title_top_shared));
	    		    
		    TextView btnExit = (TextView) view.findViewById(R.id.btnExit);
		    btnExit.setOnClickListener(new View.OnClickListener(){
				 
				 @Override
				 public void onClick(View v) 
				 {
					 final TopSharedActivity activity = (TopSharedActivity) getActivity();
					 
					 activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{	
								if(activity != null){
									activity.onFinish();
								}
							}
						});	 
				 }
	    	});
	    }	     
	    return view;
	  }
	  
	private void displayData(JSONArray data)
	{
		// Hidden on every delivered result, including null or empty data.
		progressView.setVisibility(View.GONE);

		// Null or empty data leaves the previous items in place rather than clearing them.
		if(data != null && data.length() > 0){
			topSharedList.clear();
			for(int i = 0; i < data.length(); i++)
			{
				try{	
					// Rows are only added while the list and adapter exist; a row whose JSON fails
					// to parse is printed and skipped, so the list can be shorter than the
					// response.
					if(listView != null && adapter != null){
						NewsItem item = new NewsItem(data.getJSONObject(i));
						topSharedList.add(item);
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		if(adapter != null)
		{
			adapter.notifyDataSetChanged();
			// The empty layout is attached only when nothing is shown, for example when the first
			// load returns an empty array.
			if(adapter.getCount() == 0){
				listView.setEmptyView(emptyView);
			}
		}
	}
	 
	/**
	 * Configures the empty layout up front, so it is ready whenever displayData finds no rows.
	 */
	private void setupEmptyPage(View view) 
	{
		emptyView = (EmptyLayout) view.findViewById(R.id.emptyView);
		emptyView.setupEmptyLayout(EmptyLayout.EMPTY_TYPE_BROKEN, "", null);
	}
	 
	private void loadTopShared() 
	{	
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{			
					// Runs on a pool thread and asks for at most TOP_SHARED_LOAD_LIMIT, that is 5,
					// items.
					JSONArray data = new EumakhApi().getTopSharedDays(TOP_SHARED_LOAD_LIMIT, "1");
					Message message = mHandler.obtainMessage(MSG_LOAD_DATA_COMPLETE, data);
					mHandler.sendMessage(message);
				}
				catch(Exception e)
				{
					e.printStackTrace();		
				}
			}
		};
		
		ThreadPoolManager.startApiRequestTask(runnable);
	}
	
	public void onResume()
	{
		super.onResume();
		// Starts a new fetch on every resume, so returning to the page refreshes the list.
		loadTopShared();
	}
}
