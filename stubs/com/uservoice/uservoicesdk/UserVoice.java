/*
 * Stand-in for the UserVoice SDK (com.uservoice.uservoicesdk), which is not served. It keeps the
 * config it is given and opens the site's feedback forum or contact form in the browser, with the
 * user's identity in the query; tracked events go to the log.
 */
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class UserVoice {
    private static Config config;

    private UserVoice() {
    }

    public static void init(Config newConfig, Context context) {
        config = newConfig;
    }

    public static void launchForum(Context context) {
        open(context, "forums");
    }

    public static void launchContactUs(Context context) {
        open(context, "contact");
    }

    public static void track(String event) {
        Log.d("UserVoice", "track " + event);
    }

    private static void open(Context context, String page) {
        Uri.Builder uri = Uri.parse("https://" + config.getSite() + "/" + page).buildUpon();
        if (config.getUserId() != null && config.getUserId().length() > 0) {
            uri.appendQueryParameter("user_id", config.getUserId());
        }
        if (config.getName() != null && config.getName().length() > 0) {
            uri.appendQueryParameter("name", config.getName());
        }
        if (config.getEmail() != null && config.getEmail().length() > 0) {
            uri.appendQueryParameter("email", config.getEmail());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
