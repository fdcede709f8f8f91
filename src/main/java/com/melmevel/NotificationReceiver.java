/*
 * Handles the Share and Save buttons on news and video notifications posted by GCMIntentService.
 * It first cancels the notification under the appId tag. It then either marks the item as a
 * favorite in the database or opens ContentViewActivity in share mode. Any exception is printed
 * and otherwise ignored.
 */
package com.melmevel;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melmevel.activity.ContentViewActivity;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.fragments.CategoryFlipFragment;

public class NotificationReceiver extends BroadcastReceiver {
	private static final String TAG = "NotificationReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String id = bundle.getString(GCMIntentService.ARGS_NOTIFICATION_ID);
				mNotificationManager.cancel(id, 1);
				// A missing action reads as 0, which matches no case, so the tap only dismisses
				// the notification.
				int action = bundle.getInt(GCMIntentService.ARGS_NOTIFICATION_ACTION);
				String contentId;
				NewsItem item = (NewsItem) bundle.getSerializable(GCMIntentService.ARGS_NOTIFICATION_ITEM);

				switch (action) {
					case GCMIntentService.ARGS_NOTIFICATION_ACTION_SAVE :
						Log.d(TAG, "Clicked save button on notification");
						EumakhApplication app = EumakhApplication.getApplication(context);
						DatabaseHandler database = app.getDatabaseHandler();
						contentId = item.getContentId();
						database.setFavorite(contentId, true);
						
						// The visible category fragment, if any, refreshes its favorite count.
						if (CategoryFlipFragment.getInstance() != null) {
							CategoryFlipFragment.getInstance().updateFavoriteCnt(item, false);
						}
						break;
					case GCMIntentService.ARGS_NOTIFICATION_ACTION_SHARE:
						Log.d(TAG, "Clicked share button on notification");
						Intent dialogIntent = new Intent(context, ContentViewActivity.class);
						Bundle args = new Bundle();
						args.putInt("EXTRA_LAUNCHER_TYPE", ContentViewActivity.CONTENT_LAUNCHER_TYPE_NOTIFICATION);
						args.putBoolean("EXTRA_SELECTED_ACTION_SHARE", true);
						args.putString("EXTRA_SELECTED_CONTENT_ID", item.getContentId());
						args.putSerializable("EXTRA_SELECTED_ITEM", item);
						dialogIntent.putExtras(args);
						// Needed because the receiver's context is not an Activity.
						dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(dialogIntent);
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
