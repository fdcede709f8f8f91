/*
 * Backs the action bar settings list, a fixed menu whose rows are identified purely by position:
 * headers at positions 2, 4 and 8, a sign-in or profile row at 3, and action items everywhere
 * else. getItemViewType maps each position to one of three layout types, getViewByType inflates
 * that layout for a new view, and getView fills it in and attaches a click listener that first
 * closes the list through CategoryActivity and then runs the row's action. The static sendFeedback
 * and sendContactUs helpers open the UserVoice forum or contact form with the current user's
 * identity and can be called without an adapter instance.
 */
package com.melmevel.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.ChatSettingsActivity;
import com.melmevel.activity.FavoritesActivity;
import com.melmevel.activity.SectionChooserActivity;
import com.melmevel.activity.SettingsActivity;
import com.melmevel.api.TrackingProvider;
import com.melmevel.utils.ExtraFeedTypeEnum;
import com.melmevel.utils.ImageUtils;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.ShareUtils;
import com.melmevel.utils.UserAccount;
import com.bumptech.glide.Glide;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

public class ActionbarSettingsListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Source codes passed to sendFeedback and sendContactUs so their tracking can tell which
	 * screen opened them.
	 */
	public static final int FROM_SETTINGS = 0;
	public static final int FROM_REVIEW_DIALOG = 1;

	// layout types
	private static final int LAYOUT_TYPE_LOGIN = 0;
	private static final int LAYOUT_TYPE_HEADER = 1;
	private static final int LAYOUT_TYPE_ITEM = 2;

	// list item categories
	private static final int CATEGORY_PROFILE = 2;
	private static final int CATEGORY_PREFERENCES = 4;
	private static final int CATEGORY_OTHERS = 8;

	// list items
	private static final int ITEM_REFRESH = 0;
	private static final int ITEM_BOOKMARK = 1;
	private static final int ITEM_USER_PORFILE = 3;
	private static final int ITEM_SUBSCRIPTION = 5;
	private static final int ITEM_CONTENT_LANGUAGE = 6;
	private static final int ITEM_NOTIFICATION_TIME = 7;
	private static final int ITEM_RATE_APP = 9;
	private static final int ITEM_SHARE_APP = 10;
	private static final int ITEM_FEEDBACK = 11;
	private static final int ITEM_CONTACT_US = 12;
	private static final int ITEM_OTHER_APP = 13;
	private static final int ITEM_AB_TEST = 14;

	/**
	 * Rows shown in normal builds, covering positions 0 to 13; getCount adds one so ITEM_AB_TEST
	 * at position 14 appears only when the package name contains "debug".
	 */
	private int NUM_SETTINGS = 14;

	public ActionbarSettingsListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getItemViewType(int position) {
		int type = -1;
		switch (position) {
		case ITEM_REFRESH:
		case ITEM_BOOKMARK:
		case ITEM_SUBSCRIPTION:
		case ITEM_CONTENT_LANGUAGE:
		case ITEM_NOTIFICATION_TIME:
		case ITEM_RATE_APP:
		case ITEM_SHARE_APP:
		case ITEM_FEEDBACK:
		case ITEM_CONTACT_US:
		case ITEM_OTHER_APP:
		case ITEM_AB_TEST:
			type = LAYOUT_TYPE_ITEM;
			break;
		case CATEGORY_OTHERS:
		case CATEGORY_PROFILE:
		case CATEGORY_PREFERENCES:
			type = LAYOUT_TYPE_HEADER;
			break;
		// Position 3 has its own type because its layout depends on whether a user is signed in.
		case ITEM_USER_PORFILE:
			type = LAYOUT_TYPE_LOGIN;
			break;
		default:
			type = -1;
		}

		return type;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers return false so the list does not treat them as clickable or selectable.
		return position == CATEGORY_OTHERS || position == CATEGORY_PROFILE
				|| position == CATEGORY_PREFERENCES ? false : true;
	}

	@Override
	public int getViewTypeCount() {
		// item type count
		return 3;
	}

	private View getViewByType(int type) {
		View v = null;
		switch (type) {
		case LAYOUT_TYPE_ITEM:
			v = inflater.inflate(R.layout.actionbar_settings_list_item, null);
			break;
		case LAYOUT_TYPE_HEADER:
			v = inflater.inflate(R.layout.actionbar_settings_category_item, null);
			break;
		// A signed-in user gets the profile layout; otherwise the plain item layout is used and
		// getView fills it as a sign-in row.
		case LAYOUT_TYPE_LOGIN:
			v = UserAccount.getInstance().getUserId() != null ? inflater
					.inflate(R.layout.actionbar_settings_user_profile_item,
							null) : inflater.inflate(
					R.layout.actionbar_settings_list_item, null);
			break;
		}
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		View v = convertView;

		// Only a missing view is inflated; a recycled view of the same view type is reused as it
		// is.
		if (v == null) {
			v = getViewByType(type);
		}

		if (v != null) {
			if (type == LAYOUT_TYPE_LOGIN
					&& UserAccount.getInstance().getUserId() != null) {
				ImageView profileImage = (ImageView) v
						.findViewById(R.id.profile_image);
				// A recycled login-type view may have been inflated as the plain sign-in row
				// before the user signed in; it has no profile_image, so the method calls itself
				// with no convertView to inflate the profile layout instead.
				if (profileImage == null) {
					return getView(position, null, parent);
				}
				TextView textName = (TextView) v.findViewById(R.id.profile_name);
				String url = UserAccount.getInstance().getUserAvatar();
				// The avatar URL is first converted to the mid image size, and Glide shows a
				// colour placeholder until the image arrives.
				String resizeUrl = ImageUtils.getResizeUrl(context, url, ImageUtils.IMAGE_SIZE_MID);
				Glide.with(context)
					.load(resizeUrl)
					.placeholder(R.color.feed_image_view_bg)
					.centerCrop()
					.crossFade()
					.into(profileImage);

				textName.setText(UserAccount.getInstance().getUserName());

				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						closeSettingsList();
						Intent intent = new Intent(context,
								ChatSettingsActivity.class);
						context.startActivity(intent);
					}
				});

			} else if (type == LAYOUT_TYPE_HEADER) {
				TextView categoryText = (TextView) v
						.findViewById(R.id.category_text);
				switch (position) {
				case CATEGORY_PROFILE:
					categoryText.setText(R.string.settings_category_profile);
					break;
				case CATEGORY_PREFERENCES:
					categoryText
							.setText(R.string.settings_category_preferences);
					break;
				case CATEGORY_OTHERS:
					categoryText.setText(R.string.settings_category_OTHERS);
					break;
				}

			} else {
				// This branch serves normal item rows and the signed-out login row, both built
				// from the plain item layout with icon, title and description views.
				ImageView imageIcon = (ImageView) v
						.findViewById(R.id.icon_image);
				TextView titleText = (TextView) v.findViewById(R.id.title_text);
				TextView descText = (TextView) v.findViewById(R.id.desc_text);
				// The title colour is reset on every bind because the AB test row recolours it and
				// its view can be recycled into another row.
				titleText.setTextColor(context.getResources().getColor(
						R.color.settings_text_color));

				switch (position) {
				case ITEM_REFRESH:
					imageIcon.setImageResource(R.drawable.settings_refresh);
					titleText.setText(R.string.settings_list_refresh);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							closeSettingsList();
							if (CategoryActivity.getInstance() != null) {
								CategoryActivity.getInstance()
										.refreshCurrentSection();
								TrackingProvider.track("Clicked Refresh");
							}
						}
					});
					break;
				case ITEM_BOOKMARK:
					imageIcon.setImageResource(R.drawable.settings_bookmark);
					// The title embeds the current bookmark count, and the click handler
					// recomputes it before opening the favourites screen.
					titleText.setText(setupBookmarkCount());
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							titleText.setText(setupBookmarkCount());
							closeSettingsList();
							setupCommonMenuItem(FavoritesActivity.class);
						}
					});
					break;
				case ITEM_SUBSCRIPTION:
					imageIcon.setImageResource(R.drawable.settings_subscription);
					titleText.setText(R.string.settings_list_subscription);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							closeSettingsList();
							// Besides opening the section chooser, this finishes the host, so the
							// adapter's context has to be an Activity for the cast to succeed.
							Intent intent = new Intent(context,
									SectionChooserActivity.class);
							context.startActivity(intent);
							((Activity) context).finish();
						}
					});
					break;
				case ITEM_CONTENT_LANGUAGE:
					imageIcon.setImageResource(R.drawable.settings_language);
					titleText.setText(R.string.settings_content_language);
					descText.setText(R.string.settings_content_language_list_title);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							closeSettingsList();
							// The adapter only broadcasts this action string; whichever receiver
							// is registered for it handles the language change.
							Intent intent = new Intent("com.melmevel.activity.BaseActivity");
							context.sendBroadcast(intent);
						}
					});
					break;
				case ITEM_NOTIFICATION_TIME:
					imageIcon.setImageResource(R.drawable.settings_notification);
					titleText.setText(R.string.settings_notification_time);
					descText.setText(R.string.settings_notification_time_list_title);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							closeSettingsList();
							// The notification time dialog is shown against the adapter's context
							// after the list is closed.
							SettingsUtils.getInstance()
									.displayNotificationTimeSettingDialog(
											context);
						}
					});
					break;
				case ITEM_RATE_APP:
					imageIcon.setImageResource(R.drawable.settings_rate_app);
					titleText.setText(R.string.menu_rate_app);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							closeSettingsList();
							setupRateApp();
						}
					});
					break;
				case ITEM_SHARE_APP:
					imageIcon.setImageResource(R.drawable.settings_share);
					titleText.setText(R.string.menu_share_app);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							closeSettingsList();
							setupShareApp();
						}
					});
					break;
				case ITEM_FEEDBACK:
					imageIcon.setImageResource(R.drawable.settings_feedback);
					titleText.setText(R.string.menu_give_feedback);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							closeSettingsList();
							setupFeedback();
						}
					});
					break;
				case ITEM_CONTACT_US:
					imageIcon.setImageResource(R.drawable.settings_contact);
					titleText.setText(R.string.menu_contact_us);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							closeSettingsList();
							setupContactUs();
						}
					});
					break;
				case ITEM_OTHER_APP:
					imageIcon.setImageResource(R.drawable.settings_other_apps);
					titleText.setText(R.string.menu_other_kpop_apps);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							closeSettingsList();
							setupOtherApp();
						}
					});
					break;
				case ITEM_USER_PORFILE:
					titleText.setText(R.string.sign_in);
					descText.setText(R.string.settings_sign_in_desc);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							closeSettingsList();
							// Sign-in is delegated to UserAccount with "sidebar" as the source
							// label, then tracked.
							UserAccount.getInstance().checkUserAccountValid(
									context, "sidebar");
							TrackingProvider.track("Clicked Sign In");
						}
					});
					break;
				case ITEM_AB_TEST:
					imageIcon.setImageResource(R.drawable.action__filter);
					titleText.setText(R.string.menu_ab_test);
					// The AB test row is the only one given a different title colour.
					titleText.setTextColor(context.getResources().getColor(
							R.color.settings_ab_test_color));
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							closeSettingsList();
							Intent intent = new Intent(context, SettingsActivity.class);
							context.startActivity(intent);
						}
					});
					break;
				}

				// The signed-out sign-in row keeps its description and hides the icon; every other
				// item row hides the description, including rows whose description was just set
				// above.
				if (type == LAYOUT_TYPE_LOGIN) {
					imageIcon.setVisibility(View.GONE);
				} else {
					descText.setVisibility(View.GONE);
				}
			}
			// Each built view is tagged with its layout type.
			v.setTag(type);
		}
		return v;
	}

	private void closeSettingsList() {
		if (CategoryActivity.getInstance() != null) {
			CategoryActivity.getInstance().toggleActionbarSettingsList(false);
		}
	}

	/**
	 * Starts the given activity with a plain intent carrying no extras.
	 */
	private void setupCommonMenuItem(Class<?> activityToLaunch) {
		Intent intent = new Intent(context, activityToLaunch);
		context.startActivity(intent);
	}

	/**
	 * Builds the bookmark label as the resource text followed by the database count of favourites
	 * for a null type in brackets; a count of 3 gives the label plus " (3)".
	 */
	private String setupBookmarkCount() {
		return context.getResources().getString(R.string.settings_list_bookmark)
				+ " (" + String.valueOf(EumakhApplication.getApplication(context)
				.getDatabaseHandler().countFavoritesByType(null)) + ")";
	}

	private void setupFeedback() {
		sendFeedback(context, FROM_SETTINGS);
	}

	private void setupContactUs() {
		sendContactUs(context, FROM_SETTINGS);
	}

	private void setupRateApp() {

		// The store listing is opened through the market scheme with the app_id string; tracking
		// fires before the attempt, and if no app handles the intent, the
		// ActivityNotFoundException is caught and a toast is shown instead.
		Uri marketUri = Uri.parse("market://details?id="
				+ context.getString(R.string.app_id));

		Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
		try {
			TrackingProvider.track("Clicked Rate App");
			context.startActivity(goToMarket);
			((Activity) context).overridePendingTransition(R.anim.slide_in_left,
					R.anim.zoom_out);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(context,
					context.getString(R.string.error_rate_app), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setupShareApp() {
		// The app share is wrapped as a NewsItem carrying the share text, store link and APP_SHARE
		// action type with no content id, so ShareUtils can handle it like any shared item.
		NewsItem n = new NewsItem();
		n.setTitle(context.getResources().getString(R.string.share_app_text));
		n.setUrl(context.getString(R.string.kpop_app_store_link_prefix)
				+ context.getString(R.string.app_id));
		n.setExtraActionType(ExtraFeedTypeEnum.APP_SHARE.getString());
		n.setContentId(null);
		ShareUtils.share(n, context, "app sidebar");
	}

	private void setupOtherApp() {
		// Follows the same pattern as setupRateApp, using the other-apps URL from resources and
		// its own error toast.
		Uri marketUri = Uri.parse(context.getString(R.string.other_apps_url));
		Intent goToPlayStore = new Intent(Intent.ACTION_VIEW, marketUri);
		try {
			TrackingProvider.track("Viewed Other Apps");
			context.startActivity(goToPlayStore);
			((Activity) context).overridePendingTransition(R.anim.slide_in_left,
					R.anim.zoom_out);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.error_other_app),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public int getCount() {
		// Debug packages get one extra row, which is the AB test entry at position 14.
		return context.getPackageName().contains("debug") ? (NUM_SETTINGS + 1)
				: NUM_SETTINGS;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no data object; everything is derived from the position.
		return null;
	}

	/**
	 * Wraps a plain-text ACTION_SEND intent, with a subject and the text from getShareText, in a
	 * chooser titled from resources.
	 */
	private static Intent startShareActivity(Context context) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
				context.getString(R.string.share_app_title));
		sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText(context));
		sendIntent.setType("text/plain");

		return Intent.createChooser(sendIntent,
				context.getString(R.string.share_app_chooser_title));
	}

	private static String getShareText(Context context) {
		// The share text is the message, store link prefix and app id concatenated, followed by a
		// fixed percent-encoded referrer query string.
		String shareText = context.getString(R.string.share_app_text);

		// try to add some tracking params here
		shareText += context.getString(R.string.kpop_app_store_link_prefix);
		shareText += context.getString(R.string.app_id);
		shareText += "&referrer=utm_source%3Dapp%26utm_medium%3Dsidebar%26utm_term%3Dshare%2520app";
		return shareText;
	}

	public static void sendFeedback(Context context, int from) {
		// Identity is read from UserAccount at call time, so the result reflects whoever is signed
		// in when feedback is opened.
		String userId = UserAccount.getInstance().getUserId();
		String userName = UserAccount.getInstance().getUserName();
		String userEmail = UserAccount.getInstance().getUserEmail();
		String userVoiceEndPoint = context
				.getString(R.string.user_voice_host);
		Config config = new Config(userVoiceEndPoint);

		// If user is not logged in, log in as anonymous
		// Otherwise, log in with the registered user
		if (userId != null) {
			// Signed-in users are identified by their account id, name and email; anyone else uses
			// the guid, name and email that Config supplies itself.
			config.identifyUser(userId, userName, userEmail);
		} else {
			config.identifyUser(config.getGuid(), config.getName(),
					config.getEmail());
		}

		// UserVoice is initialised with the identity chosen above before the forum is launched.
		UserVoice.init(config, context);
		UserVoice.launchForum(context);

		// tracking
		switch (from) {
		case FROM_SETTINGS:
			UserVoice.track("Give Feedback from Settings");
			break;
		case FROM_REVIEW_DIALOG:
			UserVoice.track("Give Feedback from Review");
			break;
		}
		TrackingProvider.track("Give Feedback");
	}

	public static void sendContactUs(Context context, int from) {
		String userId = UserAccount.getInstance().getUserId();
		String userName = UserAccount.getInstance().getUserName();
		String userEmail = UserAccount.getInstance().getUserEmail();
		String userVoiceEndPoint = context
				.getString(R.string.user_voice_host);
		Config config = new Config(userVoiceEndPoint);

		// Just enter the user's email which may or may not be available
		if (userId != null) {
			config.identifyUser(userId, userName, userEmail);
		} else {
			// Without a signed-in account, only the email is passed, and it may itself be null.
			config.identifyUser("", "", userEmail);
		}

		UserVoice.init(config, context);
		UserVoice.launchContactUs(context);

		// tracking
		switch (from) {
		// Only FROM_SETTINGS adds a UserVoice event here; any other source code gets just the
		// general tracking event.
		case FROM_SETTINGS:
			UserVoice.track("Contact Us from Settings");
			break;
		}

		TrackingProvider.track("Contact Us");
	}
}
