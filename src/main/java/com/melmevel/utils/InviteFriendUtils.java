/*
 * Opens an invite-friends share screen that carries a tracked install link. SharedApp builds a
 * worker on the calling thread, where it captures the application context, a long store link from
 * getAppLink and the Branch instance, then starts the worker. On its own thread the worker packs
 * share metadata into JSON and asks Branch for a short link. When that request answers, or when a
 * step throws, shareApp wraps the current link in an ad-typed NewsItem and opens
 * ShareFriendsActivity. The long store link is the value the screen gets whenever no short link
 * arrives.
 */
package com.melmevel.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.ShareFriendsActivity;
import com.splunk.mint.Mint;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendUtils {

    private static final String TAG = "InviteFriendUtils";

    /**
     * Values for the type argument. shareApp treats only INVITE_TYPE_BY_CONTACT specially; every
     * other value, this app one included, is passed on as the email share type.
     */
    public static final String INVITE_TYPE_BY_APP = "app";
    public static final String INVITE_TYPE_BY_EMAIL = "email";
    public static final String INVITE_TYPE_BY_CONTACT = "contact";

    /**
     * One-shot worker. build() must run before start(), because run() and shareApp() read the
     * context, link and Branch instance that build() fills in.
     */
    private static class SharedAppTask extends Thread {
        Context context;
        /**
         * Starts as the long store link and is replaced by the short link when Branch returns one.
         * shareApp sends whatever value this field holds when it runs.
         */
        String shareUrl;
        String title;
        String referrer;
        String type;
        String contentId;
        Branch branch;
        public SharedAppTask(String referrer, String type, String contentId) {
            this.referrer = referrer;
            this.type = type;
            this.contentId = contentId;
        }

        private SharedAppTask build(){
            // Failures are logged to Mint and printed, and the task is still returned, so
            // SharedApp starts it either way.
            try {
                context = EumakhApplication.getContext();
                shareUrl = InviteFriendUtils.getAppLink(referrer, type);
                branch = Branch.getInstance(EumakhApplication.getContext());
            } catch (Exception e) {
                Mint.logException(e);
                e.printStackTrace();
            }
            return this;
        }

        @Override
        public void run() {
            try {
                // Every platform-specific fallback URL below is set to the same long store link
                // from build().
                JSONObject dataToInclude = new JSONObject();
                try {
                    dataToInclude.put("userId",  UserAccount.getInstance().getUserId());
                    title = context.getResources().getString(R.string.share_app_text);
                    String desc = context.getResources().getString(R.string.app_short_desc);
                    dataToInclude.put("$og_title", title);
                    dataToInclude.put("$og_image_url", context.getResources().getString(R.string.fb_app_action_share_app_icon));
                    dataToInclude.put("$og_description", desc);
                    dataToInclude.put("$og_url", shareUrl);
                    dataToInclude.put("$desktop_url", shareUrl);
                    dataToInclude.put("$ios_url", shareUrl);
                    dataToInclude.put("$ipad_url", shareUrl);
                    dataToInclude.put("$fire_url", shareUrl);
                    dataToInclude.put("$blackberry_url", shareUrl);
                    dataToInclude.put("$windows_phone_url", shareUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                    shareUrl = EumakhApplication.getContext().getString(R.string.invite_contact_first_flow);
                    shareApp();
                }
                // The referrer and type are attached as the link's tags, in that order.
                ArrayList<String> tags = new ArrayList<String>();
                tags.add(referrer);
                tags.add(type);
                branch.getShortUrl(tags, "Invite Friends", "invite", null, dataToInclude, new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                        // A null url with no error keeps the long link. An error is only logged.
                        // In both cases shareApp still runs, using whichever link the field holds.
                        if (error == null) {
                            if(url != null) {
                                shareUrl = url;
                                Log.d(TAG, "Got short url, shareUrl=" + shareUrl);
                            }
                        } else {
                            Log.i("MyApp", error.getMessage());
                        }
                        shareApp();
                    }
                });
            } catch(Exception e){
                e.printStackTrace();
                shareUrl = EumakhApplication.getContext().getString(R.string.invite_contact_first_flow);
                shareApp();
            }
        }

        /**
         * NEW_TASK is required for startActivity from a context that is not an Activity. build()
         * takes this context from EumakhApplication rather than from a caller's Activity.
         */
        private void shareApp(){
            Intent inviteFriends = new Intent(context, ShareFriendsActivity.class);
            Bundle args = new Bundle();

            NewsItem appItem = new NewsItem();
            appItem.setTitle(title);
            appItem.setUrl(shareUrl);
            if(contentId != null){
                appItem.setContentId(contentId);
            } else {
                appItem.setContentId(null);
            }

            appItem.setType(NewsItemTypeEnum.AD.getType());

            args.putSerializable("ARGS_APP_ITEM", appItem);
            args.putString("ARGS_REFERRER", referrer);

            // type must be non-null here. For example, "contact" gives INVITE_CONTACT and share
            // type contact, while "app" or "email" both give APP_SHARE and share type email.
            if(type.equals(InviteFriendUtils.INVITE_TYPE_BY_CONTACT)){
                appItem.setExtraActionType(ExtraFeedTypeEnum.INVITE_CONTACT.getString());
                args.putString("ARGS_SHARE_TYPE", InviteFriendUtils.INVITE_TYPE_BY_CONTACT);
            } else {
                appItem.setExtraActionType(ExtraFeedTypeEnum.APP_SHARE.getString());
                args.putString("ARGS_SHARE_TYPE", InviteFriendUtils.INVITE_TYPE_BY_EMAIL);
            }

            inviteFriends.putExtras(args);
            inviteFriends.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(inviteFriends);
        }
    }

    /**
     * Returns at once; the share screen opens later, from the worker thread or from the link
     * callback.
     */
    public static void SharedApp(String referrer, String type, String contentId) {
        new SharedAppTask(referrer, type, contentId).build().start();
    }

    /**
     * Builds a store URL whose referrer parameter carries a percent-encoded UTM query, so the
     * whole nested query stays a single parameter value. For example, referrer "menu" and type
     * "app" give
     * ...&referrer=utm_source%3Dapp%26utm_medium%3Dmenu%26utm_term%3Dapp%26utm_content%3D,
     * followed by the content language and the campaign. Any exception, such as a null referrer or
     * type reaching URLEncoder.encode, yields the invite_contact_first_flow string instead.
     */
    public static String getAppLink(String referrer, String type){
        String shareUrl;
        try {
            shareUrl = EumakhApplication.getContext().getString(R.string.kpop_app_store_link_prefix)
                    + EumakhApplication.getContext().getString(R.string.app_id)
                    + "&referrer=utm_source%3Dapp%26utm_medium%3D"
                    + URLEncoder.encode(referrer, "UTF-8")
                    + "%26utm_term%3D"
                    + URLEncoder.encode(type, "UTF-8")
                    + "%26utm_content%3D"
                    + SettingsUtils.getInstance().getCurrentContentLanguage()
                    + "%26utm_campaign%3Dapp%2520share";
        } catch(Exception e){
            e.printStackTrace();
            shareUrl = EumakhApplication.getContext().getString(R.string.invite_contact_first_flow);
        }
        return shareUrl;
    }
}
