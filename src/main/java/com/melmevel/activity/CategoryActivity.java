/*
 * Main feed screen. onCreate finds the views, hooks fragment creation and page changes to a feed's
 * first load, reads the launch extras and calls setupSections. setupSections builds the pager
 * adapter, one TabFragment per page in the tab strip (tagged "tab:" plus its index) and the
 * section drop-down list. selectTab and getCurrentFeedFragment later find fragments again by their
 * tags. The static instance lets other classes reach the screen. The feed-update receiver is
 * registered only between onResume and onPause. Registered touch listeners see every touch before
 * the views do.
 */
package com.melmevel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.adapters.ActionbarSectionListAdapter;
import com.melmevel.adapters.ActionbarSettingsListAdapter;
import com.melmevel.adapters.TabPagerAdapter;
import com.melmevel.api.TrackingProvider;
import com.melmevel.data.SectionDataHelper;
import com.melmevel.events.SignInSuccessEvent;
import com.melmevel.events.SubscribedSectionEvent;
import com.melmevel.events.UnsubscribedSectionEvent;
import com.melmevel.fragments.CategoryFlipFragment;
import com.melmevel.fragments.ChatThreadsListFragment;
import com.melmevel.fragments.TabFragment;
import com.melmevel.model.NewsSection;
import com.melmevel.model.Tab;
import com.melmevel.services.FeedService;
import com.melmevel.utils.InviteFriendModuleUtils;
import com.melmevel.utils.ReviewModuleUtils;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.TooltipUtils;
import com.melmevel.utils.TutorialUtils;
import com.melmevel.utils.UserAccount;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The main screen: one flip feed per selected section in a pager under a strip of section tabs,
 * with the section and settings drop-down lists and the discussion lists in the action bar.
 */
public class CategoryActivity extends BaseActivity {
	public static final String EXTRA_SECTION_CHANGE = "SECTION_CHANGE";
	public static final String EXTRA_SECTION_IDS = "SECTION_IDS";
	public static final String EXTRA_REFERRER = "REFERRER";

	/**
	 * Set in onCreate and onResume and cleared in onDestroy only if it still points here, so a
	 * second screen of this class (opened by goToSection) keeps its reference when an older one is
	 * destroyed.
	 */
	private static CategoryActivity instance;

	/** Screen width in pixels, set when the screen is created. */
	public static int screenWidth;

	/** Set when the sections may have changed; the tabs are rebuilt on the next resume. */
	public boolean checkSectionChange = false;

	/**
	 * Gets every touch on the screen first; returning true consumes it.
	 */
	public interface MyOnTouchListener {
		/**
		 * Returning true consumes the event, so later listeners and the views do not receive it.
		 */
		boolean onTouch(MotionEvent ev);
	}

	/**
	 * Kept in registration order; dispatchTouchEvent asks them in that order.
	 */
	private final List<MyOnTouchListener> touchListeners = new ArrayList<MyOnTouchListener>();

	private ViewPager mainPager;
	private TabPagerAdapter mainPagerAdapter;
	private LinearLayout tabStrip;
	private ProgressBar feedProgress;
	private TextView offlineBanner;
	private ListView sectionList;
	private ListView settingsList;
	private View discussionPanel;
	private MenuItem createChatItem;
	/**
	 * Connection state at the previous checkOfflineMode call, used to detect the change from
	 * offline to online.
	 */
	private boolean offline = false;

