/*
 * Receives GCM push messages, turns them into system notifications, and forwards registration
 * changes to GCMServerUtilities. onMessage sends chat messages to createChatNotification. Other
 * types need an appId and are built into a NewsItem; for news and video the item is first recorded
 * in the database and the notification time setting is checked. It then picks a back stack and
 * target per type, may attach a downloaded large icon, and for news and video adds Share and Save
 * broadcast actions that NotificationReceiver handles. Both paths post under the appId as tag with
 * id 1, so a newer message with the same appId replaces the older one.
 */
package com.melmevel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.ChatThreadDetailActivity;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.activity.WhatsNewActivity;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.ChatUserItem;
import com.melmevel.resource.web.ImageDownloader;
import com.melmevel.utils.FeatureUtils;
import com.melmevel.utils.NewsItemCategoryEnum;
import com.melmevel.utils.SettingsUtils;
import com.google.android.gcm.GCMBaseIntentService;

import java.net.URL;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	public static String TAG = "GCMIntentService";
	/**
	 * Passed to the base service as the GCM sender id when the service is constructed.
	 */
	public static String senderId = "YOUR_GCM_SENDER_ID";
	/**
	 * Fetched on the first post and then reused by both notification paths.
	 */
	private NotificationManager mNotificationManager = null;
	/**
	 * Rebuilt for every message, so no actions or styles carry over from an earlier notification.
	 */
	private NotificationCompat.Builder mBuilder = null;
	/**
	 * Broadcast actions and extra keys that NotificationReceiver reads back when Share or Save is
	 * tapped.
	 */
	public static final String ACTION_SHARE_INTENT = "com.melmevel.notification.ACTION_SHARE";
	public static final String ACTION_SAVE_INTENT = "com.melmevel.notification.ACTION_SAVE";
	public static final String ARGS_NOTIFICATION_ID = "args_notification_id";
	public static final String ARGS_NOTIFICATION_ACTION = "args_notification_action";
	public static final String ARGS_NOTIFICATION_ITEM = "args_notification_item";
	
	/**
	 * Action codes stored under ARGS_NOTIFICATION_ACTION; NotificationReceiver switches on them.
	 */
	public static final int ARGS_NOTIFICATION_ACTION_SAVE = 1;
	public static final int ARGS_NOTIFICATION_ACTION_SHARE = 2;
	/**
	 * Put on the result intent only when the payload has a matching value.
	 */
	public static final String EXTRA_NOTIFICATION_TYPE = "EXTRA_NOTIFICATION_TYPE";
	public static final String EXTRA_NOTIFICATION_TIMING_VAR = "EXTRA_NOTIFICATION_TIMING_VAR";
	public static final String EXTRA_NOTIFICATION_CONTENT_VAR = "EXTRA_NOTIFICATION_CONTENT_VAR";

	/**
	 * senderId is read here, so any change to it has to happen before the service is created.
	 */
	public GCMIntentService() {
		super(senderId);
		Log.d(TAG, "GCM Intent service started, senderId=" + senderId);
	}

	/**
	 * Only logs the error id.
	 */
	@Override
	protected void onError(Context context, String errorId) {
		Log.d(TAG, "onError =" + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d("onRecoverableError", errorId);
		// Returning false tells the GCM base service not to retry after this error.
		return false;
	}

	@Override
	public void onMessage(Context context, Intent intent) {
		// Messages with no extras are ignored.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			SettingsUtils.getInstance().getCurrentContentLanguage();
			Log.d(TAG, "Received message from GCM, " + bundle);
			
			String type = bundle.getString("type");
			// Chat messages go to their own builder and skip the appId check below.
			if (type != null && type.equals(GCMServiceTypeEnum.CHAT.getString())) {
				createChatNotification(bundle);
			} else {
				String id = bundle.getString("appId");
				String title = bundle.getString("title");
				// Without an appId there is no tag to post under, so the message is dropped.
				if (id != null) {
					try {
						// Only video and news replace the sent title with a localized one built
						// from resource strings; other types keep the payload title.
						if (type != null && type.equals(GCMServiceTypeEnum.VIDEO.getString())) {
							String artistName = String.format(getString(R.string.notification_video_title), getString(R.string.artist_name));
							title = String.format(getString(R.string.notification_title), artistName);
						} else if (type != null && type.equals(GCMServiceTypeEnum.NEWS.getString())) {
							String artistName = String.format(getString(R.string.notification_news_title), getString(R.string.artist_name));
							title = String.format(getString(R.string.notification_title), artistName);
						} else if (type != null
								&& type.equals(GCMServiceTypeEnum.MORNING_GREETING.getString())) {
							Log.d(TAG, "Notification Morning Greeting, title="+title);
						}
	
						// Each field is read as a string; a missing key gives null.
						String contentId = bundle.getString("id");
						String toUrl = bundle.getString("url");
						String text = bundle.getString("text");
						String imageStr = bundle.getString("image");
						String video = bundle.getString("videoId");
						String versionCode = bundle.getString("versionCode");
						String referrer = bundle.getString("referrer");
						String summary = bundle.getString("summary");
						String timingVarsStr = bundle.getString("timingVar");
						String contentVarsStr = bundle.getString("contentVar");
						
						// The item is built from the whole bundle and marked POPULAR before it is
						// stored or put into intents.
						NewsItem item = new NewsItem(bundle);
		
						item.setCategory(NewsItemCategoryEnum.POPULAR.getString());
		
						// News and video are shown only if the item is unseen, stored and found
						// again by its video id or url, and only if notifications are enabled.
						if (type != null && (type.equals(GCMServiceTypeEnum.NEWS.getString()) || type.equals(GCMServiceTypeEnum.VIDEO.getString()))) {
							boolean hasVideoOrNews = false;
							try {
								DatabaseHandler database = new DatabaseHandler(context);
								// An item the user has already viewed produces no notification.
								int is_viewed = database.checkViewed(contentId);
								if (is_viewed > 0) {
									return;
								}
								
								// Any value above -1 counts as a successful insert; the returned
								// id is set on the item before it goes into intents.
								int itemId = database.insertItem(item);
								if (itemId > -1)
									hasVideoOrNews = true;
								else
									hasVideoOrNews = false;
								item.setId(itemId);
								
								if (type.equals(GCMServiceTypeEnum.VIDEO.getString())) {
									// An empty content id for the video id (or, for news, the url)
									// means no stored content matches, so hasVideoOrNews is
									// cleared.
									String videoContentId = database.getContentIdFromVideoId(video);
									if (videoContentId.equals("")) {
										hasVideoOrNews = false;
										Log.d(TAG, "Notification Video, insertion success, but video still doesn't exist");
									}
								} else if (type.equals(GCMServiceTypeEnum.NEWS.getString())){
									String newsContentId = database.getContentIdFromUrl(toUrl);
									if (newsContentId.equals("")) {
										hasVideoOrNews = false;
										Log.d(TAG, "Notification News, insertion success, but video still doesn't exist");
									}
								}
							} catch (Exception e) {
								// The failure is logged and hasVideoOrNews keeps the value it had
								// reached, which is still false if the insert never ran.
								e.printStackTrace();
								Log.e(TAG, "Add item to database error", e);
							}
							if (!hasVideoOrNews)
								return;
							Log.i(TAG, "GCM Got new notification message title=" + title + " text=" + text);
							
							// The setting is a comma-separated list; null, "0", an empty list or a
							// first entry of "0" all stop here. For example "8,20" passes, while
							// "0,20" returns.
							String notificationTime = SettingsUtils.getCurrentNotificationTime();
		
							if (notificationTime == null) {
								return;
							}
		
							if (notificationTime.equals("0")) {
								return;
							}
		
							String[] notificationTimes = TextUtils.split(notificationTime, ",");
		
							if (notificationTimes.length == 0) {
								return;
							}
							if (notificationTimes[0].equals("0")) {
								return;
							}
						}
		
						// The large icon is optional: with no image, or if building the URL or the
						// download throws, the notification is posted without one.
						Bitmap largeImage = null;
						if (imageStr != null && imageStr.length() > 0) {
							try {
								// The CDN endpoint is asked for the image at the platform's
								// large-icon size; getDimension returns pixels as a float, so the
								// query carries values such as 128.0.
								URL imageUrl = new URL(EumakhApplication.getCdnEndpoint() + "?" + "url=" + imageStr +
										"&width="+context.getResources().getDimension(android.R.dimen.notification_large_icon_width) +
										"&height="+context.getResources().getDimension(android.R.dimen.notification_large_icon_height));
								
								Log.v(TAG, "GCM getting large thumbnail url=" + imageUrl);
								largeImage = ImageDownloader.getImageBitmap(imageUrl);
							} catch (Exception e) {
								Log.e(TAG, "GCM get large thumbnail error " + e.getMessage(), e);
							}
						}
						
						// The small icon depends on the platform version (see
						// getNotificationIcon); auto-cancel removes the notification once its
						// content is tapped.
						mBuilder = new NotificationCompat.Builder(this).setSmallIcon(getNotificationIcon())
								.setContentTitle(title).setContentText(text).setAutoCancel(true);
						if (largeImage != null) {
							mBuilder.setLargeIcon(largeImage);
						}
		
						// The stack always starts with CategoryActivity and its declared parents,
						// and the branches below push the target on top, so Back from it returns
						// to the category screen. A type matching no branch opens CategoryActivity
						// alone.
						TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
						
						
						Intent backIntent = new Intent(this, CategoryActivity.class);
						
						stackBuilder.addParentStack(CategoryActivity.class);
						stackBuilder.addNextIntent(backIntent);
						Intent resultIntent = null;
						String appVersionName = FeatureUtils.getAppVersionCode();
						// News and video open ContentViewActivity with the stored item, marked as
						// launched from a notification.
						if (type != null
								&& (type.equals(GCMServiceTypeEnum.VIDEO.getString()) || type.equals(GCMServiceTypeEnum.NEWS.getString()))) {
							resultIntent = new Intent(this, ContentViewActivity.class);
							resultIntent.putExtra("EXTRA_LAUNCHER_TYPE", ContentViewActivity.CONTENT_LAUNCHER_TYPE_NOTIFICATION);
							resultIntent.putExtra("EXTRA_SELECTED_ITEM", item);
							if (referrer != null && referrer.length() > 0) {
								resultIntent.putExtra("APP_REFERRER", referrer);
							}
		
							stackBuilder.addParentStack(ContentViewActivity.class);
							stackBuilder.addNextIntent(resultIntent);
						} else if (type != null && type.equals(GCMServiceTypeEnum.UPGRADE.getString())) {
							Intent gcmIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(toUrl));
							stackBuilder.addNextIntent(gcmIntent);
						} else if (type != null
								&& type.equals(GCMServiceTypeEnum.MORNING_GREETING.getString())) {
							// the main screen in the stack carries the referrer and the extras
							resultIntent = backIntent;
		
							if (referrer != null && referrer.length() > 0)
								resultIntent.putExtra("APP_REFERRER", referrer);
		
						} else if (type != null && type.equals(GCMServiceTypeEnum.FEATURE.getString())) {
							// A feature notice for the installed version opens WhatsNewActivity;
							// for any other version it opens the payload url instead.
							if (appVersionName != "undefined" && versionCode.equals(appVersionName)) {
								Intent whatsNewIntent = new Intent(this, WhatsNewActivity.class);
								stackBuilder.addParentStack(WhatsNewActivity.class);
								stackBuilder.addNextIntent(whatsNewIntent);
							} else {
								Intent gcmIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(toUrl));
								stackBuilder.addNextIntent(gcmIntent);
							}
						}
		
						// Upgrade and feature notifications have no result intent to tag
						if (resultIntent != null) {
							if (type != null)
								resultIntent.putExtra(EXTRA_NOTIFICATION_TYPE, type);
							if (timingVarsStr != null)
								resultIntent.putExtra(EXTRA_NOTIFICATION_TIMING_VAR, timingVarsStr);
							if (contentVarsStr != null)
								resultIntent.putExtra(EXTRA_NOTIFICATION_CONTENT_VAR, contentVarsStr);
						}
						// Each notification (its appId and item) has its own request code, so a newer
						// one leaves the older ones' intents alone; FLAG_CANCEL_CURRENT replaces only
						// this notification's earlier intent.
						int requestCode = (id + contentId).hashCode();
						PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_CANCEL_CURRENT);
						mBuilder.setContentIntent(resultPendingIntent);
		
						Log.d(TAG, "Received notification, showing notification");
		
						if (mNotificationManager == null)
							mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						
						// Custom sound from the app's raw resources, plus the default lights and
						// vibration; PRIORITY_MAX ranks it above other notifications.
						Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound);
						mBuilder.setSound(alarmSound);
						mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
						mBuilder.setPriority(Notification.PRIORITY_MAX);
		
						if (type != null && (type.equals(GCMServiceTypeEnum.NEWS.getString()) || type.equals(GCMServiceTypeEnum.VIDEO.getString()))) {
							NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
							// The expanded view joins text and summary, e.g. "New song --
							// Details".
							bigText.bigText(text + " -- " + summary);
							mBuilder.setStyle(bigText);
		
							// Share and Save each carry the appId, the item and an action code, so
							// NotificationReceiver can cancel this notification and act on the
							// item.
							Intent shareIntent = new Intent(ACTION_SHARE_INTENT);
							Bundle shareArgs = new Bundle();
							shareArgs.putString(ARGS_NOTIFICATION_ID, id);
							shareArgs.putSerializable(ARGS_NOTIFICATION_ITEM, item);
							shareArgs.putInt(ARGS_NOTIFICATION_ACTION, ARGS_NOTIFICATION_ACTION_SHARE);
							shareIntent.putExtras(shareArgs);
		
							// Share and Save use the notification's request code, and their actions
							// differ, so they stay separate PendingIntents.
							PendingIntent pendingShareIntent = PendingIntent.getBroadcast(this, requestCode, shareIntent,
									PendingIntent.FLAG_CANCEL_CURRENT);
		
							// Lollipop and later get the plain action icons, earlier versions the
							// white variants.
							boolean isLollipop = false;
							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								isLollipop = true;
							}
		
							if (isLollipop)
								mBuilder.addAction(R.drawable.action__share, getResources().
										getString(R.string.share), pendingShareIntent);
							else
								mBuilder.addAction(R.drawable.action__share_white, getResources().
										getString(R.string.share),
										pendingShareIntent);
		
							Intent saveIntent = new Intent(ACTION_SAVE_INTENT);
							Bundle saveArgs = new Bundle();
							saveArgs.putString(ARGS_NOTIFICATION_ID, id);
							saveArgs.putSerializable(ARGS_NOTIFICATION_ITEM, item);
							saveArgs.putInt(ARGS_NOTIFICATION_ACTION, ARGS_NOTIFICATION_ACTION_SAVE);
							saveIntent.putExtras(saveArgs);
		
							PendingIntent pendingSaveIntent = PendingIntent.getBroadcast(this, requestCode, saveIntent,
									PendingIntent.FLAG_CANCEL_CURRENT);
		
							if (isLollipop)
								mBuilder.addAction(R.drawable.action__bookmark, getResources().
										getString(R.string.save), pendingSaveIntent);
							else
								mBuilder.addAction(R.drawable.action__bookmark_white, getResources().
										getString(R.string.save),
										pendingSaveIntent);
						}
						// Cancelling first removes any notification already posted under this
						// appId before the new one goes up.
						mNotificationManager.cancel(id, 1);
						mNotificationManager.notify(id, 1, mBuilder.build());
		
						// An upgrade notice aimed at the version already installed is taken down
						// right after being posted, so it stays only on other versions.
						if (type != null && type.equals(GCMServiceTypeEnum.UPGRADE.getString())) {
							if (versionCode.equals(appVersionName)) {
								mNotificationManager.cancel(id, 1);
							}
						}
					} catch (Exception e) {
						// Any exception cancels whatever is shown under this appId, including a
						// notification from an earlier message.
						e.printStackTrace();
						if (mNotificationManager != null && id != null) {
							mNotificationManager.cancel(id, 1);
						}
					}
				}
			}
		}
	}

	/**
	 * Lollipop and later get the white icon, older versions the regular one.
	 */
	private int getNotificationIcon() {
		boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.icon_white : R.drawable.icon;
	}

	/**
	 * Hands the id GCM issued for this device to GCMServerUtilities.register.
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "onRegistered=" + registrationId);
		GCMServerUtilities.register(context, registrationId);
	}

	/**
	 * Hands the id being dropped to GCMServerUtilities.unregister.
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "onUnregistered=" + registrationId);
		GCMServerUtilities.unregister(context, registrationId);
	}

	/**
	 * Builds a chat notification from JSON in chat_info (the thread) and msg_by (the sender); if
	 * either fails to parse, nothing is shown.
	 */
	private void createChatNotification(Bundle bundle) {
		String id 		= bundle.getString("appId");
		String text 	= bundle.getString("text");
		String chat_info= bundle.getString("chat_info");
		String msgBy	= bundle.getString("msg_by");
		ChatThreadItem item = null;
		ChatUserItem user = null;
        try {
        	JSONObject obj = new JSONObject(chat_info);
        	item = new ChatThreadItem(obj);
        	
        	JSONObject uObj = new JSONObject(msgBy);
        	user = new ChatUserItem(uObj);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "createChatNotification exception message = "+e.getMessage());
			return;
		}
        // Default title, kept for every chat_type except CHAT_FEATURED.
        String title = String.format(getResources().getString(R.string.chat_notification_title_prefix),getString(R.string.menu_sone_chat));
        // chat_type sets the thread's privacy flag and the text. PUBLIC, QUOTE and FRIEND name the
        // sender, CHAT_FEATURED shows the thread title under a fixed title, and any other value
        // keeps the payload text.
        String chat_type = bundle.getString("chat_type");
        if (chat_type.equals("PUBLIC")){
        	item.isPrivate = false;
        	text = String.format(getString(R.string.chat_notification_reply),user.userName);
        } else if (chat_type.equals("QUOTE")) { 
        	item.isPrivate = false;
        	text = String.format(getString(R.string.chat_notification_quote),user.userName);
        } else if (chat_type.equals("FRIEND")) { 
        	item.isPrivate = true;
        	text = String.format(getString(R.string.chat_notification_private_message),user.userName);
        } else if (chat_type.equals("CHAT_FEATURED")) {
        	item.isPrivate = false;
        	title = getString(R.string.featured_discussion);
        	text = item.title;
        }        	
        // Unlike onMessage, chat uses the regular icon on every platform version.
        mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon)
				.setContentTitle(title).setContentText(text).setAutoCancel(true);
		
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		
		
		// Back from the thread detail leads to CategoryActivity; no manifest parents are added
		// here.
		Intent backIntent = new Intent(this, CategoryActivity.class);		
		Intent detailIntent = new Intent(this, ChatThreadDetailActivity.class);
		detailIntent.putExtra("com.melmevel.TopicItem", item);
		// Public replies and quotes also pass the reply count under EXTRA_SHOW_REPLY.
		if (chat_type.equals("PUBLIC") || chat_type.equals("QUOTE")) {
			detailIntent.putExtra("EXTRA_SHOW_REPLY", item.replyCount);
			
		}
		stackBuilder.addNextIntent(backIntent);
		stackBuilder.addNextIntent(detailIntent);
		
		// FLAG_ONE_SHOT lets the content intent be sent only once; each notification's thread
		// has its own request code.
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            (id + item.id).hashCode(),
		            PendingIntent.FLAG_ONE_SHOT
		        );		

		mBuilder.setContentIntent(resultPendingIntent);

		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted under the same appId tag and id 1 as other messages, so a chat notice replaces
		// any notification with that appId.
		mNotificationManager.cancel(id, 1);
		mNotificationManager.notify(id, 1, mBuilder.build());
	}

}
