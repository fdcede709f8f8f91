/*
 * Shows one-time tutorial overlays as full-screen dialogs for the feed and content screens. A
 * setup method stores the caller's context and a new Dialog in shared static fields. feedTutorial
 * or contentTutorial then inflates the layout for the type and sets it as that dialog's content.
 * Back in the setup method, the window animation is chosen, the matching TooltipUtils flag is
 * marked, an event is tracked and the dialog is shown. dismissListener closes whatever dialog the
 * static field holds at click time.
 */
package com.melmevel.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.api.TrackingProvider;
import com.melmevel.widget.TooltipLayout;

public class TutorialUtils {
	/**
	 * Content types are 1 to 3 and feed types 10 to 13. Each setup method recognizes only its own
	 * range, and any other value shows nothing and records nothing.
	 */
	public static final int CONTENT_SHARE = 1;
	public static final int CONTENT_BACK = 2;
	public static final int CONTENT_BOOKMARK = 3;
	public static final int FEED_SHARE = 10;
	public static final int FEED_SECTION_CHANGE = 11;
	public static final int FEED_TOP_STORIES = 12;
	public static final int FEED_FLIP = 13;

	/**
	 * Event names sent to TrackingProvider when the matching tutorial is shown.
	 */
	public static final String CONTENT_SHARE_TUTORIAL = "Shown Content Share Tutorial";
	public static final String CONTENT_BACK_TUTORIAL = "Shown Content Back Tutorial";
	public static final String CONTENT_BOOKMARK_TUTORIAL = "Shown Content Save Article Tutorial";
	public static final String FEED_SHARE_TUTORIAL = "Shown Feed Share Tutorial";
	public static final String FEED_SECTION_CHANGE_TUTORIAL = "Shown Feed Change Section Tutorial";
	public static final String FEED_TOP_STORIES_TUTORIAL = "Shown Top Stories Tutorial";
	public static final String FEED_FLIP_TUTORIAL = "Shown Feed Flip";

	/**
	 * Shared by both setup methods, both builders and dismissListener; each setup call replaces
	 * it, so a dismiss click acts on the most recently created dialog.
	 */
	private static Dialog mTutorialDialog = null;

	/**
	 * Context of the latest setup call, used by the builders to inflate layouts and read strings.
	 */
	private static Context context;

