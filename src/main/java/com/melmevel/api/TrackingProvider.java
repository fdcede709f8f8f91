/*
 * Sends analytics events through Segment, starting a new background-priority thread per event.
 * That thread adds app, channel, anonymous-user, referrer and A/B variation properties and then
 * calls Analytics.track. Any exception on it is printed and the event is dropped, so callers get
 * no result or error.
 */
package com.melmevel.api;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.utils.ABTestUtils;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.UserAccount;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class TrackingProvider {

    private static final String EVENT_TRACK_ENDPOINT = "e";

    public static void track(String eventName) {
        TrackingProvider provider = new TrackingProvider();
        // A fresh empty Properties is used, so the event carries only the properties the thread
        // adds.
        provider.eumakhTrack(eventName, new Properties());
    }

    public static void track(String eventName, Properties properties) {
        TrackingProvider provider = new TrackingProvider();
        // The caller's Properties object is changed on the event thread, so it should not be
        // reused or altered after this call.
        provider.eumakhTrack(eventName, properties);
    }


    private void eumakhTrack(String eventName, Properties properties) {
        EventTrackThread thread = new EventTrackThread(eventName, properties);
        thread.start();
    }

    private class EventTrackThread extends Thread {

        private String name;
        private Properties properties;

        public EventTrackThread(String name, Properties properties) {
            this.name = name;
            this.properties = properties;
        }

        @Override
        public void run() {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // Include application ID
                properties.put("android_package", EumakhApplication.getContext().getResources().getString(R.string.app_id));

                // Include channel
                properties.put("channel", EumakhApplication.getContext().getResources().getString(R.string.eumakh_channel_id));

                // Include AnonymousID
                properties.put("anonymous_id", UserAccount.getInstance().getAnonymousId());

                // Include app referrer
                String referrer = EumakhApplication.getApplication(EumakhApplication.getContext()).getAppReferrer();
                // A referrer equal to "undefined" is skipped; the literal is compared first, so a
                // null referrer does not throw.
                if (!"undefined".equals(referrer)) {
                    properties.put("app_referrer", referrer);
                }

                // Include forever referrer
                String appReferrerForever = SettingsUtils.getInstance().getAppReferrerForeverKey();
                if (appReferrerForever != null && appReferrerForever.length() > 0) {
                    properties.put("app_referrer_forever", appReferrerForever);
                }

                // Include variation
                if (ABTestUtils.getVariationByKey(R.string.test_feed_variation_key) != null) {
                    // The property name is the text of the variation key's string resource, paired
                    // with the same variation FeedProvider stores in FEED_VARIATION.
                    properties.put(EumakhApplication.getContext().getResources().getString(R.string.test_feed_variation_key), ABTestUtils.getVariationByKey(R.string.test_feed_variation_key));
                }

                Analytics.with(EumakhApplication.getContext()).track(name, properties);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
