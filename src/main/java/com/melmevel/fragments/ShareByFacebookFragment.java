/*
 * Lets the user pick Facebook taggable friends and then posts an Open Graph share of a news item,
 * or of the app itself, through the Facebook share dialog. onCreate reads the item, share URL and
 * tracking event from the host activity's intent and sets up the UiLifecycleHelper; onResume opens
 * any active session without login UI, and the session callback loads friend JSON from the cache
 * or from a Graph request. Both routes post MSG_LOAD_DATA_COMPLETE to mHandler, which builds a
 * History group above a Friends group on the main thread and refreshes the menu. Selection is kept
 * twice, in each ShareFriendItem's selected flag and as names in friendTagItems, and
 * updateFriendTagItems redraws the tag text from those names. The Done item tracks the share,
 * saves the tag history and presents the dialog, and onActivityResult closes the activity on an
 * error or a non-cancel completion.
 */
package com.melmevel.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.adapters.ShareFriendsAdapter;
import com.melmevel.api.TrackingProvider;
import com.melmevel.model.ShareFriendItem;
import com.melmevel.utils.ExtraFeedTypeEnum;
import com.melmevel.utils.ShareFriendsUtils;
import com.melmevel.widget.ClickableMovementMethod;
import com.melmevel.widget.EmptyLayout;
import com.melmevel.widget.ToastBox;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.segment.analytics.Properties;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareByFacebookFragment extends Fragment
{
	private static final String TAG = ShareByFacebookFragment.class.getSimpleName();

	/**
	 * Set in onCreate to the most recently created fragment; getInstance returns it, or null
	 * before any onCreate has run.
	 */
	private static ShareByFacebookFragment instance = null;

	/**
	 * Backing list shared with listAdapter; displayFriends clears and refills it in place so the
	 * adapter keeps the same list object. It mixes header rows (header set) with friend rows.
	 */
	private List<ShareFriendItem> friendItems = new ArrayList<ShareFriendItem>();
	/**
	 * Becomes true only after a non-empty friend array is displayed; onPrepareOptionsMenu uses it
	 * to choose between Done with search and Skip without search.
	 */
	private boolean isFriendLoaded;
	private ToastBox loadingBox;
	private ListView mFriendList;
	private ShareFriendsAdapter listAdapter;
	private ScrollView scrollTagView;
	private TextView friendTags;
	/**
	 * Names of the selected friends in tap order; a deselect removes the first equal name.
	 */
	private List<String> friendTagItems = new ArrayList<String>();
	/**
	 * Read from the activity intent in onCreate; showShareDialog uses its extra action type to
	 * choose between the app and news share.
	 */
	private NewsItem item;
	private String shareUrl;
	private String trackEvent;
	private EmptyLayout emptyView;

	/**
	 * Property names under which the Open Graph object is attached to the action; the same name is
	 * passed to the dialog builder as the preview property.
	 */
	private static final String FB_SHARE_NEWS_OBJECT_TYPE = "news";
	private static final String FB_SHARE_APP_OBJECT_TYPE = "app";
	private static final String FB_PROP_TITLE = "title";
	private static final String FB_PROP_DESC = "description";
	private static final String FB_PROP_URL = "url";
	private static final String FB_PROP_IMAGE = "image";

	/**
	 * The only message handled by mHandler; its obj carries the friend JSONArray.
	 */
	private static final int MSG_LOAD_DATA_COMPLETE = 0;

	/**
	 * Every lifecycle callback below forwards to this helper so the Facebook session and pending
	 * share dialog calls follow the fragment's lifecycle.
	 */
	private UiLifecycleHelper uiHelper;
	private boolean userLogin = false;

	public static ShareByFacebookFragment getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		if (getActivity().getIntent() != null)
		{
			item = (NewsItem) getActivity().getIntent().getSerializableExtra("ARGS_FEED_ITEM");
			shareUrl = getActivity().getIntent().getStringExtra("ARGS_SHARE_URL");
			trackEvent = getActivity().getIntent().getStringExtra("ARGS_TRACK_EVENT");
		}

		// callback is a field initializer, so it already exists when onCreate hands it to the
		// helper.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);

		instance = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with a null parent, so no container layout params are applied to the root.
		View rootView = inflater.inflate(R.layout.share_by_facebook_fragment, null);
		loadingBox = (ToastBox) rootView.findViewById(R.id.toast_box);

		scrollTagView = (ScrollView) rootView.findViewById(R.id.tag_scroll_view);
		friendTags = (TextView) rootView.findViewById(R.id.friend_tags);
		friendTags.setMovementMethod(ClickableMovementMethod.getInstance());

		emptyView = (EmptyLayout) rootView.findViewById(R.id.emptyLayout);
		// Starts hidden; refreshFriends shows it only when the adapter reports zero rows.
		emptyView.setupEmptyLayout(EmptyLayout.EMPTY_TYPE_BROKEN, "", null);
		emptyView.setVisibility(View.GONE);

		mFriendList = (ListView) rootView.findViewById(R.id.share_friend_list);
		// Selection is tracked in ShareFriendItem.selected and friendTagItems rather than read
		// back from the ListView's checked state.
		mFriendList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mFriendList.setTextFilterEnabled(false);
		mFriendList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Read through the adapter, whose filter the search box drives, so the position
				// matches the rows currently shown.
				ShareFriendItem item = (ShareFriendItem) listAdapter.getItem(position);
				// Toggle and mirror into the tag names: tapping "Ann" twice adds then removes
				// "Ann".
				item.setSelected(!item.isSelected());

				if (item.isSelected())
				{
					friendTagItems.add(item.getName());
				}
				else
				{
					friendTagItems.remove(item.getName());
				}

				updateFriendTagItems();
			}
		});

		listAdapter = new ShareFriendsAdapter(getActivity(), friendItems);
		mFriendList.setAdapter(listAdapter);
		
		return rootView;
	}

	/**
	 * Removes a tag name from friendTagItems and flips the selected flag of the first friend row
	 * with that name, then redraws tags and rows.
	 */
	public void removeSelectedTag(String tag)
	{
		// Remove from selected tag list
		if (friendTagItems.contains(tag))
		{
			friendTagItems.remove(tag);
		}

		// Update `selected` attribute
		for (ShareFriendItem friend : friendItems)
		{
			// Header rows are skipped before their name is compared.
			if (friend.getHeader() == null && friend.getName().equals(tag))
			{
				friend.setSelected(!friend.isSelected());
				// Only the first match flips, so with two friends named the same only the earlier
				// row changes.
				break;
			}
		}

		updateFriendTagItems();
	}

	/**
	 * Rebuilds the tag text from friendTagItems; a null or empty result hides the scroll view
	 * instead of setting text.
	 */
	public void updateFriendTagItems()
	{
		Spannable tags = ShareFriendsUtils.updateFriendLabelSelected("share_friend", friendTagItems, null);
		if (tags != null && tags.length() > 0)
		{
			friendTags.setText(tags);
			scrollTagView.setVisibility(View.VISIBLE);
		}
		else
		{
			scrollTagView.setVisibility(View.GONE);
		}
		
		// Posted so the scroll runs after the new text is laid out and fullScroll sees the updated
		// height.
		scrollTagView.post(new Runnable()
		{
			@Override
			public void run()
			{
				scrollTagView.fullScroll(View.FOCUS_DOWN);
			}
		});
		// Redraws rows so their selected state matches after a tap or a removeSelectedTag call.
		listAdapter.notifyDataSetChanged();
	}

	private Session.StatusCallback callback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * Acts only when the session is open: uses the cached friend array unless it is missing or
	 * resetTokenTimestamp returns true, in which case it fetches from the Graph API; both paths
	 * end in mHandler.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception)
	{
		// Logs each granted permission for debugging.
		List<String> perms = session.getPermissions();
		for(String permission : perms)
		{
			Log.d(TAG, "has permission=" + permission);
		}

		if (session != null && session.isOpened())
		{
			// Get friend list from cache
			JSONArray jsonArray = ShareFriendsUtils.getFriendListFromCache();
			// resetTokenTimestamp is called first on every open session; the cache null check is
			// evaluated only when it returns false.
			if (ShareFriendsUtils.resetTokenTimestamp() || jsonArray == null)
			{
				makeMeRequest(session);
			}
			else
			{
				// Goes through the handler so the cached path and the network path share one
				// display route.
				Message msg = mHandler.obtainMessage(MSG_LOAD_DATA_COMPLETE, jsonArray);
				mHandler.sendMessage(msg);
			}

			userLogin = true;
		}
	}

	/**
	 * Shows the loading box and asks the Graph API asynchronously for GET /me/taggable_friends.
	 */
	private void makeMeRequest(Session session)
	{
		loadingBox.loading();

		// Make an API call to get the taggable friends and define a
		// new callback to handle the response.
		Request request = new Request(session, "/me/taggable_friends", null, HttpMethod.GET, new Request.Callback()
		{
			public void onCompleted(Response response)
			{
				// If the response is successful
				try
				{
					// When the response has no graph object nothing is posted, so the loading box
					// stays shown.
					GraphObject graphObject = response.getGraphObject();
					if (graphObject != null)
					{
						// Get your response data
						JSONObject json = graphObject.getInnerJSONObject();
						Log.d("data", json.toString());
						JSONArray jsonArray = json.getJSONArray("data");

						// Save friend data to preference
						ShareFriendsUtils.saveFriendList(jsonArray);
						ShareFriendsUtils.saveTokenTimestamp();

						// The response callback hands the data to mHandler, which runs
						// displayFriends on the thread that created the fragment.
						Message msg = mHandler.obtainMessage(MSG_LOAD_DATA_COMPLETE, jsonArray);
						mHandler.sendMessage(msg);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		request.executeAsync();
	}

	/**
	 * Splits the friends into those named in the tag history and the rest, sorts each by name, and
	 * rebuilds friendItems with a header per non-empty group; a null or empty array changes
	 * nothing. Example: history ["Bo"] and array Ann, Bo, cal give History, Bo, Friends, Ann, cal.
	 */
	private void displayFriends(JSONArray jsonArray)
	{
		try
		{
			if (jsonArray != null && jsonArray.length() > 0)
			{
				// Dismiss loading bar
				if (loadingBox != null)
				{
					loadingBox.dismiss();
				}

				friendItems.clear();

				// Classify as two friend list
				List<ShareFriendItem> tagHistory = new ArrayList<ShareFriendItem>();
				List<ShareFriendItem> tagFriends = new ArrayList<ShareFriendItem>();
				List<String> friendHistory = ShareFriendsUtils.getTagFriendHistory();

				ShareFriendItem friend;
				for (int i = 0; i < jsonArray.length(); i++)
				{
					try
					{
						// A malformed entry is logged and skipped, and the loop continues with the
						// next one.
						friend = new ShareFriendItem(jsonArray.getJSONObject(i));

						if (friendHistory.contains(friend.getName()))
						{
							tagHistory.add(friend);
						}
						else
						{
							tagFriends.add(friend);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				// Sort friends alphabetically
				Collections.sort(tagHistory, new Comparator<ShareFriendItem>()
				{
					@Override
					public int compare(ShareFriendItem lhs, ShareFriendItem rhs)
					{
						return lhs.getName().compareTo(rhs.getName());
					}
				});

				Collections.sort(tagFriends, new Comparator<ShareFriendItem>()
				{
					@Override
					public int compare(ShareFriendItem lhs, ShareFriendItem rhs)
					{
						return lhs.getName().compareTo(rhs.getName());
					}
				});

				// Add tag history to the top
				if (tagHistory.size() > 0)
				{
					ShareFriendItem header = new ShareFriendItem();
					header.setHeader(getResources().getString(R.string.history));
					// friendItems was cleared above, so index 0 makes the History header the first
					// row.
					friendItems.add(0, header);
					friendItems.addAll(tagHistory);
				}

				// Add tag friends at the bottom
				if (tagFriends.size() > 0)
				{
					ShareFriendItem header = new ShareFriendItem();
					header.setHeader(getResources().getString(R.string.friends));
					// Inserting at size() appends, placing the Friends group after any history.
					friendItems.add(friendItems.size(), header);
					friendItems.addAll(tagFriends);
				}

				if (getActivity() != null)
				{
					// Passes the same list reference to the application object.
					EumakhApplication.getApplication(getActivity()).setUserFriends(friendItems);
				}

				isFriendLoaded = true;
				// Triggers onPrepareOptionsMenu so Skip turns into Done and search appears.
				getActivity().supportInvalidateOptionsMenu();

				refreshFriends();
			}
		}
		catch (Exception e)
		{
			Mint.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Notifies the adapter and, when it has zero rows, shows the empty layout as the list's empty
	 * view.
	 */
	private void refreshFriends()
	{
		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();

		if (listAdapter.getCount() == 0)
		{
			emptyView.setVisibility(View.VISIBLE);
			mFriendList.setEmptyView(emptyView);
		}
	}

	/**
	 * Created with the no-argument constructor, so it handles messages on the thread that created
	 * the fragment; messages arriving once the fragment is no longer added are dropped, since
	 * displayFriends needs resources and the activity.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg == null || !isAdded())
			{
				return;
			}

			switch (msg.what)
			{
				case MSG_LOAD_DATA_COMPLETE:
					// Display friend list
					JSONArray jsonArray = (JSONArray) msg.obj;
					displayFriends(jsonArray);

					break;

				default:
					break;
			}
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		try
		{
			inflater.inflate(R.menu.share_friends_menu, menu);

			MenuItem done = menu.findItem(R.id.done);
			done.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					// Runs whether or not friends are loaded or selected; with no selection the
					// post goes out untagged.
					showShareDialog();
					return true;
				}
			});

			MenuItem mSearchView = menu.findItem(R.id.search);
			// The SearchView action view is wired up only from Honeycomb on; earlier versions
			// leave search unconfigured.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// Connect search view to the searchable activity
				SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
				SearchView searchView = (SearchView) mSearchView.getActionView();
				searchView.setQueryHint(getResources().getString(R.string.tag_friend_hint));
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
				{
					@Override
					public boolean onQueryTextSubmit(String query)
					{
						return true;
					}

					@Override
					public boolean onQueryTextChange(String newText)
					{
						// Each keystroke filters the adapter; submitting is consumed without
						// further action.
						listAdapter.getFilter().filter(newText);
						return true;
					}
				});

				mSearchView.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
				{
					@Override
					public boolean onMenuItemActionExpand(MenuItem item)
					{
						try
						{
							// Shows the Facebook icon while search is expanded; an exception such
							// as a missing action bar is caught and printed.
							getActivity().getActionBar().setIcon(R.drawable.facebook_icon);
							getActivity().getActionBar().setDisplayShowHomeEnabled(true);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item)
					{
						try
						{
							getActivity().getActionBar().setIcon(android.R.color.transparent);
							getActivity().getActionBar().setDisplayShowHomeEnabled(true);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						return true;
					}
				});
				
				updateSearchViewStyle(searchView);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Mint.logException(e);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	private void updateSearchViewStyle(SearchView searchView)
	{
		// Looks up the platform SearchView's internal views by resource name at runtime; each
		// lookup is null-checked so a missing view leaves the default style.
		int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		View searchPlate = searchView.findViewById(searchPlateId);
		if (searchPlate != null)
		{
			searchPlate.setBackgroundResource(R.drawable.search_edittext_background);
			int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
			TextView searchText = (TextView) searchPlate.findViewById(searchTextId);
			if (searchText != null)
			{
				searchText.setTextColor(getResources().getColor(R.color.actionbar_search_text));
				searchText.setHintTextColor(getResources().getColor(R.color.actionbar_search_text));
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		MenuItem mSearchView = menu.findItem(R.id.search);
		MenuItem done = menu.findItem(R.id.done);

		// Example: before friends load, or with an empty list, search is hidden and the button
		// reads Skip.
		if (friendItems != null && isFriendLoaded && friendItems.size() > 0)
		{
			mSearchView.setVisible(true);
			done.setTitle(getResources().getString(R.string.done));
		}
		else
		{
			mSearchView.setVisible(false);
			done.setTitle(getResources().getString(R.string.skip));
		}

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Tracks the share, turns selected ids into graph objects of the form {"id": id}, saves the
	 * selected names as tag history only when some are selected, builds the Open Graph object and
	 * action for the item type, and presents the dialog.
	 */
	private void showShareDialog()
	{
		// Tracking
		ShareTracking();
		
		// Collect selected friends
		List<GraphObject> facebookFriends = new ArrayList<GraphObject>();
		List<String> selectedFriends = listAdapter.getSelectedFriendIds();

		if (selectedFriends.size() > 0)
		{
			// Reformat friends to graph object
			for (String selectedFriend : selectedFriends)
			{
				GraphObject object = GraphObject.Factory.create();
				object.setProperty("id", selectedFriend);

				facebookFriends.add(object);
			}

			// Save friend tag to preference
			List<String> tagHistory = listAdapter.getSelectedFriendNames();
			ShareFriendsUtils.saveTagFriendHistory(tagHistory);
		}

		FacebookDialog shareDialog;

		// Read share action keys and app icon
		String fbShareNewsActionKey = getResources().getString(R.string.fb_app_action_share_news_key);
		String fbShareAppActionKey = getResources().getString(R.string.fb_app_action_share_app_key);
		String fbShareAppImage = getResources().getString(R.string.fb_app_action_share_app_icon);

		// APP_SHARE posts the app label, icon and short description; every other item posts its
		// own title, thumbnail and description.
		if (item.getExtraActionType() != null && item.getExtraActionType().equals(ExtraFeedTypeEnum.APP_SHARE.getString()))
		{
			// Create an Open Graph object for this post
			OpenGraphObject post = OpenGraphObject.Factory.createForPost(fbShareAppActionKey);
			post.setProperty(FB_PROP_TITLE, getResources().getString(R.string.app_label));
			post.setProperty(FB_PROP_IMAGE, fbShareAppImage);
			post.setProperty(FB_PROP_URL, shareUrl);
			post.setProperty(FB_PROP_DESC, getResources().getString(R.string.app_short_desc));

			// Create an Open Graph action instance
			OpenGraphAction action = OpenGraphAction.Factory.createForPost(fbShareAppActionKey);
			action.setProperty(FB_SHARE_APP_OBJECT_TYPE, post);
			if (selectedFriends.size() > 0)
			{
				action.setTags(facebookFriends);
			}

			// Initialize Dialog Builder
			FacebookDialog.OpenGraphActionDialogBuilder builder = new FacebookDialog.OpenGraphActionDialogBuilder(getActivity(), action, FB_SHARE_APP_OBJECT_TYPE);
			shareDialog = builder.setFragment(this).build();
		}
		else
		{
			// Create an Open Graph object for this post
			OpenGraphObject post = OpenGraphObject.Factory.createForPost(fbShareNewsActionKey);
			post.setProperty(FB_PROP_TITLE, item.getTitle());
			post.setProperty(FB_PROP_IMAGE, item.getThumbnailUrl());
			post.setProperty(FB_PROP_URL, shareUrl);
			if (item.getDescription() != null)
			{
				// The description is HTML, so it is converted to styled text; it is left out when
				// null.
				post.setProperty(FB_PROP_DESC, Html.fromHtml(item.getDescription()));
			}

			// Create an Open Graph action instance
			OpenGraphAction action = OpenGraphAction.Factory.createForPost(fbShareNewsActionKey);
			action.setProperty(FB_SHARE_NEWS_OBJECT_TYPE, post);
			if (selectedFriends.size() > 0)
			{
				action.setTags(facebookFriends);
			}

			// Initialize Dialog Builder
			FacebookDialog.OpenGraphActionDialogBuilder builder = new FacebookDialog.OpenGraphActionDialogBuilder(getActivity(), action, FB_SHARE_NEWS_OBJECT_TYPE);
			shareDialog = builder.setFragment(this).build();
		}

		// Registering the pending call lets uiHelper.onActivityResult match the dialog's result to
		// the callback below.
		uiHelper.trackPendingDialogCall(shareDialog.present());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// With allowLoginUI false only a session that can open without showing login UI is opened;
		// on each resume the callback may load the friends again.
		Session.openActiveSession(getActivity(), false, callback);
		uiHelper.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Rebuilds the tag text after a configuration change.
		updateFriendTagItems();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback()
		{
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
			{
				Log.d(TAG, String.format("Error: %s", error.toString()));
				Toast.makeText(getActivity(), getResources().getString(R.string.post_error) + error.toString(), Toast.LENGTH_SHORT).show();

				getActivity().finish();
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
			{
				Log.d(TAG, "Success!");

				String completionGesture = FacebookDialog.getNativeDialogCompletionGesture(data);
				// A null or "cancel" gesture keeps the screen open so the user can retry; any
				// other gesture counts as posted.
				if (completionGesture == null || completionGesture.equals("cancel"))
				{
					// do nothing
				}
				else
				{
					Toast.makeText(getActivity(), getResources().getString(R.string.post_success), Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}
			}
		});
	}
	
	/**
	 * Records the share target, the content id only when it is exactly 24 characters, the category
	 * when present, and the number of selected friends, under the event name from the intent.
	 */
	private void ShareTracking()
	{
		// Tracking
		Properties p = new Properties();
		p.put("shareTo", "com.facebook.katana");
		if (item != null && item.getContentId() != null && item.getContentId().length() == 24)
		{
			p.put("contentId", item.getContentId());
		}
		if (item != null && item.getItemCategory() != null)
		{
			p.put("contentType", item.getItemCategory());
		}			
		p.put("tagFriends", Integer.valueOf(listAdapter.getSelectedFriendIds().size()));		
		TrackingProvider.track(trackEvent, p);
	}
}
