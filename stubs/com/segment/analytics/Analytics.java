/*
 * Stand-in for Segment's analytics-android client (com.segment.analytics). The served 4.x library
 * does not fit the app's older calls (its screen(String, null) is ambiguous there), and analytics
 * services are not rebuilt: tracked events and screens go to the log, and no integration is ever
 * ready.
 */
package com.segment.analytics;

import android.content.Context;
import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";
    private static Analytics singleton;

    public enum BundledIntegration {
        GOOGLE_ANALYTICS
    }

    public interface Callback {
        void onReady(Object instance);
    }

    public static synchronized Analytics with(Context context) {
        if (singleton == null) {
            singleton = new Analytics();
        }
        return singleton;
    }

    public void onIntegrationReady(BundledIntegration integration, Callback callback) {
    }

    public void track(String event, Properties properties) {
        Log.d(TAG, "track " + event + " " + properties);
    }

    public void screen(String category, String name) {
        Log.d(TAG, "screen " + category + " " + name);
    }
}
