package com.melmevel;

import android.content.Context;
import android.util.Log;

import com.melmevel.api.EumakhHttp;
import com.melmevel.utils.UserAccount;

import java.net.URLEncoder;

/**
 * Tells the app server which push registration id this device has, so it can send it messages.
 */
public final class GCMServerUtilities {
	private static final String TAG = "GCMServerUtilities";

	private GCMServerUtilities() {
	}

	/**
	 * Posts the id to the GCM endpoint. Called on the GCM service's worker thread.
	 */
	public static void register(Context context, String regId) {
		post(context, EumakhApplication.getGcmEndpoint() + "/register", regId);
	}

	public static void unregister(Context context, String regId) {
		post(context, EumakhApplication.getGcmEndpoint() + "/unregister", regId);
	}

	private static void post(Context context, String endpoint, String regId) {
		try {
			String email = UserAccount.getInstance().getUserEmail();
			String params = "regId=" + URLEncoder.encode(regId, "UTF-8")
					+ "&app_id=" + context.getString(R.string.app_id)
					+ "&api_key=" + context.getString(R.string.api_key)
					+ (email != null ? "&email=" + URLEncoder.encode(email, "UTF-8") : "");
			EumakhHttp.post(endpoint, params);
		} catch (Exception e) {
			Log.e(TAG, "Could not send the registration id to " + endpoint, e);
		}
	}
}
