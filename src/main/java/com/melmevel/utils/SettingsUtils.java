/*
 * Keeps the app's user settings and a few device checks behind one shared instance that is backed
 * by a private SharedPreferences file. The dialog methods write choices into preferences, apply
 * them, report them through TrackingProvider and then notify Observable observers; the language
 * dialog also restarts the calling activity. Referrer and database-clean timestamps are stored as
 * date strings from TimeUtils and compared in milliseconds against one-hour and one-day windows.
 * The static preferences and context fields are set once by the constructor while the class loads,
 * and every instance and static method reads them afterwards.
 */
package com.melmevel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.api.TrackingProvider;
import com.melmevel.data.DatabaseHandler;
import com.segment.analytics.Properties;

import java.util.Locale;
import java.util.Observable;

/**
 * Observable lets screens register for a callback after the language or notification-time dialog
 * is confirmed.
 */
public class SettingsUtils extends Observable {

	/* Shared preference file named by the preference_file_name resource */
	private static SharedPreferences preferences;
	
	/* Key to save timestamp of the last-used referring 3rd party app key */
	private static final String PREF_APP_REFERRER_TIMESTAMP_KEY = "app_referrer_timestamp";
	
	/* Key to save value of the last-used referring 3rd party app key */
	private static final String PREF_APP_REFERRER_KEY = "app_referrer_key";

	/* Key to save the last-used referring 3rd party app key value forever */
	private static final String PREF_APP_REFERRER_FOREVER_KEY = "app_referrer_forever_key";
		
	/* Key to save the font size of the content (normal, medium, and large font) */
	private static final String PREF_CONTENT_FONT_SIZE_KEY = "content_font_size_key";
		
	/* preference key to save the last clean timestamp of the database */
	private static final String PREF_CLEAN_DATABASE_TIMESTAMP_KEY = "clean_db_timestamp";

	/**
	 * Built eagerly when the class loads, using the application context. If
	 * EumakhApplication.getContext() returns null at that moment, preferences stays unset.
	 */
	private static SettingsUtils instance = new SettingsUtils(EumakhApplication.getContext());
	/**
	 * Has no initializer, so the value the constructor writes while instance is being built above
	 * is kept. An explicit "= null" here would run after that and clear it.
	 */
	private static Context context;
	
    /**
     * Checked state of each notification-time entry. The multi-choice listener and the confirm
     * button both use it, and it is rebuilt each time the notification dialog opens.
     */
    private boolean[] arrPos;
    
    public static SettingsUtils getInstance() {
        return instance;
    }


	/**
	 * Private, so only the eager instance exists. When no context is given, preferences is left
	 * unset, and only updateLanguagePref and updateNotificationTimePref check for that.
	 */
	private SettingsUtils (Context context) {
	    SettingsUtils.context = context;
	    if (context != null && context.getString(R.string.preference_file_name) != null) {
	        preferences = context.getSharedPreferences(context.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
	    }
	}
	
	/**
	 * In this single-choice dialog each tap stores the picked language at once as a preview.
	 * Confirm keeps and applies it, while cancel stores the language read on opening. The given
	 * context must be an Activity because confirm restarts it.
	 */
	public void displayLanguageSettingDialog(Context context) {
	    // Besides reading the stored language, this call applies it to the resources and may store
	    // a default first.
	    String lan = getCurrentContentLanguage();
	    final String[] values = context.getResources().getStringArray(R.array.content_language_entry_values);
	    int i = 0;
	    int pos = 0;
	    
	    // When the stored language matches none of the entry values, pos stays 0 and the first
	    // entry is preselected.
	    if (lan != null) {
    	    for (i=0; i < values.length; i++) {
    	        if (values[i].equals(lan)) {
    	            pos = i;
    	            break;
    	        }
    	    }
	    }
	    
	    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog dialog = builder.setTitle(R.string.settings_content_language_list_title)
        .setSingleChoiceItems(R.array.content_language_entries, pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // preview current language
                String currentContentLanguage = values[which];
                // Only the preference changes here; the resources and observers are updated on
                // confirm.
                updateLanguagePref(currentContentLanguage);
            }
        })
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                
                // Reads back the previewed value written by the last tap, and this call also
                // reapplies it to the resources.
                String currentContentLanguage = SettingsUtils.this.getCurrentContentLanguage();

