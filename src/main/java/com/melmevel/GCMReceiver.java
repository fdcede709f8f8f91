package com.melmevel;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Hands push messages to com.melmevel.GCMIntentService, which is not in the application's package.
 */
public class GCMReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}
}