	public static void setupFeedTutorial(Context mContext, int type) {
		try {
			context = mContext;
			// The dialog must exist before feedTutorial runs, because the builder sets its content
			// view on this field rather than creating a dialog of its own.
			mTutorialDialog = new Dialog(context, R.style.TutorialTheme);

			if (type == FEED_TOP_STORIES) {
				// Top stories gets a title-less, full-size, transparent, undimmed window.
				// requestFeature has to come before a content view is set, which is why this runs
				// before feedTutorial.
				Window window = mTutorialDialog.getWindow();
				window.requestFeature(Window.FEATURE_NO_TITLE);
				window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}

			// A null result for an unknown type replaces the dialog, so the block below is skipped
			// and no flag is written.
			mTutorialDialog = feedTutorial(type);

			if (mTutorialDialog != null) {
				switch (type) {
				case FEED_SHARE:
					// The flag is written when the dialog is about to show, not when the user
					// dismisses it.
					mTutorialDialog.getWindow().getAttributes().windowAnimations = R.style.TutorialTheme_Animation;
					TooltipUtils.setTooltipShowed(TooltipUtils.PREF_KEY_TOOLTIP_SHOWED_FEED_SHARE);
					TrackingProvider.track(FEED_SHARE_TUTORIAL);
					break;

				case FEED_SECTION_CHANGE:
					mTutorialDialog.getWindow().getAttributes().windowAnimations = R.style.TutorialTheme_Animation;
					TooltipUtils.setTooltipShowed(TooltipUtils.PREF_KEY_TOOLTIP_SHOWED_FEED_SECTION_CHANGE);
					TrackingProvider.track(FEED_SECTION_CHANGE_TUTORIAL);
					break;

				case FEED_TOP_STORIES:
					mTutorialDialog.getWindow().getAttributes().windowAnimations = R.style.TutorialTheme_Animation_Slide;
					TooltipUtils.setTooltipShowed(TooltipUtils.PREF_KEY_TOOLTIP_SHOWED_FEED_TOP_STORIES);
					TrackingProvider.track(FEED_TOP_STORIES_TUTORIAL);
					break;
				
				case FEED_FLIP:
					mTutorialDialog.getWindow().getAttributes().windowAnimations = R.style.TutorialTheme_Animation;
					TooltipUtils.setTooltipShowed(TooltipUtils.PREF_KEY_TOOLTIP_SHOWED_FEED_FLIP);
					TrackingProvider.track(FEED_FLIP_TUTORIAL);
					break;
				}

				// show comes after windowAnimations is set, so the chosen animation applies to
				// this appearance.
				mTutorialDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Dialog feedTutorial(int type) {
		RelativeLayout rootView = null;
		TooltipLayout shareLayout = null;
		TextView readingBtn = null;
		ImageView gestureView = null;
		TooltipLayout sectionChangeLayout = null;
		TooltipLayout flipLayout = null;

		switch (type) {
		case FEED_SHARE:
			View shareView = View.inflate(context, R.layout.tutorial_feed_share, null);
			rootView = (RelativeLayout) shareView.findViewById(R.id.tutorial_layout);
			shareLayout = (TooltipLayout) shareView.findViewById(R.id.tutorial_share_layout);

			shareLayout.setupTooltipLayout(context.getResources().getString(R.string.tooltip_feed_share));
			shareLayout.setOnClickListener(new dismissListener());
			break;

		case FEED_SECTION_CHANGE:
			View sectionChangeView = View.inflate(context, R.layout.tutorial_feed_section_change, null);
			rootView = (RelativeLayout) sectionChangeView.findViewById(R.id.tutorial_layout);
			gestureView = (ImageView) sectionChangeView.findViewById(R.id.tutorial_gesture);

			// A view that was just inflated and not yet laid out reports 0 here.
			// TranslateAnimation values are offsets from the view's own position, so the gesture
			// image slides from 50 px right to 50 px left of its place, 1.5 s per pass, repeating.
			float xSectionCurrPos = gestureView.getLeft();
			float ySectionCurrPos = gestureView.getTop();
			Animation sectionAnimation = new TranslateAnimation(xSectionCurrPos + 50, xSectionCurrPos - 50, ySectionCurrPos, ySectionCurrPos);
			sectionAnimation.setDuration(1500);
			gestureView.startAnimation(sectionAnimation);
			sectionAnimation.setRepeatCount(Animation.INFINITE);

			sectionChangeLayout = (TooltipLayout) sectionChangeView.findViewById(R.id.tutorial_section_change_layout);
			sectionChangeLayout.setupTooltipLayout(context.getResources().getString(R.string.tooltip_feed_section_change));
			sectionChangeLayout.setOnClickListener(new dismissListener());
			break;

		case FEED_TOP_STORIES:
			View topStoriesView = View.inflate(context, R.layout.tutorial_feed_top_stories, null);
			rootView = (RelativeLayout) topStoriesView.findViewById(R.id.tutorial_layout);

			readingBtn = (TextView) rootView.findViewById(R.id.btn_reading);
			readingBtn.setOnClickListener(new dismissListener());
			break;

		case FEED_FLIP:
			View flipView = View.inflate(context, R.layout.tutorial_feed_flip, null);
			rootView = (RelativeLayout) flipView.findViewById(R.id.tutorial_layout);

			gestureView = (ImageView) flipView.findViewById(R.id.tutorial_gesture);
			float xFlipCurrPos = gestureView.getLeft();
			float yFlipCurrPos = gestureView.getTop();
			// Only Y changes: the gesture image moves from its place to 100 px above it, 1.5 s per
			// pass, repeating.
			Animation flipAnimation = new TranslateAnimation(xFlipCurrPos, xFlipCurrPos, yFlipCurrPos, yFlipCurrPos - 100);
			flipAnimation.setDuration(1500);
			gestureView.startAnimation(flipAnimation);
			flipAnimation.setRepeatCount(Animation.INFINITE);

			flipLayout = (TooltipLayout) flipView.findViewById(R.id.tutorial_flip_layout);
			flipLayout.setupTooltipLayout(context.getResources().getString(R.string.tooltip_feed_flip));
			flipLayout.setOnClickListener(new dismissListener());
			break;
		}

		// With no matching type rootView stays null, and the method returns null without setting
		// the dialog's content.
		if (rootView != null) {
			mTutorialDialog.setContentView(rootView);
			return mTutorialDialog;
		}

		return null;
	}

	public static void setupContentTutorial(Context mContext, int type) {
		context = mContext;
		// Unlike the feed path, this has no try/catch, so an inflation or lookup failure reaches
		// the caller.
		mTutorialDialog = new Dialog(context, R.style.TutorialTheme);

		mTutorialDialog = contentTutorial(type);

		if (mTutorialDialog != null) {
			// Every content type uses the same animation style and differs only in the flag it
			// sets and the event it tracks.
			switch (type) {
			case TutorialUtils.CONTENT_SHARE:
				mTutorialDialog.getWindow().getAttributes().windowAnimations = R.style.TutorialTheme_Animation;
				TooltipUtils.setTooltipShowed(TooltipUtils.PREF_KEY_TOOLTIP_SHOWED_CONTENT_SHARE);
				TrackingProvider.track(CONTENT_SHARE_TUTORIAL);
				break;

			case TutorialUtils.CONTENT_BACK:
				mTutorialDialog.getWindow().getAttributes().windowAnimations = R.style.TutorialTheme_Animation;
				TooltipUtils.setTooltipShowed(TooltipUtils.PREF_KEY_TOOLTIP_SHOWED_CONTENT_BACK);
				TrackingProvider.track(CONTENT_BACK_TUTORIAL);
				break;

			case TutorialUtils.CONTENT_BOOKMARK:
				mTutorialDialog.getWindow().getAttributes().windowAnimations = R.style.TutorialTheme_Animation;
				TooltipUtils.setTooltipShowed(TooltipUtils.PREF_KEY_TOOLTIP_SHOWED_CONTENT_BOOKMARK);
				TrackingProvider.track(CONTENT_BOOKMARK_TUTORIAL);
				break;
			}

			mTutorialDialog.show();
		}
	}

	private static Dialog contentTutorial(int type) {
		RelativeLayout rootView = null;
		TooltipLayout shareLayout = null;
		TooltipLayout bookmarkLayout = null;
		TooltipLayout backLayout = null;

		switch (type) {
		case TutorialUtils.CONTENT_SHARE:
			View shareView = View.inflate(context, R.layout.tutorial_content_share, null);
			rootView = (RelativeLayout) shareView.findViewById(R.id.tutorial_layout);
			shareLayout = (TooltipLayout) shareView.findViewById(R.id.tutorial_share_layout);

			shareLayout.setupTooltipLayout(context.getResources().getString(R.string.tooltip_content_share));
			shareLayout.setOnClickListener(new dismissListener());
			break;

		case TutorialUtils.CONTENT_BOOKMARK:
			View bookmarkView = View.inflate(context, R.layout.tutorial_content_bookmark, null);
			rootView = (RelativeLayout) bookmarkView.findViewById(R.id.tutorial_layout);
			bookmarkLayout = (TooltipLayout) bookmarkView.findViewById(R.id.tutorial_bookmark_layout);

			bookmarkLayout.setupTooltipLayout(context.getResources().getString(R.string.tooltip_content_bookmark));
			bookmarkLayout.setOnClickListener(new dismissListener());
			break;

		case TutorialUtils.CONTENT_BACK:
			View backView = View.inflate(context, R.layout.tutorial_content_back, null);
			rootView = (RelativeLayout) backView.findViewById(R.id.tutorial_layout);
			backLayout = (TooltipLayout) backView.findViewById(R.id.tutorial_back_layout);

			backLayout.setupTooltipLayout(context.getResources().getString(R.string.tooltip_content_back));
			backLayout.setOnClickListener(new dismissListener());
			break;
		}

		if (rootView != null) {
			mTutorialDialog.setContentView(rootView);
			return mTutorialDialog;
		}

		return null;
	}

	/**
	 * Each tutorial's tooltip or button gets its own instance, and all of them dismiss the dialog
	 * held in the static field at click time.
	 */
	private static class dismissListener implements View.OnClickListener {
		public dismissListener() {

		}

		@Override
		public void onClick(View v) {
			mTutorialDialog.dismiss();
		}
	}
}
