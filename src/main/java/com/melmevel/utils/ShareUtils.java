/*
 * Lets the user share a news item to another installed app. A dialog grid lists share targets;
 * picking one starts a background thread that builds a tracked share URL, optionally turns it into
 * a Branch short link, then launches an intent tailored to the chosen package and records an
 * analytics event. The target lists, the loading-dialog handler and the short-URL endpoint are
 * static and filled when the class loads, so the grid adapter and the click listener index the
 * same list by position. The shared DialogHandler is given the caller's context before each task
 * starts, since it casts that context to Activity to show and dismiss its progress dialog.
 */
package com.melmevel.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.api.EumakhHttp;
import com.melmevel.api.TrackingProvider;
import com.melmevel.events.ShareCompleteEvent;
import com.melmevel.resource.web.ImageDownloader;
import com.segment.analytics.Properties;
import com.splunk.mint.Mint;

import de.greenrobot.event.EventBus;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareUtils {
    /**
     * Share targets for text/plain ACTION_SEND, in priority order. It is filled by
     * updatePrioritizedResInfo and read by position from both the grid adapter and the click
     * listener, so its order must stay fixed while a chooser is open.
     */
    private static ArrayList<ResolveInfo> prioritizedResInfo = new ArrayList<ResolveInfo>();
    /**
     * Activities that handle mailto SENDTO intents, used instead of the prioritized list when the
     * share type is email.
     */
    private static ArrayList<ResolveInfo> emailResInfo = new ArrayList<ResolveInfo>();
    /**
     * One handler for the whole process. A no-argument Handler binds to the looper of the thread
     * that creates it, here whichever thread first loads this class, and worker threads post their
     * loading messages to it.
     */
    private static DialogHandler dialogHandler = new DialogHandler();
    private final static String TAG = "ShareUtils";
    /**
     * Package names that share() matches exactly to choose chat or email handling, loaded from
     * string arrays in the static block.
     */
    private static List<String> chatApps;
    private static List<String> emailApps;
    private static String SHORTURL_API;

    public static final String PROPS_KEY_REFERRER = "referrer";
    public static final int SHARE_TYPE_ALL = 1;
    public static final int SHARE_TYPE_EMAIL = 2;

    static {
        // The lists are built before anything else in the class runs, so share() and appExists()
        // see them filled; both builders do nothing if their list already has entries.
        updatePrioritizedResInfo();
        updateEmailResInfo();
        if (chatApps == null) {
            chatApps = Arrays.asList(EumakhApplication.getContext().getResources().getStringArray(R.array.share_chat_apps));
        }
        if (emailApps == null) {
            emailApps = Arrays.asList(EumakhApplication.getContext().getResources().getStringArray(R.array.share_email_apps));
        }

        SHORTURL_API = EumakhApplication.getApiEndpoint() + "url";
    }

    /**
     * Orders the text/plain targets in two passes. The first pass goes through share_priority in
     * array order and adds the first activity of each package whose name contains that entry. The
     * second adds every activity of the packages not yet added, in the package manager's order.
     * Example: priorities [whatsapp, facebook] and packages [com.facebook.katana, com.whatsapp,
     * com.foo] give [com.whatsapp, com.facebook.katana, com.foo]. A second activity from an
     * already-added package is left out.
     */
    private static void updatePrioritizedResInfo() {
        Context context = EumakhApplication.getContext();
        if (prioritizedResInfo.size() == 0) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
            String[] sharePriorities = context.getResources().getStringArray(R.array.share_priority);
            List<String> addedPackages = new ArrayList<String>();
            if (!resInfo.isEmpty()) {
                for (int i = 0; i < sharePriorities.length; i++) {
                    for (ResolveInfo resolveInfo : resInfo) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        // Substring test, so one priority entry can match several packages; the
                        // package check stops a package from being added again by a later entry or
                        // by its second activity.
                        if (packageName.contains(sharePriorities[i]) && !addedPackages.contains(packageName)) {
                            prioritizedResInfo.add(resolveInfo);
                            addedPackages.add(packageName);
                        }
                    }
                }

                for (ResolveInfo resolveInfo : resInfo) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    if (!addedPackages.contains(packageName)) {
                        prioritizedResInfo.add(resolveInfo);
                    }
                }
            }
        }
    }

    private static void updateEmailResInfo() {
        Context context = EumakhApplication.getContext();
        if (emailResInfo.size() == 0) {
            // An empty mailto address matches activities that handle mailto URIs in general.
            Intent shareIntent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", "", null));

            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo resolveInfo : resInfo) {
                    emailResInfo.add(resolveInfo);
                }
            }
        }
    }

    /**
     * Wraps the referrer in fresh analytics properties under PROPS_KEY_REFERRER, where build()
     * later reads it for the UTM medium.
     */
    public static void share(NewsItem item, Context context, String referrer) {
        Properties props = new Properties();
        props.put(PROPS_KEY_REFERRER, referrer);
        share(item, context, props, SHARE_TYPE_ALL);
    }

    public static void share(NewsItem item, Context context, Properties props) {
        share(item, context, props, SHARE_TYPE_ALL);
    }

    /**
     * Builds and shows the chooser dialog. The context is cast to Activity, so a non-activity
     * context throws, and the catch logs the error to Mint without showing anything.
     * SHARE_TYPE_EMAIL selects the mailto list and any other value uses the prioritized list; the
     * click listener gets the same type so that it indexes the same list.
     */
    public static void share(NewsItem item, Context context, Properties props, int shareType) {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            final GridView grid = (GridView) inflater.inflate(R.layout.share_grid, null);

            ShareGridAdapter shareGridAdapter;
            if (shareType == SHARE_TYPE_EMAIL) {
                shareGridAdapter = new ShareGridAdapter(emailResInfo, context);
            } else {
                shareGridAdapter = new ShareGridAdapter(prioritizedResInfo, context);
            }
            grid.setAdapter(shareGridAdapter);

            Dialog dialog = new Dialog(context);
            dialog.setTitle(context.getResources().getString(R.string.share));
            grid.setOnItemClickListener(new ShareGridOnItemClickListener(item, props, dialog, context, shareType));
            dialog.setContentView(grid);

            // The dialog is not shown on a finishing activity, but the layout listener below is
            // still attached.
            if(!((Activity) context).isFinishing()) {
                dialog.show();
            }

            // With more than nine targets, the grid height is capped at three rows once the grid
            // has laid out; smaller grids keep the layout's own height.
            if (grid.getAdapter().getCount() > 9) {
                grid.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removed first, so the height is set only once and the new layout
                                // params do not trigger it again.
                                grid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                View lastItem = grid.getChildAt(grid.getChildCount() - 1);
                                int padding = SizeUtils.convertDipToPixels(context, 8);
                                int gridHeight = 0;

                                if (lastItem != null) {
                                    // Three rows of the last child's height plus three paddings. A
                                    // 100 px item at 2x density (8 dp = 16 px) gives 300 + 48 =
                                    // 348 px; with no child the height stays 0.
                                    gridHeight = lastItem.getHeight() * 3 + padding * 3;
                                }

                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, gridHeight);
                                grid.setLayoutParams(params);
                            }
                        });
            }
        } catch (Exception e) {
            Mint.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Posts the URL form-encoded to SHORTURL_API and returns result.url from the JSON reply. On
     * any failure (network, missing key or encoding) it logs the error and returns the original
     * URL unchanged.
     */
    private static String getShortUrl(String url) {
        JSONObject res = null;
        String shareUrl;
        try {
            res = EumakhHttp.post(SHORTURL_API, "url=" + URLEncoder.encode(url, "UTF-8"));
            shareUrl = res.getJSONObject("result").getString("url");
        } catch (Exception e) {
            Mint.logException(e);
            e.printStackTrace();
            shareUrl = url;
        }
        return shareUrl;
    }

    /**
     * Points the shared handler at the caller's context before the thread starts, because the
     * thread's first message shows a progress dialog in it. build() must run before start(), since
     * run() reads the fields it sets.
     */
    public static void shareItemToApp(NewsItem item, String packageName, Context context, Properties props) {
        dialogHandler.setContext(context);
        new ShareItemToAppTask(item, packageName, props).build().start();
    }

    /**
     * Substring match against the prioritized list, so "com.twitter" finds "com.twitter.android";
     * an empty list returns false for every package.
     */
    public static boolean appExists(String packageName) {
        boolean appFound = false;

        for (ResolveInfo info : prioritizedResInfo) {
            if (info.activityInfo.packageName.contains(packageName)) {
                appFound = true;
                break;
            }
        }

        return appFound;
    }

    /**
     * Uses the same substring match as appExists and returns the first matching target in priority
     * order, or null when none matches.
     */
    private static ResolveInfo getAppResolveInfo(String packageName) {
        ResolveInfo resolveInfo = null;

        for (ResolveInfo info : prioritizedResInfo) {
            if (info.activityInfo.packageName.contains(packageName)) {
                resolveInfo = info;
                break;
            }
        }

        return resolveInfo;
    }

    /**
     * Attaches the share text and, for com.whatsapp only, the item's cached thumbnail as an image
     * stream with read permission granted. When the image is not cached, or any lookup step
     * throws, the intent carries just the text, so the caller always gets an intent back.
     */
    private static Intent shareImageAndText(String packageName, Intent intent, NewsItem item, String shareText) {
        try {
            File path = ImageDownloader.getCacheImage(
                    EumakhApplication.getContext(), item.getThumbnailUrl(),
                    item.getImageLoadingSizeType());
            if (path == null) {
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
                Uri uri = Uri.fromFile(path);
                if (packageName.equals("com.whatsapp") && uri != null && item.getThumbnailUrl() != null ) {
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
        }

        return intent;
    }

    /**
     * Worker thread for one share. build() sets the title, target label and long tracked URL on
     * the calling thread; run() optionally converts the URL to a Branch link; share() sends the
     * intent and tracks it. shareUrl is written by the link callback and read by share(), which
     * runs after it.
     */
    private static class ShareItemToAppTask extends Thread {
        NewsItem item;
        Properties props;
        String packageName;
        Context context;
        String title;
        String shareUrl;
        String trackEvent;
        String referrer;
        /**
         * When true, run() asks Branch for a short link before sharing; only the four-argument
         * constructor can set it false.
         */
        Boolean shortenUrl = true;
        Branch branch;
        String appPackageName;
        String appName;

        public ShareItemToAppTask(NewsItem item, String packageName, Properties props){
            this.item = item;
            this.props = props;
            this.packageName = packageName;
        }

        public ShareItemToAppTask(NewsItem item, String packageName, Properties props, Boolean shortenUrl){
            this.item = item;
            this.props = props;
            this.packageName = packageName;
            this.shortenUrl = shortenUrl;
        }

        /**
         * Computes the long share URL by item kind. App-share and merchandise items append one
         * referrer parameter to the item's own URL, with the UTM pairs percent-encoded inside it
         * so they travel as a single value; the appended "&" expects the item URL to already have
         * a query string. Other items use the share endpoint plus the content id with plain UTM
         * parameters. If anything throws, such as URLEncoder.encode on a null referrer, the error
         * is logged and shareUrl keeps what it held, possibly the empty string.
         */
        private ShareItemToAppTask build() {
            try {
                this.context = EumakhApplication.getContext();
                this.title = item.getTitle();
                this.shareUrl = "";
                this.trackEvent = "Shared content";
                // The referrer becomes the UTM medium and, for Branch links, a tag.
                this.referrer = (String) props.get(ShareUtils.PROPS_KEY_REFERRER);
                this.branch = Branch.getInstance(context);
                ResolveInfo shareAppResolveInfo = ShareUtils.getAppResolveInfo(packageName);
                // a target that is not among the listed share apps is named by its package
                this.appName = shareAppResolveInfo == null ? packageName
                        : (String) shareAppResolveInfo.activityInfo.loadLabel(context.getPackageManager());
                // The app's own package name, which share() checks for "debug" to prefix the text.
                this.appPackageName = context.getPackageName();
                // The extra action type is checked before the item type, so an item whose extra
                // action type is set but is not app share gets no URL here and shareUrl stays
                // empty.
                if(item.getExtraActionType() != null) {
                    if (item.getExtraActionType().equals(ExtraFeedTypeEnum.APP_SHARE.getString())) {
                        this.shareUrl = item.getUrl() + "&referrer=utm_source%3Dapp%26utm_medium%3D" + URLEncoder.encode(referrer, "UTF-8")
                                + "%26utm_term%3D" + URLEncoder.encode(item.getTitle(), "UTF-8") + "%26utm_content%3D" + packageName + "%26utm_campaign%3Dapp%2520share";
                        this.trackEvent = "Shared App";
                    }
                } else if (item.getType().equals(NewsItemTypeEnum.MERCHANDISE.getType())) {
                    this.shareUrl = item.getUrl() + "&referrer=utm_source%3Dapp%26utm_medium%3D" + URLEncoder.encode(referrer, "UTF-8")
                            + "%26utm_term%3D" + URLEncoder.encode(item.getTitle(), "UTF-8") + "%26utm_content%3D" + packageName + "%26utm_campaign%3Dmerchandise%2520share";
                } else {
                    this.shareUrl = EumakhApplication.getShareEndpoint() + item.getContentId() + "?utm_source=app&utm_medium=" + URLEncoder.encode(referrer, "UTF-8") +
                            "&utm_term=" + URLEncoder.encode(item.getTitle(), "UTF-8") + "&utm_content=" + packageName + "&utm_campaign=content%2520share";
                }

            } catch (Exception e) {
                Mint.logException(e);
                e.printStackTrace();
            }

            return this;
        }

        @Override
        public void run() {
            // Without shortening, the long URL is shared at once and no loading dialog is shown.
            if (!shortenUrl){
                share();
            } else {
                try {
                    // The progress dialog stays up until share() sends MESSAGE_STOP_LOAD.
                    dialogHandler.sendMessage(dialogHandler.obtainMessage(DialogHandler.MESSAGE_START_LOAD));
                    JSONObject dataToInclude = new JSONObject();
                    ArrayList<String> tags = new ArrayList<String>();
                    try {
                        // App shares replace the title and URL with the invite text and app link
                        // and describe the app in the Open Graph fields. Content shares carry the
                        // item's metadata plus a deep link path built from the channel id and
                        // content id.
                        if (item.getExtraActionType() != null && item.getExtraActionType().equals(ExtraFeedTypeEnum.APP_SHARE.getString())) {
                            dataToInclude.put("userId", UserAccount.getInstance().getUserId());

                            this.title = context.getResources().getString(R.string.share_app_text);
                            String desc = context.getResources().getString(R.string.app_short_desc);
                            this.shareUrl = InviteFriendUtils.getAppLink(referrer, "app");

                            dataToInclude.put("$og_title", title);
                            dataToInclude.put("$og_image_url", context.getResources().getString(R.string.fb_app_action_share_app_icon));
                            dataToInclude.put("$og_description", desc);
                            dataToInclude.put("$og_url", shareUrl);

                            tags.add(referrer);
                            tags.add("app");
                        } else {
                            dataToInclude.put("userId", UserAccount.getInstance().getUserId());
                            dataToInclude.put("contentId", item.getContentId());
                            dataToInclude.put("contentCategory", item.getItemCategory());
                            dataToInclude.put("contentTitle", item.getTitle());
                            dataToInclude.put("contentSourceName", item.getSourceName());
                            dataToInclude.put("shareTo", packageName);
                            dataToInclude.put("$og_title", item.getTitle());
                            dataToInclude.put("$og_image_url", item.getThumbnailUrl());
                            dataToInclude.put("$og_description", item.getDescription());
                            dataToInclude.put("$og_url", shareUrl);
                            dataToInclude.put("$deeplink_path", context.getResources().getString(R.string.eumakh_channel_id) + "/content/" + item.getContentId());
                            tags.add(referrer);
                        }

                        // Every platform fallback points to the long URL, so a click on a desktop
                        // or another OS opens the tracked page.
                        dataToInclude.put("$desktop_url", shareUrl);
                        dataToInclude.put("$ios_url", shareUrl);
                        dataToInclude.put("$ipad_url", shareUrl);
                        dataToInclude.put("$fire_url", shareUrl);
                        dataToInclude.put("$blackberry_url", shareUrl);
                        dataToInclude.put("$windows_phone_url", shareUrl);
                        // When sharing to WeChat, the android_url is set as well
                        if (packageName.contains("com.tencent.mm")) {
                            dataToInclude.put("$android_url", shareUrl);
                        }
                    } catch(JSONException ex) {
                        ex.printStackTrace();
                        share();
                        return;
                    }
                    // Asynchronous: the listener runs later and calls share() whether or not
                    // Branch returns a link, so the long URL is used when the error is set or the
                    // URL is null. The tags, appName and "share" go with the link data.
                    branch.getShortUrl(tags, this.appName, "share", null, dataToInclude,
                            new Branch.BranchLinkCreateListener() {
                                @Override
                                public void onLinkCreate(String url, BranchError error) {
                                    if (error == null) {
                                        if (url != null) {
                                            shareUrl = url;
                                            Log.d(TAG, "Got short url, shareUrl=" + shareUrl);
                                        }
                                    } else {
                                        Log.i("MyApp", error.getMessage());
                                    }
                                    share();
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        /**
         * Builds the intent for the chosen package and starts it, then dismisses the loading
         * dialog, posts the completion event and tracks the share.
         */
        private void share() {
            try {
                // Encoding and then decoding with the same charset gives back the title text. A
                // null title throws here, and the catch below prints it without sharing.
                String shareText = URLDecoder.decode(URLEncoder.encode(this.title, "UTF-8"), "UTF-8");

                if(item.getExtraActionType() != null && item.getExtraActionType().equals(ExtraFeedTypeEnum.APP_SHARE.getString())) {
                    // The app share text ends in its own space before the URL; all other shares use " -- ".
                    shareText += shareUrl;
                } else {
                    shareText += " -- " + shareUrl;
                }
                // The tweet text quotes the title and appends the URL and a handle; it does not
                // use shareText, so the debug prefix never reaches it.
                String twitterShareText = "\"" + title + "\" " + shareUrl + " via @examplehandle";
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // If this is debug, then add that to the shareText
                if (this.appPackageName.contains("debug")) {
                    shareText = "Debug - " + shareText;
                }

                // For the twitter and facebook packages, the app is targeted directly when
                // appExists finds it; otherwise the intent becomes a VIEW of the service's web
                // share page, with the text or URL encoded in the query.
                if (this.packageName.contains("com.twitter.android")){
                    intent.putExtra(Intent.EXTRA_TEXT, twitterShareText);
                    if (ShareUtils.appExists(this.packageName)) {
                        intent.setPackage(this.packageName);
                    } else {
                        String sharerUrl = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(twitterShareText, "UTF-8");
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
                    }
                } else if (this.packageName.contains("com.facebook.katana")) {
                    // Facebook is given only the URL
                    intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                    if (ShareUtils.appExists(this.packageName)) {
                        intent.setPackage(this.packageName);
                    } else {
                        String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(shareUrl, "UTF-8");
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
                    }
                } else if (chatApps.contains(this.packageName)) {
                    // Chat packages come from an exact match against share_chat_apps. They get the
                    // title-and-URL text and, for com.whatsapp, an image.
                    intent = shareImageAndText(this.packageName, intent, item, shareText);
                    intent.setPackage(this.packageName);
                } else if (emailApps.contains(this.packageName)) {
                    // Email packages get the item title as subject and the title-and-URL text as
                    // body.
                    intent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    intent.setPackage(this.packageName);
                } else {
                    // Any other package gets only the URL.
                    intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                    // For other apps other than ones in the above categories, we will do an additional check
                    // to see if the app is actually installed before continuing.
                    if (!ShareUtils.appExists(this.packageName)){
                        // Dismisses the dialog before the early return so it does not stay up; no
                        // event or tracking is sent in this case.
                        dialogHandler.sendMessage(dialogHandler.obtainMessage(DialogHandler.MESSAGE_STOP_LOAD));
                        // this runs on the link thread; a toast needs the main thread
                        dialogHandler.post(new Runnable() {
                            public void run() {
                                Toast toast = Toast.makeText(EumakhApplication.getContext(), "It seems that you don't have this app installed. Please try sharing using another app.", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                        return;
                    } else {
                        intent.setPackage(this.packageName);
                    }
                }

                // context is the application context here, and starting an activity from it
                // requires NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // broadcast an event for further processing
                EventBus.getDefault().post(new ShareCompleteEvent());

                // The dismissal is handled on the handler's own looper thread.
                dialogHandler.sendMessage(dialogHandler.obtainMessage(DialogHandler.MESSAGE_STOP_LOAD));
                context.startActivity(intent);

                // These keys are written into the caller's properties object, so they remain in it
                // after tracking.
                props.put("shareTo", packageName);
                // The content id is sent only when it is exactly 24 characters long.
                if (item.getContentId() != null && item.getContentId().length() == 24) {
                    props.put("contentId", item.getContentId());
                }
                if (item.getItemCategory() != null) {
                    props.put("contentType", item.getItemCategory());
                }

                // Records the A/B variation for the share-button test under that test's key.
                props.put(context.getResources().getString(R.string.test_content_body_share_btn_key), ABTestUtils.getVariationByKey(R.string.test_content_body_share_btn_key));

                props.put("Shown Feed Flip", TooltipUtils.getTooltipShowed("tooltip_feed_flip"));
                props.put("Shown Feed Change Section Tutorial", TooltipUtils.getTooltipShowed("tooltip_feed_section_change"));
                props.put("Shown Feed Share Tutorial", TooltipUtils.getTooltipShowed("tooltip_feed_share"));
                props.put("Shown Top Stories Tutorial", TooltipUtils.getTooltipShowed("tooltip_feed_top_stories"));
                props.put("Shown Content Share Tutorial", TooltipUtils.getTooltipShowed("tooltip_content_share"));
                props.put("Shown Content Save Article Tutorial", TooltipUtils.getTooltipShowed("tooltip_content_bookmark"));

                // trackEvent is "Shared App" for app shares and "Shared content" for everything
                // else, as set in build().
                TrackingProvider.track(trackEvent, props);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles messages on the looper it was created on and holds the single progress dialog. Its
     * context must be an Activity, set through setContext before a task posts MESSAGE_START_LOAD.
     */
    private static class DialogHandler extends Handler {
        public static final int MESSAGE_START_LOAD = 0;
        public static final int MESSAGE_STOP_LOAD = 1;
        Context context;
        private ProgressDialog dialog;

        public void setContext(Context context){
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null){
                switch (msg.what) {
                    case MESSAGE_START_LOAD:
                        // Only show the dialog while the activity is not finishing
                        if(!((Activity) context).isFinishing()) {
                            // An indeterminate dialog with an empty title and the
                            // share_prepare_url message.
                            dialog = ProgressDialog.show(
                                    context, "", context.getString(R.string.share_prepare_url), true);
                        }
                        break;
                    case MESSAGE_STOP_LOAD:
                        if(!((Activity) context).isFinishing()) {
                            // Dismisses only a dialog that is still showing, so a stop without a
                            // start, or a repeated stop, does nothing.
                            if(dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Turns a grid tap into a share. It looks up the tapped target in the list chosen by
     * shareType, which is the same list the adapter displays, starts the share task for that
     * package and closes the chooser.
     */
    private static class ShareGridOnItemClickListener implements AdapterView.OnItemClickListener {
        private NewsItem item;
        private Properties props;
        private Dialog dialog;
        private Context context;
        private int shareType;

        public ShareGridOnItemClickListener(NewsItem item, Properties props, Dialog dialog, Context context, int shareType) {
            this.item = item;
            this.props = props;
            this.dialog = dialog;
            this.context = context;
            this.shareType = shareType;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            try {
                ResolveInfo resInfo;
                // The position maps straight into the static list because the adapter shows that
                // list unchanged and in order.
                if (shareType == SHARE_TYPE_EMAIL) {
                    resInfo = emailResInfo.get(position);
                } else {
                    resInfo = prioritizedResInfo.get(position);
                }
                String packageName = resInfo.activityInfo.packageName;

                shareItemToApp(item, packageName, this.context, this.props);
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows each target's icon and label from the package manager. It holds the list by reference,
     * so getCount follows the list's current size.
     */
    private static class ShareGridAdapter extends BaseAdapter {
        private ArrayList<ResolveInfo> resolveInfos;
        private Context context;
        private LayoutInflater inflater;
        private PackageManager pm;

        public ShareGridAdapter(ArrayList<ResolveInfo> resolveInfos, Context context) {
            this.resolveInfos = resolveInfos;
            this.context = context;
            inflater = LayoutInflater.from(context);
            pm = context.getPackageManager();

        }

        @Override
        public int getCount() {
            return this.resolveInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResolveInfo resInfo = resolveInfos.get(position);
            View view = convertView;

            // Reuses a recycled row when the grid offers one and inflates a new share_grid_item
            // otherwise; the icon and label are rebound every time.
            if (convertView == null) {
                view = inflater.inflate(R.layout.share_grid_item, null);
            }

            ImageView icon = (ImageView) view.findViewById(R.id.share_grid_image);
            icon.setImageDrawable(resInfo.activityInfo.loadIcon(pm));

            TextView label = (TextView) view.findViewById(R.id.share_grid_text);
            label.setText(resInfo.activityInfo.loadLabel(pm));

            return view;
        }

    }

}