                Properties props = new Properties();
                props.put("language", currentContentLanguage);
                TrackingProvider.track("Changed content language", props);
                
                SettingsUtils.this.updateCurrentContentLanguage(currentContentLanguage);
                
                // Observers run before the activity restarts, so they see the new language already
                // applied.
                notifyChangesToObservers();
                
                resetAppLanguage(context);     
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Writes back the language captured when the dialog opened, which undoes any preview
            // taps.
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                // reset to original language
                updateLanguagePref(lan);
            }
        })
        .create();
        // an outside touch would leave the previewed language stored
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
	}
	
	/**
	 * Copies the current configuration, swaps in a Locale built from the language code and pushes
	 * it into the shared context's resources. Any exception is printed and ignored, which leaves
	 * the old locale in place.
	 */
	public void updateCurrentContentLanguage(String currentContentLanguage) {
	    try {
	        //change app language
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.locale = new Locale(currentContentLanguage);
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	}
	private void resetAppLanguage(Context context) {
	    // Reuses the launching intent, so the restarted activity gets the same extras plus
	    // SECTION_CHANGE set to true.
	    Intent intent = ((Activity) context).getIntent();
        // create a bundle, put the "I changed section" flag in it and "put" the bundle inside the intent
        Bundle bundle = new Bundle();
        bundle.putBoolean("SECTION_CHANGE", true);
        intent.putExtras(bundle);

        // explicitly finish the activity and start it again by calling startActivity()
        ((Activity) context).finish();
        context.startActivity(intent);
	}
	
	public void notifyChangesToObservers() {
	    // Observable only notifies when the changed flag is set, so setChanged must come first;
	    // notifyObservers then clears the flag.
	    instance.setChanged();
        instance.notifyObservers();
	}
	
	// get current language option of the content
	public String getCurrentContentLanguage() {
        // Each call also applies the language to the resources and, when nothing is stored, saves
        // the device default. It is therefore a read with side effects.
        String currentContentLanguage = preferences.getString(context.getString(R.string.settings_content_language_key), 
                null);
        
        if (currentContentLanguage == null) {
            // Example: a device locale that reports "in" is stored and returned as "id", while any
            // other code such as "en" is kept as is.
            currentContentLanguage = Locale.getDefault().getLanguage();
            
            // in android, "in" is for Indonesian language (on the contrary in iOS, it is "id")
            if (currentContentLanguage.equalsIgnoreCase("in"))
                currentContentLanguage = "id";
            
            updateLanguagePref(currentContentLanguage);
        }
        
        updateCurrentContentLanguage(currentContentLanguage);
        
        return currentContentLanguage;
	}
	
	/**
	 * Uses commit, so the write is finished before the method returns. The write is skipped when
	 * preferences is unset.
	 */
	public void updateLanguagePref(String currentContentLanguage) {
	    if (preferences != null) {
	        SharedPreferences.Editor editor = preferences.edit();
            editor.putString(context.getString(R.string.settings_content_language_key), currentContentLanguage);
            editor.commit();
	    }
	}
	
	/**
	 * A comma-joined list of notification-time entry values, the same format the dialog reads and
	 * writes on confirm.
	 */
	public static final String defaultNotificationTime = "1,2,3";
	/**
	 * In this multi-choice dialog the checked boxes are kept in arrPos and written as a comma list
	 * on confirm. The fourth entry is exclusive with the first three.
	 */
	public void displayNotificationTimeSettingDialog(Context context) {
	    try {
	        final String time = getCurrentNotificationTime();
            final String[] values = context.getResources().getStringArray(R.array.notification_time_entry_values);
           

            if (time != null) {
            	// Example: with "1,2,3" stored, each entry whose value equals "1", "2" or "3" is
            	// checked and the rest are not.
            	arrPos = new boolean[values.length];
                String[] times = time.split(",");
                
                // mark the stored notification times as checked
                if (time != null) {
                    for (int i=0; i < values.length; i++) {
                    	boolean selectedTime = false;
            	        for (int t=0; t < times.length; t++) {
            	            if (values[i].equals(times[t])) {
            	            	selectedTime = true;
            	                break;
            	            }
            	        }
            	        
            	        arrPos[i] = selectedTime;
                    }
                }
            } else {
            	// Fallback for a missing value; it assumes exactly four entries and checks only
            	// the last.
            	arrPos = new boolean[] {false, false, false, true};
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMultiChoiceItems(R.array.notification_time_entries, arrPos, new DialogInterface.OnMultiChoiceClickListener() {  
            	@Override
            	public void onClick(DialogInterface dialog, int which, boolean isChecked) { 
	            	ListView list = ((AlertDialog)dialog).getListView();
	            	// Checking the fourth entry clears the first three, and checking or unchecking
	            	// any other entry clears the fourth.
	            	if (which == 3) {
	            		for (int i = 0; i < 3; i++) {
	            			list.setItemChecked(i, false);
	            			arrPos[i] = false;
	            		}
	            	} else {
	            		list.setItemChecked(3, false);
	            		arrPos[3] = false;
	            		arrPos[which] = isChecked;
	            	}
	            }});
            builder.setTitle(R.string.settings_notification_time_list_title);
            
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    // Example: if entries 0 and 2 are checked, this builds values[0] + "," +
                    // values[2] + ",", and the trailing comma is cut below.
                    String updateNotificationTimes = "";
                    
                    for (int i = 0; i < arrPos.length; i++) {
                    	if (arrPos[i]) {
                        	updateNotificationTimes += values[i] + ",";
                        }
                    }
                    
                    if (updateNotificationTimes.length() > 0)
                    	updateNotificationTimes = updateNotificationTimes.substring(0, updateNotificationTimes.length() - 1);
                    
                    // An empty selection gives "", which is still tracked, stored and reported to
                    // observers.
                    if (updateNotificationTimes != null) {
                    	Properties props = new Properties();
                    	props.put("time", updateNotificationTimes);
                    	TrackingProvider.track("Changed notification time", props);
                    	
                        updateNotificationTimePref(updateNotificationTimes);                       
        
                        notifyChangesToObservers();
                    }
                }
            });
            
            // Writes back the value read when the dialog opened; the dialog itself only changes
            // arrPos, not preferences.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    // reset to original notification time
                	updateNotificationTimePref(time);
                }
            });
            
            builder.create().show();
	    } catch (Exception e) {
            e.printStackTrace();
	    }
	}
	
	public static String getDefaultNotificationTime() {
		return defaultNotificationTime;
	}
	
    /**
     * Static, yet it still relies on the preferences and context set by the instance's
     * constructor. A missing value is replaced by defaultNotificationTime and stored.
     */
    public static String getCurrentNotificationTime() {
        String currentNotificationTime = preferences.getString(context.getString(R.string.settings_notification_time_key), null);
        
        if (currentNotificationTime == null) {
        	currentNotificationTime = getDefaultNotificationTime();
            
            updateNotificationTimePref(currentNotificationTime);
        }

        return currentNotificationTime;
    }
    
    public static void updateNotificationTimePref(String currentNotificationTime) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(context.getString(R.string.settings_notification_time_key), currentNotificationTime);
            editor.commit();
        }
    }
	/*
	 * Clear the referring 3rd party app key and timestamp
	 */	
	public void resetAppReferrer () {
		
		// Empty strings make checkAppReferrer report not expired and make getAppReferrerKey return
		// "". The forever key is left as it is.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREF_APP_REFERRER_TIMESTAMP_KEY, "");
		editor.putString(PREF_APP_REFERRER_KEY, "");
		editor.commit();
	}
	
	/**
	 * True only when a start timestamp is stored and more than 3,600,000 ms (one hour) have
	 * passed. Example: started at 10:00:00 and checked at 11:00:01 gives 3,601,000 ms, so it is
	 * expired.
	 */
	public boolean checkAppReferrer () {
		boolean isExpired = false;
		
		String appReferrerTS = preferences.getString(PREF_APP_REFERRER_TIMESTAMP_KEY, "");
		
		if (!appReferrerTS.equals("")) {
		
			long last = TimeUtils.dateStringToMilliseconds(appReferrerTS);
			
			long current = TimeUtils.dateStringToMilliseconds(TimeUtils.getCurrentDate());
			
			if ((current-last) > 3600000) {
				isExpired = true;
			}
		}
		
		return isExpired;
	}
	
	/*
	 * Get the referring 3rd party app key value
	 */
	public String getAppReferrerKey () {
		return preferences.getString(PREF_APP_REFERRER_KEY, "");
	}
	
	/*
	 * Save the 3rd party app key value
	 */
	public void saveAppReferrer (String appReferrer) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREF_APP_REFERRER_KEY, appReferrer);
		editor.commit();
	}
	
	/*
	 * Save the current timestamp as the referrer start time
	 */
	public void startAppReferrer () {
		String currentDate = TimeUtils.getCurrentDate();
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREF_APP_REFERRER_TIMESTAMP_KEY, currentDate);
		editor.commit();
	}
	
	/*
	 * Get the referring 3rd party app key value saved forever
	 */
	public String getAppReferrerForeverKey () {
		// Stored under its own key, so resetAppReferrer never clears it.
		return preferences.getString(PREF_APP_REFERRER_FOREVER_KEY, "");
	}
	
	/*
	 * Save the 3rd party app key value forever
	 */
	public void saveAppReferrerForever (String appReferrer) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREF_APP_REFERRER_FOREVER_KEY, appReferrer);
		editor.commit();
	}
	
	/*
	 * Get the content font size
	 */
	public String getContentFontSize () {
		// Returns "normal" when no size has been saved.
		return preferences.getString(PREF_CONTENT_FONT_SIZE_KEY, "normal");
	}
	
	/*
	 * Save the content font size
	 */
	public void saveContentFontSize (String size) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREF_CONTENT_FONT_SIZE_KEY, size);
		
		editor.commit();
	}
	
	/**
	 * cleans the database at most once a day
	 */

	public void cleanDatabase () {
		Log.d("SettingsUtils", "Checking if should clean database");
				
		// The timestamp is saved only after cleanDatabase returns, so a clean that throws leaves
		// the old timestamp and the next call tries again.
		if (checkLastCleanTimestamp()) {
			Log.d("SettingsUtils", "Should clean database, start cleaning now");
			DatabaseHandler database = EumakhApplication.getApplication(context).getDatabaseHandler();
				
			database.cleanDatabase();
			
			saveCleanDatabaseTimestamp();
		} else {
			Log.d("SettingsUtils", "Database already cleaned, not cleaning now");
		}
	}
	
	public boolean checkLastCleanTimestamp () {
		boolean clean = false;
		
		String lastCleanTS = preferences.getString(PREF_CLEAN_DATABASE_TIMESTAMP_KEY, "");
		
		// No stored timestamp, as on first run, means the database is cleaned.
		if (lastCleanTS.equals("")) {
			clean = true;
		} else {
			long last = TimeUtils.dateStringToMilliseconds(lastCleanTS);
			
			long current = TimeUtils.dateStringToMilliseconds(TimeUtils.getCurrentDate());
			
			// 86,400,000 ms is 24 hours. Example: a last clean at 08:00 and a check at 08:30 the
			// next day gives 88,200,000 ms, so it cleans again, while 07:30 the next day would
			// not.
			if ((current-last) > 86400000) {
				clean = true;
			}
		}
		
		return clean;
	}
	
	/*
	 * Save current timestamp
	 */
	public void saveCleanDatabaseTimestamp () {
		String currentDate = TimeUtils.getCurrentDate();
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREF_CLEAN_DATABASE_TIMESTAMP_KEY, currentDate);
		editor.commit();
	}
	
	public boolean checkUserDevice() {
		try {
			Configuration config = EumakhApplication.getContext().getResources().getConfiguration();
			// smallestScreenWidthDp exists from API 13 on, so the version check guards reading it.
			// A smallest width of 600 dp or more returns true, and any exception gives false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2
					&& config.smallestScreenWidthDp >= 600)
				return true;
		} catch (final Exception e) {
		}
		
		return false;
	}
	
	public boolean checkOrientation () {
		boolean showLandscape = false;
		Configuration config = EumakhApplication.getContext().getResources().getConfiguration();
		if (config == null) {
			return showLandscape;
		}
		// Only ORIENTATION_LANDSCAPE yields true; undefined, portrait and any other value give
		// false.
		switch (config.orientation) {
		case Configuration.ORIENTATION_UNDEFINED:
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			showLandscape = true;
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			showLandscape = false;
			break;
		}
		
		return showLandscape;
	}
	
	public boolean checkWifiOpen() {   
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// True only when the Wi-Fi network info exists and is connected, whichever network is
		// active.
		if (mWifi != null && mWifi.isConnected()) {
			return true;
		}
		return false;
	}  

	
	public boolean checkNetworkConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = manager.getActiveNetworkInfo();
		// A network that is still connecting counts as connected, and the result is false when
		// there is no active network.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}  
	
}
