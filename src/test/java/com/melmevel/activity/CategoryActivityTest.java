package com.melmevel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevel.AppTestCase;
import com.melmevel.R;
import com.melmevel.data.SectionDataHelper;
import com.melmevel.fragments.TabFragment;
import com.melmevel.model.NewsSection;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class CategoryActivityTest extends AppTestCase {

    private CategoryActivity open() {
        return Robolectric.buildActivity(CategoryActivity.class).setup().get();
    }

    @Test
    public void showsSelectedSectionsAsTabsWithFirstSectionsFeed() throws Exception {
        final CategoryActivity activity = open();
        List<NewsSection> selected = SectionDataHelper.getInstance().getSelectedSections();
        LinearLayout strip = (LinearLayout) activity.findViewById(R.id.tab_strip);
        assertEquals(selected.size(), strip.getChildCount());
        assertEquals(selected.get(1).getName(), ((TextView) strip.getChildAt(1).findViewById(R.id.sectionName)).getText().toString());
        assertEquals(selected.get(0).getId(), activity.getSelectedCategory());
        waitUntil(() -> findText(activity.findViewById(R.id.mainPager), "View all") != null);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Binds the row at the position as the list does and clicks it. */
    private static void clickRow(ListView list, int position, int clickableId) {
        View row = list.getAdapter().getView(position, null, list);
        (clickableId == 0 ? row : row.findViewById(clickableId)).performClick();
    }

    @Test
    public void tabStripAndSectionListSwitchSection() throws Exception {
        org.robolectric.android.controller.ActivityController<CategoryActivity> mainScreen
                = Robolectric.buildActivity(CategoryActivity.class).setup();
        CategoryActivity activity = mainScreen.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mainPager);
        LinearLayout strip = (LinearLayout) activity.findViewById(R.id.tab_strip);
        tap(strip.getChildAt(2).findViewById(R.id.sectionLayout));
        waitUntil(() -> pager.getCurrentItem() == 2);
        List<NewsSection> selected = SectionDataHelper.getInstance().getSelectedSections();
        assertEquals(selected.get(2).getId(), activity.getSelectedCategory());
        TextView tab = (TextView) strip.getChildAt(2).findViewById(R.id.sectionName);
        assertEquals(activity.getResources().getColor(R.color.tab_text_selected), tab.getCurrentTextColor());

        ListView sections = (ListView) activity.findViewById(R.id.section_list);
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.menu_sections);
        assertEquals(View.VISIBLE, sections.getVisibility());
        // row 0 is the "my sections" header, then the selected sections
        clickRow(sections, 2, R.id.section_layout);
        waitUntil(() -> pager.getCurrentItem() == 1);
        assertEquals(View.GONE, sections.getVisibility());

        // a section without a tab opens in a screen of its own
        NewsSection other = SectionDataHelper.getInstance().getUnselectedSections().get(0);
        clickRow(sections, selected.size() + 2, R.id.section_layout);
        org.robolectric.android.controller.ActivityController<CategoryActivity> singleScreen = Robolectric.buildActivity(
                CategoryActivity.class, nextStarted()).setup();
        CategoryActivity single = singleScreen.get();
        assertEquals(1, single.getMainPagerAdapter().getCount());
        assertEquals(other.getId(), single.getSelectedCategory());

        // back on the main screen, its section list still switches sections
        mainScreen.pause().stop();
        singleScreen.pause().stop().destroy();
        mainScreen.restart().start().resume();
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.menu_sections);
        clickRow(sections, 1, R.id.section_layout);
        waitUntil(() -> pager.getCurrentItem() == 0);
    }

    /** The title of the first thread the discussion list shows, after its refresh header. */
    private static String firstThread(View panel) {
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) panel.findViewById(R.id.list_view)).getRefreshableView();
        return list.getChildCount() < 2 ? "" : ((TextView) list.getChildAt(1).findViewById(R.id.title_text)).getText().toString();
    }

    private static Intent nextStarted() {
        return org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void settingsRowsOpenTheirTargets() throws Exception {
        final CategoryActivity activity = open();
        final View progress = activity.findViewById(R.id.feed_progress);
        waitUntil(() -> progress.getVisibility() == View.GONE);
        ListView settings = (ListView) activity.findViewById(R.id.settings_list);
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(View.VISIBLE, settings.getVisibility());
        nextStarted();

        clickRow(settings, 0, 0); // refresh
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, settings.getVisibility());
        waitUntil(() -> progress.getVisibility() == View.GONE);

        clickRow(settings, 1, 0);
        assertEquals(FavoritesActivity.class.getName(), nextStarted().getComponent().getClassName());
        View signIn = settings.getAdapter().getView(3, null, settings);
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.desc_text).getVisibility());
        assertEquals(activity.getString(R.string.settings_sign_in_desc), ((TextView) signIn.findViewById(R.id.desc_text)).getText().toString());
        clickRow(settings, 3, 0); // signed out: sign in
        assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());

        clickRow(settings, 6, 0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.settings_content_language_list_title), org.robolectric.Shadows
                .shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
        clickRow(settings, 7, 0);
        android.app.AlertDialog times = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getResources().getStringArray(R.array.notification_time_entries).length,
                times.getListView().getAdapter().getCount());
        times.dismiss();

        clickRow(settings, 9, 0);
        assertEquals("market://details?id=" + activity.getString(R.string.app_id), nextStarted().getDataString());
        clickRow(settings, 10, 0);
        android.app.Dialog share = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        assertEquals(activity.getString(R.string.share), org.robolectric.Shadows.shadowOf(share).getTitle().toString());
        share.dismiss();
        clickRow(settings, 11, 0);
        assertEquals("https://" + activity.getString(R.string.user_voice_host) + "/forums", nextStarted().getData()
                .buildUpon().clearQuery().build().toString());
        clickRow(settings, 12, 0);
        assertEquals("/contact", nextStarted().getData().getPath());
        clickRow(settings, 13, 0);
        assertEquals(activity.getString(R.string.other_apps_url), nextStarted().getDataString());

        clickRow(settings, 5, 0);
        assertEquals(SectionChooserActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static TextView dialogText(android.app.Dialog dialog, int id) {
        return (TextView) dialog.findViewById(id);
    }

    @Test
    public void ratePromptOnTheThirdStartThenTheInvitePrompt() throws Exception {
        CategoryActivity first = open();
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog() == null ? null
                : dialogText(org.robolectric.shadows.ShadowDialog.getLatestDialog(), R.id.review_title));
        first.finish();

        // two more starts of the app
        com.melmevel.utils.UsageStatsUtils.getInstance().setLaunchStatsAtAppStart();
        com.melmevel.utils.UsageStatsUtils.getInstance().setLaunchStatsAtAppStart();
        open();
        android.app.Dialog rate = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(rate.getContext().getString(R.string.ask_for_enjoy), dialogText(rate, R.id.review_title).getText().toString());
        dialogText(rate, R.id.btnYes).performClick();
        assertEquals(rate.getContext().getString(R.string.ask_for_rate), dialogText(rate, R.id.review_title).getText().toString());
        dialogText(rate, R.id.btnYes).performClick();
        assertFalse(rate.isShowing());
        assertEquals("market://details?id=" + rate.getContext().getPackageName(), nextStarted().getDataString());

        open();
        android.app.Dialog invite = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(invite.getContext().getString(R.string.ask_for_invite), dialogText(invite, R.id.review_title).getText().toString());
        dialogText(invite, R.id.btnNo).performClick();
        assertFalse(invite.isShowing());

        org.robolectric.shadows.ShadowDialog.reset();
        open();
        android.app.Dialog later = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(later == null || dialogText(later, R.id.review_title) == null);
    }

    @Test
    public void feedTutorialsShowOnceEach() throws Exception {
        CategoryActivity activity = open();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mainPager);
        android.app.Dialog topStories = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(topStories.isShowing());
        topStories.findViewById(R.id.btn_reading).performClick();
        assertFalse(topStories.isShowing());

        pager.setCurrentItem(1);
        android.app.Dialog flip = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(flip.findViewById(R.id.tutorial_flip_layout));
        flip.findViewById(R.id.tutorial_flip_layout).performClick();
        assertFalse(flip.isShowing());

        pager.setCurrentItem(2);
        android.app.Dialog sectionChange = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(sectionChange.findViewById(R.id.tutorial_section_change_layout));
        sectionChange.findViewById(R.id.tutorial_section_change_layout).performClick();

        pager.setCurrentItem(0);
        open();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() == sectionChange);
    }

    @Test
    public void searchAndDiscussionEntriesInTheActionBar() throws Exception {
        final CategoryActivity activity = open();
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView)
                android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        search.setQuery("harbour", true);
        Intent searching = nextStarted();
        assertEquals(SearchActivity.class.getName(), searching.getComponent().getClassName());
        assertEquals("harbour", searching.getStringExtra(SearchActivity.EXTRA_SEARCH_TEXT));

        assertFalse(menu.findItem(R.id.menu_create_chat).isVisible());
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.menu_discussions);
        final View panel = activity.findViewById(R.id.discussion_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(menu.findItem(R.id.menu_create_chat).isVisible());
        // popular: the most replies first; latest: the newest first
        waitUntil(() -> firstThread(panel).equals("Which film festival picks are a must?"));
        activity.findViewById(R.id.discussion_latest).performClick();
        waitUntil(() -> firstThread(panel).equals("Best hawker centre for breakfast?"));

        // creating a discussion asks a signed-out reader to sign in first
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_create_chat));
        assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());
        com.melmevel.utils.UserAccount.getInstance().saveUserInfo("u1", "Aisha", null);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_create_chat));
        assertEquals(ChatCreationActivity.class.getName(), nextStarted().getComponent().getClassName());

        activity.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void subscribingAddsATabAndConnectivityTogglesOfflineMode() throws Exception {
        CategoryActivity activity = open();
        final View progress = activity.findViewById(R.id.feed_progress);
        waitUntil(() -> progress.getVisibility() == View.GONE);
        LinearLayout strip = (LinearLayout) activity.findViewById(R.id.tab_strip);
        int tabs = strip.getChildCount();
        NewsSection other = SectionDataHelper.getInstance().getUnselectedSections().get(0);
        SectionDataHelper.getInstance().subscribeSection(other.getId());
        assertEquals(tabs + 1, strip.getChildCount());
        assertEquals(tabs, activity.getMainPagerAdapter().getSectionIndex(other.getId()));
        SectionDataHelper.getInstance().unsubscribeSection(other.getId());
        assertEquals(tabs, strip.getChildCount());

        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) activity
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        View banner = activity.findViewById(R.id.offline_banner);
        assertEquals(View.GONE, banner.getVisibility());
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, banner.getVisibility());
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(online);
        activity.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, banner.getVisibility());
        // back online, the section loads again
        assertEquals(View.VISIBLE, progress.getVisibility());
    }
}
