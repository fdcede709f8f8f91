/*
 * Records whether two one-time hints have been shown, as boolean flags in the app's shared
 * preferences file. All access goes through one instance, which is created when the class loads.
 * The setters write with commit, and the getters default to false, so a hint counts as not shown
 * until its flag is set.
 */
package com.melmevel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melmevel.EumakhApplication;
import com.melmevel.R;

/**
 * Utility class for storing which hints of the app have been shown.
 * 
 * 
 */
public class AchievementUtils {

	private static final String PREF_KEY_FEED_FLIP_SHOWN = "shown_feed_flip";
	private static final String PREF_KEY_CONTENT_VIEW_SHOWN = "show_content_view";

	private static AchievementUtils instance = new AchievementUtils();
	private SharedPreferences preferences;
	
	/**
	 * preferences is assigned only when the application context and the file name resource are
	 * available at class load.
	 */
	private AchievementUtils() {
		Context context = EumakhApplication.getContext();
		if (context != null && context.getString(R.string.preference_file_name) != null) {
			preferences = context.getSharedPreferences(context.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
		}
	}

	public static void setPrefFeedFlipShown(boolean shown) {
		SharedPreferences.Editor editor = instance.preferences.edit();
		editor.putBoolean(PREF_KEY_FEED_FLIP_SHOWN, shown);
		// commit writes to disk synchronously before returning, so a following getter call sees
		// the new value.
		editor.commit();
	}

	public static boolean getPrefFeedFlipShown() {
		return instance.preferences.getBoolean(PREF_KEY_FEED_FLIP_SHOWN, false);
	}

	public static void setPrefContentViewShown(boolean shown) {
		SharedPreferences.Editor editor = instance.preferences.edit();
		editor.putBoolean(PREF_KEY_CONTENT_VIEW_SHOWN, shown);
		editor.commit();
	}

	public static boolean getPrefContentViewShown() {
		return instance.preferences.getBoolean(PREF_KEY_CONTENT_VIEW_SHOWN, false);
	}
}
