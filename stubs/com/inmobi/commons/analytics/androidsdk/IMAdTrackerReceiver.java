/*
 * Stand-in for the InMobi SDK's install tracking receiver, which is not served. Ad tracking is
 * not rebuilt: it logs the install referrer it is handed.
 */
package com.inmobi.commons.analytics.androidsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IMAdTrackerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("IMAdTrackerReceiver", "install referrer " + intent.getStringExtra("referrer"));
    }
}
