/*
 * Keeps per-install usage counters and the first-launch time in the app's shared preferences,
 * through one instance built when the class loads. setLaunchStatsAtAppStart stores the
 * first-launch date once and adds one to the launch total. Each setPref… counter method reads its
 * value and writes it back plus one, with a synchronous commit. getFirstLaunchTimes keeps a
 * separate counter under its own key, cached in a field, and stops writing once it reaches 3.
 * getDaysSinceFirstLaunch turns the stored time into whole elapsed days.
 */
package com.melmevel.utils;

import android.content.SharedPreferences;

import com.melmevel.EumakhApplication;

public class UsageStatsUtils {

    private static final String PREF_KEY_FIRST_LAUNCH_DATE = "first_launch_date";
    private static final String PREF_KEY_FIRSTLAUNCH_TIMES_KEY = "launch_times";
    private static final String PREF_KEY_APP_LAUNCH_TIMES = "app_launch_times";
    private static final String PREF_KEY_CONTENT_VIEW_TIMES = "content_view_times";
    private static final String PREF_KEY_FEED_FLIP_TIMES = "feed_flip_times";


    /**
     * Built when the class is first loaded, so getAppSharedPreferences is called at that point,
     * before any getInstance caller runs.
     */
    private static UsageStatsUtils instance = new UsageStatsUtils();
    private SharedPreferences preferences;

    /**
     * -1 means not yet read from preferences; once the field holds 2 or more, getFirstLaunchTimes
     * returns it without touching preferences.
     */
    private int launcheTimes = -1;

    private UsageStatsUtils() {
        preferences = EumakhApplication.getAppSharedPreferences();
    }

    public static UsageStatsUtils getInstance() {
        return instance;
    }

    public void setLaunchStatsAtAppStart() {
        setPrefFirstLaunchDate();
        setPrefLaunchTimes();
    }

    public void setPrefFirstLaunchDate() {
        long date = preferences.getLong(PREF_KEY_FIRST_LAUNCH_DATE, -1);
        // A missing key yields -1, so only the first call stores the current time and later calls
        // keep the original date.
        if (date <= 0) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(PREF_KEY_FIRST_LAUNCH_DATE, System.currentTimeMillis());
            editor.commit();
        }
    }

    /**
     * Returns the stored value as read, then stores value+1 while it is at most 2. Trace in one
     * process: stored 0 returns 0 and stores 1; then returns 1 and stores 2; then returns 2 and
     * stores 3; after that the field is 2 and it keeps returning 2 from cache. A later process
     * reads 3 and returns 3 without writing.
     */
    public int getFirstLaunchTimes() {
        if (launcheTimes != -1 && launcheTimes >= 2) {
            return launcheTimes;
        } else {
            launcheTimes = preferences.getInt(PREF_KEY_FIRSTLAUNCH_TIMES_KEY, 0);
            if (launcheTimes <= 2) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(PREF_KEY_FIRSTLAUNCH_TIMES_KEY, launcheTimes + 1);
                editor.commit();
            }
            return launcheTimes;
        }
    }

    /**
     * Reloads the field, replacing a cached value that getFirstLaunchTimes would otherwise keep
     * returning.
     */
    public void refreshFirstLaunchTimes() {
        launcheTimes = preferences.getInt(PREF_KEY_FIRSTLAUNCH_TIMES_KEY, 0);
    }

    public int getDaysSinceFirstLaunch() {
        long date = preferences.getLong(PREF_KEY_FIRST_LAUNCH_DATE, -1);
        // With no stored date, 0 days is reported.
        if (date < 0) {
            return 0;
        } else {
            // Integer division truncates, e.g. 36 hours (129600000 ms) gives 1 day.
            long interval = System.currentTimeMillis() - date;
            // milliseconds per day
            return (int) (interval / 86400000L);
        }
    }

    /**
     * commit writes synchronously before returning, so a read right after sees the new total.
     */
    public void setPrefLaunchTimes() {
        int times = preferences.getInt(PREF_KEY_APP_LAUNCH_TIMES, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_APP_LAUNCH_TIMES, times + 1);
        editor.commit();
    }

    public int getPrefLaunchTimes() {
        return preferences.getInt(PREF_KEY_APP_LAUNCH_TIMES, 0);
    }

    public void setPrefContentViewTimes() {
        int times = preferences.getInt(PREF_KEY_CONTENT_VIEW_TIMES, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_CONTENT_VIEW_TIMES, times + 1);
        editor.commit();
    }

    public int getPrefContentViewTimes() {
        return preferences.getInt(PREF_KEY_CONTENT_VIEW_TIMES, 0);
    }

    public void setPrefFeedFlipTimes() {
        int times = preferences.getInt(PREF_KEY_FEED_FLIP_TIMES, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_FEED_FLIP_TIMES, times + 1);
        editor.commit();
    }

    public int getPrefFeedFlipTimes() {
        return preferences.getInt(PREF_KEY_FEED_FLIP_TIMES, 0);
    }
}
