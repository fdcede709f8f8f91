package com.melmevel;

import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.melmevel.api.TrackingProvider;
import com.melmevel.data.DatabaseHandler;
import com.segment.analytics.Properties;

/**
 * Keeps the favorite state of an item in the db in sync with a toggle
 * button, shows a toast and tracks the change.
 */
public class FavoriteObserver implements CompoundButton.OnCheckedChangeListener {
    
	/**
	 * Favorite state is read from and written to this handler for every toggle.
	 */
	private DatabaseHandler databaseHandler;

    public FavoriteObserver(DatabaseHandler databaseHandler) {
        this.databaseHandler = databaseHandler;
    }

    /**
     * Does nothing when the button already matches the stored state. Setting the button to the
     * state it already has in the db therefore gives no toast, db write or tracking event.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton,
                                 boolean isChecked) {
        // Content ID is stored in the button's tag
        String contentId = (String) compoundButton.getTag();
        // Only a stored value of exactly 1 counts as favorited. Any other value counts as not
        // favorited.
        boolean isDbChecked = databaseHandler.getFavorited(contentId) == 1 ? true : false;
        if (isChecked != isDbChecked) {

            Log.d("FavoriteObserver", 
            		"Triggered check changed=" + isChecked +
            		" contentId=" + contentId);
            
            // Check if setting from False -> True
            if (isChecked) {
                // Add success toast
                Toast.makeText(compoundButton.getContext(),
                        compoundButton.getContext().getResources().getString(
                                R.string.favorite_add_success), Toast.LENGTH_SHORT)
                        .show();

            	// Set the value in the db
            	databaseHandler.setFavorite(contentId, true);
            	// The type is read from the db after the write, and the event is tagged with ref
            	// "feed" whatever screen hosts the button.
            	String itemType = databaseHandler.getItemType(contentId);
            	Properties props = new Properties();
            	props.put("contentType", itemType);
            	props.put("ref", "feed");
            	props.put("contentId",  contentId);
            	TrackingProvider.track("Liked content",
                        props);
            }

            // Check if setting from True -> False
            if (!isChecked) {
                // Remove successfully
                Toast.makeText(compoundButton.getContext(),
                        compoundButton.getContext().getResources().getString(
                                    R.string.favorite_remove_success), Toast.LENGTH_SHORT)
                        .show();

            	// Set the value in the db
            	databaseHandler.setFavorite(contentId, false);
            	// The unlike event uses the same properties as the like event, so the two can be
            	// paired by contentId.
            	String itemType = databaseHandler.getItemType(contentId);
            	Properties props = new Properties();
            	props.put("contentType", itemType);
            	props.put("ref", "feed");
            	props.put("contentId",  contentId);
            	TrackingProvider.track("Unliked content",
                        props);
            }
        }
    }
}
