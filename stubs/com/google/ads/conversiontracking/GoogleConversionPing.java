/*
 * Stand-in for Google's AdWords conversion tracking SDK (com.google.ads.conversiontracking), which
 * is not served. Ad services are not rebuilt: the remarketing ping is only logged.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class GoogleConversionPing {

    private GoogleConversionPing() {
    }

    public static void recordRemarketingPing(Context context, String conversionId, String label,
            String screenName, Map<String, String> customParameters) {
        Log.d("GoogleConversionPing", "remarketing ping " + conversionId + "/" + label + " on " + screenName);
    }
}
