/*
 * Lets the user split news sections between a selected grid and an unselected grid, then saves the
 * choice to preferences, posts it to the backend and reports it to tracking. onCreate reads the
 * arguments and onCreateView calls initData to build both lists. Each grid's click handler adds
 * the section to the other adapter and, 50 ms later, slides a bitmap snapshot of the cell across
 * an overlay on the decor view. When the animation ends, remove() is called on the source adapter;
 * isSectionMove blocks new moves while an animation runs. In the first-run flow the Next button
 * saves through updatePrefSectionChange, which starts updateBackendSectionChange on a pool thread.
 */
package com.melmevel.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevel.R;
import com.melmevel.activity.WelcomeActivity;
import com.melmevel.adapters.DragSectionAdapter;
import com.melmevel.adapters.MoreSectionAdapter;
import com.melmevel.adapters.WelcomePagerAdapter;
import com.melmevel.api.EumakhApi;
import com.melmevel.api.TrackingProvider;
import com.melmevel.data.SectionDataHelper;
import com.melmevel.model.NewsSection;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.UsageStatsUtils;
import com.melmevel.widget.DragSectionGridView;
import com.melmevel.widget.MoreSectionGridView;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SectionChooserFragment extends Fragment {
	private static final String TAG = "SectionChooserFragment";

	public static final String ARGS_PRESELECTED_SECTIONS = "ARGS_PRESELECTED";
	public static final String ARGS_FIRST_SECTION_CHOOSER = "ARGS_FIRST_SECTION_CHOOSER";

	/**
	 * Set in onCreate, so getInstance returns the most recently created fragment, or null before
	 * any onCreate has run.
	 */
	private static SectionChooserFragment instance;

	/**
	 * True from animation start to animation end; both click handlers ignore taps while it is set,
	 * so only one section moves at a time.
	 */
	private boolean isSectionMove = false;
	/**
	 * Read from the arguments; when true the tip and Back/Next buttons are shown and the "Shown
	 * Section Chooser Page" event is not sent.
	 */
	private boolean firstSectionChooser = false;

	private LinearLayout sectionBtnLayout;
	private TextView sectionTip;
	private DragSectionGridView gridDragSection;
	private DragSectionAdapter mDragSectionAdapter;
	private List<NewsSection> mDragSectionList;

	private MoreSectionGridView gridMoreSection;
	private MoreSectionAdapter mMoreSectionAdapter;
	private List<NewsSection> mMoreSectionList;

	/**
	 * Section ids passed in the arguments; null makes initData load the stored selection from the
	 * helper instead.
	 */
	private List<String> mPreSelectedSectionIds;

	private SectionDataHelper sectionDataHelper;

	public static SectionChooserFragment getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundleArgs = getArguments();
		if (bundleArgs != null) {
			firstSectionChooser = bundleArgs.getBoolean(ARGS_FIRST_SECTION_CHOOSER);
			mPreSelectedSectionIds = bundleArgs.getStringArrayList(ARGS_PRESELECTED_SECTIONS);
		}
		if (!firstSectionChooser) {
			TrackingProvider.track("Shown Section Chooser Page");
		}
		instance = this;
	}

	/**
	 * Fills both lists before the adapters are built. With preselected ids, the selected list
	 * follows the ids' order and the unselected list is every section minus those equal to a
	 * preselected one. Example: all sections A,B,C,D and ids [C,A] give selected C,A and
	 * unselected B,D.
	 */
	private void initData() {
		sectionDataHelper = SectionDataHelper.getInstance();
		if (mPreSelectedSectionIds == null) {
			// no preSelected sections, sync with Pref data.
			mDragSectionList = sectionDataHelper.getSelectedSections();
			mMoreSectionList = sectionDataHelper.getUnselectedSections();
		} else {
			// there are preSelected sections
			List<NewsSection> preSelectedSections = new ArrayList<NewsSection>();
			for (String selectedSectionId : mPreSelectedSectionIds) {
				preSelectedSections.add(sectionDataHelper.getSectionFromId(selectedSectionId));
			}
			// set the preSelected sections as selected
			mDragSectionList = new ArrayList<NewsSection>();
			mDragSectionList.addAll(preSelectedSections);
			// set all other sections as unSelected
			mMoreSectionList = sectionDataHelper.getAllNewsSections();

			// collect the matches first, then remove them from the original list
			List<NewsSection> tobeRemoved = new ArrayList<NewsSection>();
			for (NewsSection moreSection : mMoreSectionList) {
				for (NewsSection selectedSection : preSelectedSections) {
					if (moreSection.equals(selectedSection)) {
						tobeRemoved.add(moreSection);
					}
				}
			}
			mMoreSectionList.removeAll(tobeRemoved);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View mView = inflater.inflate(R.layout.section_chooser_fragment, null);
		// Must run before the adapters below are created, because they are handed these two lists.
		initData();
		// selected sections
		gridDragSection = (DragSectionGridView) mView.findViewById(R.id.drag_section_grid);
		mDragSectionAdapter = new DragSectionAdapter(getActivity(), mDragSectionList);
		gridDragSection.setAdapter(mDragSectionAdapter);
		gridDragSection.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
				// Position 0 is never moved out, so the first selected section stays selected;
				// updateBackendSectionChange also skips that first entry.
				if (isSectionMove == false && (position > 0) ) {
					// A snapshot of the tapped cell is what actually flies across the screen; the
					// real cell stays in its grid until the adapters update.
					final ImageView moveImageView = getView(view);
					if (moveImageView != null) {
						LinearLayout sectionLayout = (LinearLayout) view.findViewById(R.id.section_item_layout);
						final int[] startLocaltion = new int[2];
						sectionLayout.getLocationInWindow(startLocaltion);
						final NewsSection section = ((DragSectionAdapter)parent.getAdapter()).getItem(position);
						// The section is added to the target grid at once but kept hidden, so the
						// animation has a cell to land on; onAnimationEnd makes it visible again.
						mMoreSectionAdapter.setVisible(false);
						mMoreSectionAdapter.addItem(section);
						// The delay gives the target grid time to lay out the added item, whose
						// cell (the last visible child) supplies the animation's end point.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									int[]endLocaltion = new int[2];
									// get location of the target view
									gridMoreSection.getChildAt(gridMoreSection.getLastVisiblePosition())
											.getLocationInWindow(endLocaltion);
									MoveAnim(moveImageView, startLocaltion, endLocaltion, section, gridDragSection);
									mDragSectionAdapter.setRemove(position);
								} catch (Exception e) {
								}

							}
						}, 50L);
						// Tracked when tapped, before the animation has finished.
						Properties propertiesObj = new Properties();
						propertiesObj.put("Removed Section", section.getId());
						TrackingProvider.track("Change Section", propertiesObj);
					}
				}
			}
		});
		// more sections
		gridMoreSection = (MoreSectionGridView) mView.findViewById(R.id.more_section_grid);
		mMoreSectionAdapter = new MoreSectionAdapter(getActivity(), mMoreSectionList);
		gridMoreSection.setAdapter(mMoreSectionAdapter);
		gridMoreSection.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
				// Unlike the selected grid, every position here may be moved, including the first.
				if (isSectionMove == false) {
					final ImageView moveImageView = getView(view);
					if (moveImageView != null) {
						LinearLayout sectionLayout = (LinearLayout) view.findViewById(R.id.section_item_layout);
						final int[] startLocaltion = new int[2];
						sectionLayout.getLocationInWindow(startLocaltion);
						final NewsSection section = ((MoreSectionAdapter)parent.getAdapter()).getItem(position);
						mDragSectionAdapter.setVisible(false);
						mDragSectionAdapter.addItem(section);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									int[] endLocaltion = new int[2];
									gridDragSection
											.getChildAt(gridDragSection.getLastVisiblePosition())
											.getLocationInWindow(endLocaltion);
									MoveAnim(moveImageView, startLocaltion, endLocaltion, section, gridMoreSection);
									mMoreSectionAdapter.setRemove(position);
								} catch (Exception e) {
								}
							}
						}, 50L);
						Properties propertiesObj = new Properties();
						propertiesObj.put("Added Section", section.getId());
						TrackingProvider.track("Change Section", propertiesObj);
					}
				}
			}
		});
		// Looked up in the host activity rather than this fragment's view; only the Back button
		// uses it.
		final ViewPager mViewPager = (ViewPager) getActivity().findViewById(R.id.viewpager_welcome);
		sectionTip = (TextView) mView.findViewById(R.id.section_tip_layout);
		sectionBtnLayout = (LinearLayout) mView.findViewById(R.id.section_button_layout);
		if (firstSectionChooser) {
			sectionTip.setVisibility(View.VISIBLE);
			sectionBtnLayout.setVisibility(View.VISIBLE);
			TextView btnBack = (TextView) mView.findViewById(R.id.btnBack);
			btnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(WelcomePagerAdapter.PAGER_INDEX_LANGUAGE, true);
				}
			});
			TextView btnNext = (TextView) mView.findViewById(R.id.btnNext);
			btnNext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// At least two selected sections are required. Example: with only the
						// fixed first section selected, size is 1 and the toast is shown instead
						// of moving on.
						if (mDragSectionList.size() > 1) {
							// This is where the whole app can set the real initial variables
							// to count for first launch number of times.
							UsageStatsUtils.getInstance().refreshFirstLaunchTimes();
							// The choice is saved before the welcome flow advances to its next
							// page.
							updatePrefSectionChange(true);
							((WelcomeActivity) getActivity()).nextPage();
						} else {
							Toast toast = Toast.makeText(getActivity(), R.string.section_chooser_one_more,
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
							toast.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			sectionTip.setVisibility(View.GONE);
			sectionBtnLayout.setVisibility(View.GONE);
		}
		return mView;
	}

	/**
	 * move view animation
	 * 
	 * @param moveView
	 * @param startLocaltion start position
	 * @param endLocaltion destination position
	 * @param moveSection the section to be move
	 */
	private void MoveAnim(View moveView, int[] startLocaltion, int[] endLocaltion, final NewsSection moveSection,
			final GridView clickGridView) {
		// The snapshot's own window location becomes its margins inside the overlay, see
		// getMoveView.
		int[] initLocaltion = new int[2];
		moveView.getLocationInWindow(initLocaltion);
		final ViewGroup moveViewGroup = getMoveViewGroup();
		final View mMoveView = getMoveView(moveViewGroup, moveView, initLocaltion);
		// From and to values are pixel offsets from the view's laid-out position, here the window
		// coordinates of the start cell and the target cell.
		TranslateAnimation moveAnimation = new TranslateAnimation(startLocaltion[0], endLocaltion[0],
				startLocaltion[1], endLocaltion[1]);
		moveAnimation.setDuration(300L);
		AnimationSet moveAnimationSet = new AnimationSet(true);
		// The view is not left at the end position; it is taken out of the overlay in
		// onAnimationEnd anyway.
		moveAnimationSet.setFillAfter(false);
		moveAnimationSet.addAnimation(moveAnimation);
		mMoveView.startAnimation(moveAnimationSet);
		moveAnimationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// user cannot action drag section, when animation is running
				isSectionMove = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Only after the flight do the adapters change: the target shows its hidden item
				// and the source drops the item marked with setRemove.
				moveViewGroup.removeView(mMoveView);
				// notify drag section and more sections gridview changing
				if (clickGridView instanceof DragSectionGridView) {
					mMoreSectionAdapter.setVisible(true);
					mMoreSectionAdapter.notifyDataSetChanged();
					mDragSectionAdapter.remove();
				} else {
					mDragSectionAdapter.setVisible(true);
					mDragSectionAdapter.notifyDataSetChanged();
					mMoreSectionAdapter.remove();
				}
				isSectionMove = false; // restore states
			}
		});
	}

	/**
	 * Create a full screen layout here, the top layout is used for moving item here, new a linearlayout used to set position later
	 * 
	 * @return the layout added to the decor view
	 */
	private ViewGroup getMoveViewGroup() {
		// A new full-size layout is added to the decor view on each move, so the snapshot can be
		// drawn over the whole window rather than clipped to one grid.
		ViewGroup moveViewGroup = (ViewGroup) getActivity().getWindow().getDecorView();
		LinearLayout moveLinearLayout = new LinearLayout(getActivity());
		moveLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		moveViewGroup.addView(moveLinearLayout);
		return moveLinearLayout;
	}

	/**
	 * add moving item view here
	 * 
	 * @param viewGroup
	 * @param view
	 * @param initLocation
	 * @return the added view
	 */
	private View getMoveView(ViewGroup viewGroup, View view, int[] initLocation) {
		// Margins inside the full-window layout place the snapshot at the given window coordinates
		// before the translation starts.
		int x = initLocation[0];
		int y = initLocation[1];
		viewGroup.addView(view);
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mLayoutParams.leftMargin = x;
		mLayoutParams.topMargin = y;
		view.setLayoutParams(mLayoutParams);
		return view;
	}

	/**
	 * get click item view and convert into imageview
	 * 
	 * @param view
	 * @return an ImageView showing a snapshot of the given view
	 */
	private ImageView getView(View view) {
		// Dropping the old cache first makes the cell be redrawn, so the snapshot matches what is
		// on screen now.
		view.destroyDrawingCache();
		view.setDrawingCacheEnabled(true);
		Bitmap cache = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);
		ImageView iv = new ImageView(getActivity());
		iv.setImageBitmap(cache);
		return iv;
	}

	/**
	 * Reads both lists back from the adapters, which hold the result of moves and drag reordering.
	 * Tracking names: order changed on first run gives "Updated sections at first time flow",
	 * order changed later gives "Updated sections", unchanged on first run gives "Setup sections
	 * at first time flow", and unchanged later sends no event. Any exception is printed and the
	 * rest of the steps are skipped.
	 */
	public void updatePrefSectionChange(boolean isFirstTime) {
		try {
			// Reassigned before updateBackendSectionChange, whose task reads the mDragSectionList
			// field when it runs.
			mDragSectionList = mDragSectionAdapter.getDragSectionList();
			mMoreSectionList = mMoreSectionAdapter.getMoreSectionList();
			// Both lists go to preferences together, so the stored selected and unselected sets
			// match.
			sectionDataHelper.saveSelectedToPref(mDragSectionList, mMoreSectionList);
			updateBackendSectionChange();
			// call Tracking Api
			ArrayList<String> sectionIds = new ArrayList<String>();
			for (NewsSection section : mDragSectionList) {
				sectionIds.add(section.getId());
			}
			String trackName = "";
			if (mDragSectionAdapter.isOrderChanged()) {
				if (isFirstTime) {
					trackName = "Updated sections at first time flow";
				} else {
					trackName = "Updated sections";
				}
			} else if (isFirstTime) {
				trackName = "Setup sections at first time flow";
			}
			// An empty name means the unchanged, not-first-time case, which is not tracked.
			if (trackName.equals("") == false) {
				Properties propertiesObj = new Properties();
				propertiesObj.put("selectedSections", TextUtils.join(",", sectionIds));
				TrackingProvider.track(trackName, propertiesObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the request on a pool thread and posts it. The task reads mDragSectionList at run
	 * time, not at the moment this method is called.
	 */
	public void updateBackendSectionChange() {
		Runnable updateRunnable = new Runnable() {
			public void run() {
				// join selected sections by comma, skipping the first one.
				StringBuilder params = new StringBuilder("categories=");
				// Example: selected A,B,C gives "categories=B,C"; with a single selected section
				// the loop never runs and the string is just "categories=".
				for (int i = 1; i < mDragSectionList.size(); i++) {
					params.append(mDragSectionList.get(i).getId());
					if(i != (mDragSectionList.size()-1)){
						params.append(",");
					}
				}
				String paramString = params.toString();

				try {
					// The response is only logged; a failed request is printed and not retried.
					JSONObject response = new EumakhApi().postUser(paramString);
					Log.d(TAG, "change sections to this: " + paramString + ", response" + response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		ThreadPoolManager.startApiRequestTask(updateRunnable);
	}
}
