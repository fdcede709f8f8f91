package com.melmevel.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.melmevel.EumakhApplication;
import com.melmevel.R;

import java.util.ArrayList;

public class FeatureUtils {
	
	public static final String FEATURE_CHAT = "feature_chat";
	public static final String FEATURE_BRANDING = "feature_spot_branding";
	public static final String FEATURE_LYRIC = "feature_lyric";
	
	/**
	 * A feature counts as new until it is explicitly stored as false.
	 */
	public static boolean getIsFeatureNew(Context context, String featureId) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				context.getString(R.string.preference_file_name), Context.MODE_PRIVATE);

		return sharedPrefs.getBoolean(featureId, true);
	}
	
	public static void setIsFeatureNew(Context context, String featureId, boolean status) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				context.getString(R.string.preference_file_name), Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(featureId, status);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	
	public static boolean checkFeatureDone(Context context) {
		boolean res = true;

		// The result is true only when the resource text is exactly "DONE", compared
		// case-sensitively.
		String stringResources = context.getResources().getString(R.string.whats_new_feature_done);
		if (stringResources == "") {
			res = false;
		} else {
			res = stringResources.equals("DONE");
		}

		return res;
	}
	
	public static boolean checkHappyCardOpen(Context context) {
		boolean res = true;

		String packageName = context.getPackageName();

		// The result is true when the package name contains this text anywhere, not only as a
		// prefix.
		if (packageName.indexOf("com.eumakh") == -1) {
			res = false;
		}

		return res;
	}
	
	public static void showHurryDialog(final Context activity, String feature_name) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		// The feature_hurry string needs a format specifier, which is filled with feature_name.
		String message = String.format(activity.getString(R.string.feature_hurry), feature_name);
		dialog.setMessage(message);
		dialog.setCancelable(true);

		dialog.setPositiveButton(activity.getString(R.string.feature_hurry_btn),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Toast toast = Toast.makeText(activity,
								activity.getString(R.string.feature_hurry_confirm),
								Toast.LENGTH_SHORT);
						toast.show();
					}
				});

		dialog.setNegativeButton(activity.getString(R.string.deny),
				new DialogInterface.OnClickListener() {
					// No action is taken beyond the dialog closing itself on click.
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		dialog.create();
		dialog.show();
	}
	
	
	public static boolean isNewsApp(Context context) {
		String appId = context.getString(R.string.app_id);
		// The trailing dot matters: "com.melmevel.news.sports" matches, but "com.melmevel.news"
		// alone does not.
		return appId.startsWith("com.melmevel.news.");
	}
	
	/**
	 * Returns the filter item id at a position.
	 * 
	 * @param context
	 *            The current context.
	 * @param position
	 *            The position of item.
	 * @return Always an empty string, as no filter items are defined.
	 */
	public static String getFilterItemById(Context context, int position) {
		return "";
	}

	/**
	 * Returns the filter item name at a position.
	 * 
	 * @param context
	 *            The current context.
	 * @param position
	 *            The position of item.
	 * @return Always an empty string, as no filter items are defined.
	 */
	public static String getFilterItemByName(Context context, int position) {
		return "";
	}

	/**
	 * Get the filter item list ids
	 * 
	 * @param context
	 *            The current context.
	 * @return An empty list, as no filter items are defined.
	 */
	public static ArrayList<String> getFilterItemListId(Context context) {
		return new ArrayList<String>();
	}

	/**
	 * Get filter item list section names
	 * 
	 * @param context
	 *            The current context.
	 * @return An empty list, as no filter items are defined.
	 */
	public static ArrayList<String> getFilterItemList(Context context) {
		return new ArrayList<String>();
	}
	
	/**
	 * Returns versionName, or "undefined" if the package lookup fails.
	 */
	public static String getAppVersionCode(){
		String res = "undefined";
		try {
			Context context = EumakhApplication.getContext();
		    PackageManager manager = context.getPackageManager();
		    PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
		    res = info.versionName;
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return res;
	}
}
