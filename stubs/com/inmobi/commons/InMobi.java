/*
 * Stand-in for the InMobi ads SDK's InMobi class (com.inmobi.commons), which is not served. Ads
 * are not rebuilt: it only logs the app id it was started with.
 */
package com.inmobi.commons;

import android.app.Activity;
import android.util.Log;

public final class InMobi {

    private InMobi() {
    }

    public static void initialize(Activity activity, String appId) {
        Log.d("InMobi", "initialized with app id " + appId);
    }
}
