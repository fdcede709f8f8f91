/*
 * Stand-in for the Splunk Mint crash-reporting SDK (com.splunk.mint), which is not served. It
 * reports nothing to a service: the session start and the handled exceptions go to the log.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {
    private static final String TAG = "Mint";

    private Mint() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started for " + context.getPackageName());
    }

    public static void logException(Exception exception) {
        Log.w(TAG, "handled exception", exception);
    }
}
