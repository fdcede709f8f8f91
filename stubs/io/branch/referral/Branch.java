/*
 * Stand-in for the Branch deep-linking SDK's Branch (io.branch.referral). The served library can
 * only shorten links through Branch's own service, which cannot be had here. This one builds the
 * short link from the data it is given: the link domain named by the manifest meta-data
 * io.branch.sdk.LinkDomain followed by the link's $deeplink_path. Without a deep-link path there
 * is nothing to shorten and the listener gets an error, so callers keep their long link.
 */
package io.branch.referral;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.json.JSONObject;

import java.util.Collection;

public class Branch {

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private static Branch instance;
    private final String linkDomain;

    private Branch(String linkDomain) {
        this.linkDomain = linkDomain;
    }

    public static synchronized Branch getInstance(Context context) {
        if (instance == null) {
            String domain = null;
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                domain = info.metaData == null ? null : info.metaData.getString("io.branch.sdk.LinkDomain");
            } catch (PackageManager.NameNotFoundException e) {
                // no domain: links cannot be built
            }
            instance = new Branch(domain);
        }
        return instance;
    }

    public void getShortUrl(Collection<String> tags, String channel, String feature, String stage, JSONObject params,
            BranchLinkCreateListener listener) {
        String path = params == null ? null : params.optString("$deeplink_path", null);
        if (linkDomain == null || path == null || path.length() == 0) {
            listener.onLinkCreate(null, new BranchError("no link domain or deep-link path to build a short link from"));
        } else {
            listener.onLinkCreate((linkDomain.startsWith("http") ? "" : "http://") + linkDomain + path, null);
        }
    }
}
