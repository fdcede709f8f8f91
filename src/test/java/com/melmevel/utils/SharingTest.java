/*
 * Checks the app's share flow: the share grid dialog, the intent sent to the chosen app with the
 * title and short link, the e-mail variant, and what happens when the requested app is not
 * installed. Before each test, two apps are registered with the package manager shadow, share
 * targets are cleared, the main screen is opened, and the first tech item from the server is taken
 * along with the short link it should get. pick opens the share dialog, finds its grid by walking
 * the dialog's view tree, clicks a position and returns the next activity the application starts.
 */
package com.melmevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.GridView;

import com.melmevel.AppTestCase;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.TestApp;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.api.FeedProvider;
import com.segment.analytics.Properties;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class SharingTest extends AppTestCase {

    private Activity activity;
    private NewsItem news;
    private String shortLink;

    /** Makes an app that takes the intent, as installing it on the device would. */
    static void install(Intent intent, String packageName, String label) {
        // Only the package, activity name, application package and label are set, which is what
        // the package manager shadow returns for a matching intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Before
    public void openTheMainScreen() throws Exception {
        // One plain-text send target and one mailto target, so the all-apps share and the e-mail
        // share each find an app at position 0.
        install(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.whatsapp", "WhatsApp");
        install(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null)), "com.google.android.gm", "Gmail");
        TestApp.clearShareTargets();
        activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        List<NewsItem> items = FeedsUtils.getInstance().retrieveFeedsFromData(new FeedProvider().getFeeds("tech", "popular", 0, "", null));
        news = items.get(0);
        // The expected link is http, then the short-url host, the channel id, /content/ and the
        // item's id.
        shortLink = "http://" + activity.getString(R.string.short_url_host) + activity.getString(R.string.eumakh_channel_id)
                + "/content/" + news.getContentId();
    }

    /** Picks the app in the share grid the app shows, and waits for what it starts. */
    private Intent pick(int shareType, int position) throws Exception {
        // Resetting first makes getLatestDialog return the dialog this share opens, not one left
        // from an earlier pick.
        ShadowDialog.reset();
        Properties props = new Properties();
        props.put(ShareUtils.PROPS_KEY_REFERRER, "test");
        ShareUtils.share(news, activity, props, shareType);
        Dialog grid = ShadowDialog.getLatestDialog();
        GridView apps = grid(grid.getWindow().getDecorView());
        // The position is passed as both the position and the row id.
        apps.performItemClick(null, position, position);
        return started();
    }

    private static GridView grid(android.view.View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        // Depth-first search whose loop condition stops at once on a view that is not a group,
        // returning the first GridView met.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            GridView found = grid(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Intent started() throws Exception {
        // Peeking lets the wait poll without consuming the intent; the intent is then taken off
        // the queue, so the next call sees the activity started after it.
        waitUntil(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void sharingToAnInstalledAppSendsTheShortLink() throws Exception {
        Intent sent = pick(ShareUtils.SHARE_TYPE_ALL, 0);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        // The text is the title, a space, two dashes, a space, then the short link.
        assertEquals(news.getTitle() + " -- " + shortLink, sent.getStringExtra(Intent.EXTRA_TEXT));
        // the app's own share text keeps a space before its link
        news.setTitle(activity.getString(R.string.share_app_text));
        news.setExtraActionType(com.melmevel.utils.ExtraFeedTypeEnum.APP_SHARE.getString());
        sent = pick(ShareUtils.SHARE_TYPE_ALL, 0);
        // The text is also passed as the failure message, so a mismatch shows what was sent.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).matches(".*News https?://.*"));
    }

    @Test
    public void sharingByEmailSendsTheTitleAndShortLink() throws Exception {
        Intent sent = pick(ShareUtils.SHARE_TYPE_EMAIL, 0);
        assertEquals("com.google.android.gm", sent.getPackage());
        assertEquals(news.getTitle(), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(shortLink));
    }

    @Test
    public void aMissingAppFallsBackToItsWebSharerOrSaysSo() throws Exception {
        Properties props = new Properties();
        props.put(ShareUtils.PROPS_KEY_REFERRER, "content detail body facebook button");
        // No app is registered for this package, so the share must open its web sharer in a view
        // intent carrying the URL-encoded short link.
        ShareUtils.shareItemToApp(news, "com.facebook.katana", activity, props);
        Intent facebook = started();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(shortLink), facebook.getDataString());

        ShareUtils.shareItemToApp(news, "com.twitter.android", activity, props);
        Intent twitter = started();
        assertTrue(twitter.getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        // Pluses are turned into spaces before decoding, since the query may encode spaces that
        // way, and the decoded text must hold the short link.
        assertTrue(Uri.decode(twitter.getDataString().replace("+", " ")).contains(shortLink));

        // A package with no web sharer ends in a toast that tells the user the app is missing.
        ShareUtils.shareItemToApp(news, "com.example.reader", activity, props);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("don't have this app installed"));
        // the "preparing the link" dialog is gone
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
    }
}
