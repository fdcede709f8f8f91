/*
 * Handles the install-referrer broadcast. It forwards the intent to the ad-tracking receiver, then
 * splits the referrer string into key/value pairs. It stores utm_source (or "any" when there is
 * none) under "install_referrer" in the app preferences. It then sends a tracking event with the
 * raw string and every parsed pair.
 */
package com.melmevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.melmevel.api.TrackingProvider;
import com.inmobi.commons.analytics.androidsdk.IMAdTrackerReceiver;
import com.segment.analytics.Properties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReferrerCatcher extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// Forwarding happens before any checks, so the tracker sees the intent even when it has no
		// extras or no referrer.
		new IMAdTrackerReceiver().onReceive(context, intent);
		SharedPreferences appSettings = EumakhApplication.getAppSharedPreferences();

		if (extras != null) {
			String referrerString = extras.getString("referrer");

			if (referrerString != null) {
				Log.d("ReferrerCatcher", "Received install_referrer intent, referrerString=" + referrerString);
				Properties props = new Properties();
				props.put("referrerString", referrerString);

				try {
					// A null result means some pair was malformed; props then carries only
					// referrerString, and the stored referrer becomes "any".
					Map<String, String> results = parseQueryString(referrerString);
					if (results != null) {
						Iterator it = results.entrySet().iterator();

						while (it.hasNext()) {
							Map.Entry pairs = (Map.Entry) it.next();
							props.put((String) pairs.getKey(), (String) pairs.getValue());
							Log.d("ReferrerCatcher", "key=" + pairs.getKey() + " value=" + pairs.getValue());
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				SharedPreferences.Editor editor = appSettings.edit();
				// For a referrer of "utm_source=a&utm_medium=b", the value "a" is stored.
				String referrer = (String) props.get("utm_source");
				if (referrer == null) {
					referrer = "any";
				}
				editor.putString("install_referrer", referrer);
				editor.apply();

				TrackingProvider.track("Installed from referrer", props);
			}
		}

	}

	/**
	 * Splits on "&" and then "="; for example "utm_source=a&utm_medium=b" gives {utm_source=a,
	 * utm_medium=b}. It does no URL decoding. A value holding another "=" keeps only the part
	 * before it, so "k=x=y" maps k to "x". Any pair without "=" throws inside the loop and makes
	 * the whole result null. Repeated keys keep the last value.
	 */
	public static Map<String, String> parseQueryString(String queryString) {
		Map<String, String> results = null;
		try {
			String[] params = queryString.split("&");
			results = new HashMap<String, String>();

			for (String param : params) {
				String key = param.split("=")[0];
				String value = param.split("=")[1];
				results.put(key, value);
			}
		} catch (Exception e) {
			results = null;
		}

		return results;
	}
}
