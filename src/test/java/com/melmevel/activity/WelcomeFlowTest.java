/*
 * Tests of the first-start onboarding flow, driven in Robolectric: splash, language, section
 * choice, then sign-in or skip, ending on the category screen. firstStart sets up the main
 * activity and uses follow to get the welcome activity it leads to. page finds the fragment the
 * view pager is showing, and shownSections reads section ids out of that fragment's grid.
 * walkToSignIn drives the part of the flow the sign-in tests share and checks the server's section
 * picks on screen and in SectionDataHelper. The last test drives SignInActivity alone, with
 * accounts added to the shadow AccountManager, and checks the AppServer's recorded users.
 */
package com.melmevel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;

import com.melmevel.AppTestCase;
import com.melmevel.R;
import com.melmevel.adapters.WelcomePagerAdapter;
import com.melmevel.data.SectionDataHelper;
import com.melmevel.model.NewsSection;
import com.melmevel.utils.UserAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import appserver.AppServer;

public class WelcomeFlowTest extends AppTestCase {

    /**
     * A full setup of the main activity on a first start is expected to hand off to the welcome
     * activity; follow returns that next activity so each test starts on the splash page.
     */
    private WelcomeActivity firstStart() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        return follow(WelcomeActivity.class);
    }

    /**
     * Rebuilds the tag a support FragmentPagerAdapter gives its fragments, "android:switcher:"
     * plus the pager's view id, a colon and the adapter's item id for the current position. The
     * result is null if the pager has not created a fragment for that page yet.
     */
    private static Fragment page(WelcomeActivity welcome) {
        return welcome.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.viewpager_welcome + ":"
                + ((WelcomePagerAdapter) welcome.mViewPager.getAdapter()).getItemId(welcome.mViewPager.getCurrentItem()));
    }

    /**
     * Ids come back in grid adapter order, so callers sort them when order is not part of the
     * check.
     */
    private static List<String> shownSections(Fragment chooser) {
        GridView grid = (GridView) chooser.getView().findViewById(R.id.drag_section_grid);
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ids.add(((NewsSection) grid.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    /** Splash, then English, then the sections; leaves the flow on the sign-in page. */
    private WelcomeActivity walkToSignIn() throws Exception {
        final WelcomeActivity welcome = firstStart();
        // The start button moves the pager at once, so the page index can be asserted without
        // waiting.
        page(welcome).getView().findViewById(R.id.btnStart).performClick();
        assertEquals(WelcomePagerAdapter.PAGER_INDEX_LANGUAGE, welcome.mViewPager.getCurrentItem());
        // the server's answer for a first start (its experiment and picks) has arrived
        waitUntil(() -> !com.melmevel.utils.SettingsUtils.getInstance().getAppReferrerForeverKey().isEmpty());
        ListView languages = (ListView) page(welcome).getView().findViewById(R.id.language_list);
        // Clicks row 0 with no view and id 0; only the position matters to the list's listener
        // here.
        languages.performItemClick(null, 0, 0);
        // The move to the section page happens later than the click, so the test polls for it.
        waitUntil(() -> welcome.mViewPager.getCurrentItem() == WelcomePagerAdapter.PAGER_INDEX_SECTION);
        // the server's picks for English are ticked, and kept
        List<String> picks = Arrays.asList("singapore", "sports", "tech", "top-stories");
        List<String> shown = shownSections(page(welcome));
        // Sorted so the check does not depend on grid order; picks is already in alphabetical
        // order.
        java.util.Collections.sort(shown);
        assertEquals(picks, shown);
        page(welcome).getView().findViewById(R.id.btnNext).performClick();
        assertEquals(WelcomePagerAdapter.PAGER_INDEX_SIGN_IN, welcome.mViewPager.getCurrentItem());
        // Pressing Next saves the ticked sections; reading them from SectionDataHelper shows they
        // are kept and not only shown.
        List<String> kept = SectionDataHelper.getInstance().getSelectedSectionIds();
        java.util.Collections.sort(kept);
        assertEquals(picks, kept);
        return welcome;
    }

    @Test
    public void aFirstStartWalksTheOnboardingAndSignsInWithTheDevicesGoogleAccount() throws Exception {
        // A Google-type account on the shadow AccountManager gives the sign-in button an account
        // to use, so no account chooser is needed.
        Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("aisha@example.com", "com.google"));
        WelcomeActivity welcome = walkToSignIn();
        page(welcome).getView().findViewById(R.id.google_login_bt).performClick();
        // Sign-in ends the welcome activity only after work that outlasts the click, so the test
        // polls for finishing before following to the category screen.
        waitUntil(() -> welcome.isFinishing());
        follow(CategoryActivity.class);
        assertEquals("u1", UserAccount.getInstance().getUserId());
        assertEquals("Aisha", UserAccount.getInstance().getUserName());
        assertEquals("aisha@example.com", UserAccount.getInstance().getUserEmail());
    }

    @Test
    public void skippingSignInAlsoLandsOnTheMainScreen() throws Exception {
        WelcomeActivity welcome = walkToSignIn();
        page(welcome).getView().findViewById(R.id.btnSkip).performClick();
        // Skip finishes the activity within the click, unlike sign-in, and no user id is set
        // afterwards.
        assertTrue(welcome.isFinishing());
        follow(CategoryActivity.class);
        assertEquals(null, UserAccount.getInstance().getUserId());
    }

    @Test
    public void backStepsToThePageBeforeUntilTheFirstEndsTheFlow() throws Exception {
        WelcomeActivity welcome = firstStart();
        page(welcome).getView().findViewById(R.id.btnStart).performClick();
        // Back from the language page returns to page 0 and keeps the activity open; a second back
        // on page 0 ends the flow and leads to the category screen.
        welcome.onBackPressed();
        assertEquals(0, welcome.mViewPager.getCurrentItem());
        assertTrue(!welcome.isFinishing());
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());
        follow(CategoryActivity.class);
    }

    @Test
    public void sectionsFromTheDeferredAppLinkArePreselected() throws Exception {
        WelcomeActivity welcome = firstStart();
        ((WelcomePagerAdapter) welcome.mViewPager.getAdapter()).setSectionChooserFragment(new ArrayList<String>(Arrays.asList("business", "tech")));
        welcome.runPage(WelcomePagerAdapter.PAGER_INDEX_SECTION, false);
        // Compared without sorting: the preset order is what the grid shows.
        assertEquals(Arrays.asList("business", "tech"), shownSections(page(welcome)));
    }

    @Test
    public void theSignInScreenRegistersTheChosenAccountAndReturnsOk() throws Exception {
        Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("eli@example.com", "com.google"));
        Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("dana@example.com", "com.google"));
        // the same account chosen a second time signs in again
        for (int attempt = 0; attempt < 2; attempt++) {
            SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
            signIn.findViewById(R.id.google_login_bt).performClick();
            // The account chooser is an AlertDialog with a choice list; the positive button
            // confirms the checked row.
            android.app.AlertDialog choice = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            choice.getListView().setItemChecked(1, true);
            choice.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> signIn.isFinishing());
            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(signIn).getResultCode());
        }
        // The server's users state must now hold the chosen account's email, and the local
        // UserAccount must carry the same email and a user id.
        assertTrue(AppServer.state().get("users").toString().contains("dana@example.com"));
        assertEquals("dana@example.com", UserAccount.getInstance().getUserEmail());
        assertTrue(UserAccount.getInstance().getUserId() != null);
    }
}