	private final BroadcastReceiver feedUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as 0, and only a positive count on a feed page triggers the
			// reload.
			int newItems = intent.getIntExtra(FeedService.ARGS_UPDATE_FEEDS, 0);
			CategoryFlipFragment fragment = getCurrentFeedFragment();
			if (newItems > 0 && fragment != null) {
				fragment.loadUpdateFeeds();
				fragment.goToNewFeeds();
			}
		}
	};

	public static CategoryActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		setContentView(R.layout.category_activity);

		mainPager = (ViewPager) findViewById(R.id.mainPager);
		tabStrip = (LinearLayout) findViewById(R.id.tab_strip);
		feedProgress = (ProgressBar) findViewById(R.id.feed_progress);
		offlineBanner = (TextView) findViewById(R.id.offline_banner);
		sectionList = (ListView) findViewById(R.id.section_list);
		settingsList = (ListView) findViewById(R.id.settings_list);
		discussionPanel = findViewById(R.id.discussion_panel);
		settingsList.setAdapter(new ActionbarSettingsListAdapter(this));
		setupDiscussionPanel();

		// the section on screen loads its cached feed, or the server's, once its view exists; a
		// feed load drops the loads still queued, so the pages beside it wait until they are shown
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
				// Only the fragment of the section on screen loads. Before the adapter exists
				// getSelectedCategory is null and the equals test fails, and itemTypeFilter must
				// be non-null for the test to run.
				if (f instanceof CategoryFlipFragment && ((CategoryFlipFragment) f).itemTypeFilter.equals(getSelectedCategory())) {
					startFirstLoad((CategoryFlipFragment) f);
				}
			}
		}, false);
		// A newly shown page loads only if its feed is still empty; see startFirstLoad.
		mainPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
				startFirstLoad(getCurrentFeedFragment());
				showFeedTutorial();
			}
		});

		Intent intent = getIntent();
		// The refresh must come before setupSections, which reads the selected sections.
		if (intent.getBooleanExtra(EXTRA_SECTION_CHANGE, false)) {
			SectionDataHelper.getInstance().refresh();
		}
		// a notification's referrer, as the content pager keeps it
		if (intent.getStringExtra(ContentViewActivity.ARGS_APP_REFERRER) != null) {
			EumakhApplication.getApplication(this).setAppReferrer(intent.getStringExtra(ContentViewActivity.ARGS_APP_REFERRER));
		}
		// goToSection sets this when it opens a screen for a single section.
		if (intent.getStringExtra(EXTRA_REFERRER) != null) {
			Properties props = new Properties();
			props.put("referrer", intent.getStringExtra(EXTRA_REFERRER));
			TrackingProvider.track("Opened sections", props);
		}
		// Without EXTRA_SECTION_IDS the extra is null and the adapter is built from the selected
		// sections.
		setupSections(intent.getStringArrayExtra(EXTRA_SECTION_IDS));

		// Needed for the onEventMainThread handlers; onDestroy unregisters it.
		EventBus.getDefault().register(this);
		checkOfflineMode();

		// the rate prompt comes first; the invite prompt once the rate prompt has been answered
		if (ReviewModuleUtils.displayReviewModule()) {
			ReviewModuleUtils.showFlowDialog(this);
		} else if (ReviewModuleUtils.getReviewFlowDialogChoice() != -1 && InviteFriendModuleUtils.displayInviteModule()) {
			InviteFriendModuleUtils.showFlowDialog(this);
		} else {
			showFeedTutorial();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// the tab headers have their views once the screen starts
		selectTab(mainPager.getCurrentItem());
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		// Registered only while resumed, so update broadcasts sent while paused are not received;
		// onPause unregisters it.
		registerReceiver(feedUpdateReceiver, new IntentFilter(FeedService.UPDATE_FEEDS_NOTIFICATION));
		// The flag is cleared before the rebuild. setupSections(null) uses the selected sections,
		// so a screen opened for given section ids switches to the selected ones.
		if (checkSectionChange) {
			checkSectionChange = false;
			setupSections(null);
		}
	}

	@Override
	protected void onPause() {
		unregisterReceiver(feedUpdateReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Builds the pager and the tab strip for the given sections, or the selected ones.
	 */
	private void setupSections(String[] sectionIds) {
		// Given ids build a pager for just those sections; null builds one for the selected
		// sections.
		mainPagerAdapter = sectionIds != null
				? new TabPagerAdapter(this, getSupportFragmentManager(), sectionIds)
				: new TabPagerAdapter(this, getSupportFragmentManager());
		mainPager.setAdapter(mainPagerAdapter);

		// The old tab views and TabFragments are removed in the same transaction that adds the new
		// ones, so each "tab:" tag refers to one fragment. getFragments may return null, which is
		// treated as an empty list.
		tabStrip.removeAllViews();
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (Fragment old : getSupportFragmentManager().getFragments() == null ? new ArrayList<Fragment>()
				: getSupportFragmentManager().getFragments()) {
			if (old instanceof TabFragment) {
				transaction.remove(old);
			}
		}
		for (int i = 0; i < mainPagerAdapter.getCount(); i++) {
			Tab tab = mainPagerAdapter.getTabAt(i);
			LinearLayout holder = new LinearLayout(this);
			// Each holder needs its own id so transaction.add can place a fragment in it.
			holder.setId(View.generateViewId());
			tabStrip.addView(holder);
			transaction.add(holder.getId(), TabFragment.newInstance(i, tab.getId(), tab.getTitle(),
					tab.getTabSelected(), tab.getTabUnselected()), "tab:" + i);
		}
		// commitNow applies the transaction before the next line, so selectTab finds the new
		// fragments by tag. Fragments whose views do not exist yet are skipped there and handled
		// by the call in onStart.
		transaction.commitNow();
		selectTab(mainPager.getCurrentItem());

		// The drop-down list is a "my sections" header, the selected sections, and, only if any
		// remain, a "more sections" header with the unselected ones. Headers are NewsSection
		// objects with null fields and header text.
		List<NewsSection> sections = new ArrayList<NewsSection>();
		NewsSection mine = new NewsSection(null, null, null);
		mine.setHeader(getString(R.string.my_sections));
		sections.add(mine);
		sections.addAll(SectionDataHelper.getInstance().getSelectedSections());
		List<NewsSection> unselected = SectionDataHelper.getInstance().getUnselectedSections();
		if (!unselected.isEmpty()) {
			NewsSection more = new NewsSection(null, null, null);
			more.setHeader(getString(R.string.more_sections));
			sections.add(more);
			sections.addAll(unselected);
		}
		sectionList.setAdapter(new ActionbarSectionListAdapter(this, sections));
	}

	/**
	 * The strip's child count equals the page count after setupSections; fragments without a view
	 * are skipped.
	 */
	private void selectTab(int position) {
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			Fragment f = getSupportFragmentManager().findFragmentByTag("tab:" + i);
			if (f instanceof TabFragment && f.getView() != null) {
				if (i == position) {
					((TabFragment) f).setTabSelected();
				} else {
					((TabFragment) f).setTabUnselected();
				}
			}
		}
	}

	private void startFirstLoad(CategoryFlipFragment feed) {
		// Only a feed whose list exists and is empty loads, so a feed that already has items is
		// not reloaded when shown again.
		if (feed != null && feed.feedsItems != null && feed.feedsItems.isEmpty()) {
			feed.loadUpdateFeeds();
			feed.completeLoadCachedFeeds();
		}
	}

	private CategoryFlipFragment getCurrentFeedFragment() {
		// Uses the tag form "android:switcher:" plus the pager id and position; the result is null
		// when no fragment has that tag or it is not a feed.
		Fragment f = getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + mainPager.getId() + ":" + mainPager.getCurrentItem());
		return f instanceof CategoryFlipFragment ? (CategoryFlipFragment) f : null;
	}

	public TabPagerAdapter getMainPagerAdapter() {
		return mainPagerAdapter;
	}

	public String getSelectedCategory() {
		// Null until setupSections has created the adapter.
		return mainPagerAdapter == null ? null : mainPagerAdapter.getSectionId(mainPager.getCurrentItem());
	}

	public void refreshCurrentSection() {
		CategoryFlipFragment fragment = getCurrentFeedFragment();
		if (fragment != null) {
			fragment.loadFeedsFromServer(CategoryFlipFragment.FEED_LOAD_TYPE_REFRESH);
		}
	}

	/**
	 * Shows the section's tab; a section that has no tab opens in a screen of its own.
	 *
	 * @param fromFeed whether a card of the feed asked for it, rather than the section list
	 */
	public void goToSection(String sectionId, boolean fromFeed) {
		// Tracked before the move, with "feed" or "section list" as the referrer.
		Properties props = new Properties();
		props.put("categoryId", sectionId);
		props.put("referrer", fromFeed ? "feed" : "section list");
		TrackingProvider.track("Changed section", props);

		closeDiscussions();
		// An index of 0 or more means the section has a page here. Otherwise a section known to
		// SectionDataHelper opens in a new screen with only that id, and an unknown id changes
		// nothing beyond the tracking.
		int index = mainPagerAdapter.getSectionIndex(sectionId);
		if (index >= 0) {
			mainPager.setCurrentItem(index, true);
		} else if (SectionDataHelper.getInstance().getSectionFromId(sectionId) != null) {
			Intent intent = new Intent(this, CategoryActivity.class);
			intent.putExtra(EXTRA_SECTION_IDS, new String[] { sectionId });
			intent.putExtra(EXTRA_REFERRER, fromFeed ? "feed" : "section list");
			startActivity(intent);
		}
	}

	public void toggleActionbarSettingsList(boolean show) {
		// The two drop-down lists are exclusive: showing one hides the other, and its adapter is
		// refreshed before it appears.
		if (show) {
			sectionList.setVisibility(View.GONE);
			((ActionbarSettingsListAdapter) settingsList.getAdapter()).notifyDataSetChanged();
		}
		settingsList.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void toggleActionbarSectionList(boolean show) {
		if (show) {
			settingsList.setVisibility(View.GONE);
			((ActionbarSectionListAdapter) sectionList.getAdapter()).notifyDataSetChanged();
		}
		sectionList.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Redoes the work that depends on the user's e-mail once it is known: the sections are asked
	 * for again with it.
	 */
	public void runUserEmailRelatedTasks() {
		// Null before the first setupSections, when there is nothing to refresh.
		if (mainPagerAdapter != null) {
			mainPagerAdapter.refreshAll();
		}
	}

	/**
	 * The discussion lists are asked for again once the signed-in user's id is stored.
	 */
	public void onEventMainThread(SignInSuccessEvent event) {
		// Refreshes only while the discussion panel is shown and a list fragment exists.
		if (discussionPanel.getVisibility() == View.VISIBLE && ChatThreadsListFragment.getInstance() != null) {
			ChatThreadsListFragment.getInstance().refreshList();
		}
	}

	/**
	 * Shows the offline banner while there is no network, and refreshes the section on return.
	 */
	public void checkOfflineMode() {
		boolean connected = SettingsUtils.getInstance().checkNetworkConnected();
		offlineBanner.setVisibility(connected ? View.GONE : View.VISIBLE);
		// Refreshes only on the change from offline to online. For example, a first call while
		// connected leaves offline false and does not refresh; a later call without network sets
		// offline true, and the next connected call refreshes.
		if (connected && offline) {
			refreshCurrentSection();
		}
		offline = !connected;
	}

	public void registerMyOnTouchListener(MyOnTouchListener listener) {
		touchListeners.add(listener);
	}

	public void unregisterMyOnTouchListener(MyOnTouchListener listener) {
		touchListeners.remove(listener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Iterates over a copy so a listener can unregister itself during dispatch; the first
		// listener to return true consumes the event.
		for (MyOnTouchListener listener : new ArrayList<MyOnTouchListener>(touchListeners)) {
			if (listener.onTouch(ev)) {
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/*
	 * Progress of a feed load; the bar follows the section on screen.
	 */
	public void progressIndeterminateStart() {
		// Unlike the calls below, this takes no section and shows the bar whatever section is on
		// screen.
		feedProgress.setIndeterminate(true);
		feedProgress.setVisibility(View.VISIBLE);
	}

	public void progressDeterminateStart(int max, String section) {
		// Loads of sections not on screen leave the bar untouched.
		if (section != null && section.equals(getSelectedCategory())) {
			feedProgress.setIndeterminate(false);
			feedProgress.setMax(max);
			feedProgress.setProgress(0);
			feedProgress.setVisibility(View.VISIBLE);
		}
	}

	public void progressDeterminateProgress(int progress, String section) {
		if (section != null && section.equals(getSelectedCategory())) {
			// Treats progress as a zero-based index; with max 10, the item at index 9 sets 10, a
			// full bar.
			feedProgress.setProgress(progress + 1);
		}
	}

	public void progressStop(String section) {
		// A null section hides the bar whichever section is shown.
		if (section == null || section.equals(getSelectedCategory())) {
			feedProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * A subscription change rebuilds the pager, tabs and section list from the selected sections.
	 */
	public void onEventMainThread(SubscribedSectionEvent event) {
		setupSections(null);
	}

	public void onEventMainThread(UnsubscribedSectionEvent event) {
		setupSections(null);
	}

	/**
	 * Shows the feed tutorials, one at a time and each once: top stories on its section, then
	 * flipping, then changing section.
	 */
	private void showFeedTutorial() {
		// The else-if chain shows at most one tutorial per call. The section-change tutorial needs
		// more than one page, and mainPagerAdapter must already exist, as it does after
		// setupSections.
		if ("top-stories".equals(getSelectedCategory())
				&& !TooltipUtils.getTooltipShowed(TooltipUtils.PREF_KEY_TOOLTIP_SHOWED_FEED_TOP_STORIES)) {
			TutorialUtils.setupFeedTutorial(this, TutorialUtils.FEED_TOP_STORIES);
		} else if (!TooltipUtils.getTooltipShowed(TooltipUtils.PREF_KEY_TOOLTIP_SHOWED_FEED_FLIP)) {
			TutorialUtils.setupFeedTutorial(this, TutorialUtils.FEED_FLIP);
		} else if (mainPagerAdapter.getCount() > 1
				&& !TooltipUtils.getTooltipShowed(TooltipUtils.PREF_KEY_TOOLTIP_SHOWED_FEED_SECTION_CHANGE)) {
			TutorialUtils.setupFeedTutorial(this, TutorialUtils.FEED_SECTION_CHANGE);
		}
	}

	/*
	 * Discussions: the public lists (popular or latest), the user's own and the private ones.
	 */
	private static final int[] DISCUSSION_HEADER_IDS = { R.id.discussion_popular, R.id.discussion_latest,
			R.id.discussion_mine, R.id.discussion_friends };

	private void setupDiscussionPanel() {
		// Header i is tied to discussion tab i in the order of DISCUSSION_HEADER_IDS.
		for (int i = 0; i < DISCUSSION_HEADER_IDS.length; i++) {
			final int index = i;
			findViewById(DISCUSSION_HEADER_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDiscussions(index);
					selectDiscussionHeader(index);
				}
			});
		}
	}

	/**
	 * Bolds the header of the discussion list shown: 0 popular, 1 latest, 2 the user's own, 3 private.
	 */
	public void selectDiscussionHeader(int tab) {
		for (int i = 0; i < DISCUSSION_HEADER_IDS.length; i++) {
			((TextView) findViewById(DISCUSSION_HEADER_IDS[i])).setTypeface(null, i == tab ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	/**
	 * @param tab 0 popular, 1 latest, 2 the user's own, 3 private
	 */
	private void showDiscussions(int tab) {
		// Tabs 0 and 1 share the latest-threads type and differ only by filter; for example, tab 1
		// gives THREADS_TYPE_LATEST with filter 1, and tab 3 gives THREADS_TYPE_FRIENDS.
		int threadsType = tab < 2 ? ChatThreadsListFragment.THREADS_TYPE_LATEST
				: tab == 2 ? ChatThreadsListFragment.THREADS_TYPE_MINE : ChatThreadsListFragment.THREADS_TYPE_FRIENDS;
		discussionPanel.setVisibility(View.VISIBLE);
		if (createChatItem != null) {
			createChatItem.setVisible(true);
		}
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.discussion_container);
		// A fragment of the same type is reused: the public list gets the new filter and the
		// others reload. This needs the fragment's arguments, which every fragment placed here by
		// this method has.
		if (current != null && current.getArguments().getInt(ChatThreadsListFragment.THREADS_TYPE) == threadsType) {
			if (threadsType == ChatThreadsListFragment.THREADS_TYPE_LATEST) {
				((ChatThreadsListFragment) current).updateDiscussionFilter(tab);
			} else {
				((ChatThreadsListFragment) current).refreshList();
			}
			return;
		}
		ChatThreadsListFragment fragment = new ChatThreadsListFragment();
		Bundle args = new Bundle();
		args.putInt(ChatThreadsListFragment.THREADS_TYPE, threadsType);
		fragment.setArguments(args);
		// commitNow attaches the fragment before the filter call below. A new fragment for tab 0
		// gets no filter call and uses the fragment's own default.
		getSupportFragmentManager().beginTransaction().replace(R.id.discussion_container, fragment).commitNow();
		if (tab == 1) {
			fragment.updateDiscussionFilter(1);
		}
	}

	/**
	 * Returns whether the panel was open and is now closed; onBackPressed relies on this.
	 */
	private boolean closeDiscussions() {
		if (discussionPanel.getVisibility() != View.VISIBLE) {
			return false;
		}
		discussionPanel.setVisibility(View.GONE);
		if (createChatItem != null) {
			createChatItem.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.category_menu, menu);
		createChatItem = menu.findItem(R.id.menu_create_chat);
		// The menu can be built after the panel is opened, so the create item matches the panel
		// here. Until then createChatItem is null, which is why other methods check it.
		createChatItem.setVisible(discussionPanel.getVisibility() == View.VISIBLE);
		final MenuItem searchItem = menu.findItem(R.id.menu_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				Intent intent = new Intent(CategoryActivity.this, SearchActivity.class);
				intent.putExtra(SearchActivity.EXTRA_SEARCH_TEXT, query);
				startActivity(intent);
				// Collapses the search field once the search screen has been started.
				MenuItemCompat.collapseActionView(searchItem);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false lets the SearchView handle typing itself.
				return false;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_sections) {
			toggleActionbarSectionList(sectionList.getVisibility() != View.VISIBLE);
		} else if (id == R.id.menu_settings) {
			toggleActionbarSettingsList(settingsList.getVisibility() != View.VISIBLE);
		} else if (id == R.id.menu_discussions) {
			toggleActionbarSectionList(false);
			toggleActionbarSettingsList(false);
			// Goes through the popular header's click listener, so the popular list is shown and
			// its header bolded, as for a tap.
			findViewById(R.id.discussion_popular).performClick();
		} else if (id == R.id.menu_top_shared) {
			startActivity(new Intent(this, TopSharedActivity.class));
		} else if (id == R.id.menu_create_chat) {
			// When the account check fails, no creation screen opens.
			if (UserAccount.getInstance().checkUserAccountValid(this, "native discussion create")) {
				startActivity(new Intent(this, ChatCreationActivity.class));
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back first closes any open drop-down list, then the discussion panel, and only then
		// leaves the screen.
		if (settingsList.getVisibility() == View.VISIBLE || sectionList.getVisibility() == View.VISIBLE) {
			toggleActionbarSettingsList(false);
			toggleActionbarSectionList(false);
		} else if (!closeDiscussions()) {
			super.onBackPressed();
		}
	}
}
