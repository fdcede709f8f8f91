/*
 * Assigns A/B test variations and remembers them in the app's shared preferences file. The first
 * request for a key stores a variation picked at random from the allowed list, and later requests
 * return that stored value. A new pick is also made when the stored value is no longer in the
 * list. The resource-id overloads resolve the key and list through the application context, then
 * delegate.
 */
package com.melmevel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melmevel.EumakhApplication;
import com.melmevel.R;

import java.util.Arrays;
import java.util.Random;

/**
 * A/B testing utils.
 * 
 * 
 */
public class ABTestUtils {

	private static Context context = EumakhApplication.getContext();

	/**
	 * The preferences handle is created when the class loads, which requires the application
	 * context to exist by then.
	 */
	private static SharedPreferences abTestPrefs = context.getSharedPreferences(context.getString(R.string.preference_file_name),
			Context.MODE_PRIVATE);

	public static String getVariationByKey(String key) {
		return abTestPrefs.getString(key, null);
	}

	public static String getVariationByKey(int keyId) {
		Context context = EumakhApplication.getContext();
		return getVariationByKey(context.getResources().getString(keyId));
	}

	public static String getVariation(String key, String[] variations) {
		String variation = abTestPrefs.getString(key, null);

		// contains compares with equals, so a stored variation is kept only if it exactly matches
		// one list entry.
		if (variation == null || !Arrays.asList(variations).contains(variation)) {
			// With three variations, nextInt(3) gives 0 to 2; an empty array makes nextInt throw
			// IllegalArgumentException.
			int idx = new Random().nextInt(variations.length);
			variation = variations[idx];
			ABTestUtils.updateVariationBykey(key, variation);
		}

		return variation;
	}

	public static String getVariation(int keyStringId, int variationsArrId) {
		Context context = EumakhApplication.getContext();
		return getVariation(context.getResources().getString(keyStringId), 
				context.getResources().getStringArray(variationsArrId));
	}

	public static void updateVariationBykey(String key, String variation) {
		SharedPreferences.Editor editor = abTestPrefs.edit();
		editor.putString(key, variation);
		editor.commit();
	}
}
