/*
 * Reports ad clicks and ad time spent by handing ThreadPoolManager a task that posts form
 * parameters to the track endpoint, with errors only printed inside that task.
 */
package com.melmevel.api;

import android.util.Log;

import com.melmevel.threading.ThreadPoolManager;

import org.json.JSONObject;

public class PopularityProvider extends EumakhApi {

    public static final String TRACK_TYPE_AD = "ad";

    public static final String TRACK_ACTION_CLICK = "click";
    public static final String TRACK_ACTION_SPENT = "spent";

    private static final String TRACK_ENDPOINT = "track";

    public void popularityTrackAdClick(String id) {
        popularityTrack(TRACK_TYPE_AD, TRACK_ACTION_CLICK, id, null);
    }

    public void popularityTrackAdTimeSpent(String id, long timeSpentMs) {
        // The duration is sent as the value parameter, e.g. 1500 ms adds "&value=1500" to the
        // parameters.
        popularityTrack(TRACK_TYPE_AD, TRACK_ACTION_SPENT, id, String.valueOf(timeSpentMs));
    }

    private void popularityTrack(final String type, final String action, final String id, final String value) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String url = createBaseUrl(TRACK_ENDPOINT);
                String paramString = "type=" + type + "&action=" + action + "&id=" + id + "&api_key=" + API_KEY;

                // A null or empty value, as passed for clicks, leaves the value parameter out.
                if (value != null && value.length() > 0) {
                    paramString = paramString + "&value=" + value;
                }

                try {
                    JSONObject response = post(url, paramString);
                    if (response != null) {
                        // The API key is left out of the log
                        Log.d("EumakhApi", "Track type=" + type + "&action=" + action + "&id=" + id + " response: " + response.toString());
                    }
                } catch (Exception e) {
                    // post throws on a non-success status, which ends up here and is only printed.
                    e.printStackTrace();
                }
            }
        };

        ThreadPoolManager.startApiRequestTask(runnable);
    }

}
