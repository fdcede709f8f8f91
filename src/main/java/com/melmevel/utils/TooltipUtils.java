/*
 * Records which one-off tooltips have been shown, as boolean flags in the app's private
 * SharedPreferences file under the PREF_KEY constants. The single instance is created when the
 * class loads and opens that file from the application context; a flag only ever moves from false
 * to true here.
 */
package com.melmevel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melmevel.EumakhApplication;
import com.melmevel.R;

public class TooltipUtils {

	private static TooltipUtils instance = new TooltipUtils();

	public static final String PREF_KEY_TOOLTIP_SHOWED_FEED_SHARE = "tooltip_feed_share";
	public static final String PREF_KEY_TOOLTIP_SHOWED_FEED_SECTION_CHANGE = "tooltip_feed_section_change";
	public static final String PREF_KEY_TOOLTIP_SHOWED_FEED_TOP_STORIES = "tooltip_feed_top_stories";
	public static final String PREF_KEY_TOOLTIP_SHOWED_FEED_FLIP = "tooltip_feed_flip";

	public static final String PREF_KEY_TOOLTIP_SHOWED_CONTENT_BACK = "tooltip_content_back";
	public static final String PREF_KEY_TOOLTIP_SHOWED_CONTENT_SHARE = "tooltip_content_share";
	public static final String PREF_KEY_TOOLTIP_SHOWED_CONTENT_BOOKMARK = "tooltip_content_bookmark";
	public static final String PREF_KEY_TOOLTIP_SHOWED_CREATE_DISCUSSION = "tooltip_create_discussion";

	private SharedPreferences preferences;

	private TooltipUtils() {
		Context context = EumakhApplication.getContext();
		if (context != null) {
			if (context.getString(R.string.preference_file_name) != null) {
				// Opened only if the application context exists when the class is first loaded;
				// otherwise preferences stays null.
				preferences = context.getSharedPreferences(context.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
			}
		}
	}

	public static boolean getTooltipShowed(String key) {
		return instance.preferences.getBoolean(key, false);
	}

	public static void setTooltipShowed(String key) {
		SharedPreferences.Editor editor = instance.preferences.edit();
		editor.putBoolean(key, true);
		// commit() writes synchronously, so the flag is stored before the call returns.
		editor.commit();
	}
}
