/*
 * Whenever this receiver gets a broadcast, it asks the live CategoryActivity, if one exists, to
 * recheck offline mode.
 */
package com.melmevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melmevel.activity.CategoryActivity;

public class NetworkConnectionReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (CategoryActivity.getInstance() != null)
			CategoryActivity.getInstance().checkOfflineMode();
	}
	
}
