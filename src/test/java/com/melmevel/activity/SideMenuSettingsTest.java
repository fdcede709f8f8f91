/*
 * Exercises rows of the main screen's side settings list and the A/B test settings screen with a
 * signed-in user. It checks the dialogs they open, the values stored through SettingsUtils and
 * ABTestUtils, and what reaches AppServer's state. Each test starts from the same signed-in main
 * screen built in the before method. clickRow taps a settings row by its adapter position, then
 * drains the main looper so that dialogs and started activities can be inspected.
 */
package com.melmevel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.melmevel.AppTestCase;
import com.melmevel.R;
import com.melmevel.utils.ABTestUtils;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.UserAccount;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import appserver.AppServer;

public class SideMenuSettingsTest extends AppTestCase {

    /**
     * Both fields are rebuilt before each test. The tests address rows of settings by their
     * adapter position.
     */
    private CategoryActivity main;
    private ListView settings;

    @Before
    public void signedInOnTheMainScreen() {
        UserAccount.getInstance().updateUserEmail("aisha@example.com");
        UserAccount.getInstance().saveUserInfo("u1", "Aisha", null);
        main = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        settings = (ListView) main.findViewById(R.id.settings_list);
    }

    /**
     * Builds the view for the row without a convertView and clicks that fresh view, not the one on
     * screen. It therefore relies on getView attaching the click handling. The positions used by
     * the tests shift if rows are added or reordered.
     */
    private void clickRow(int position) {
        settings.getAdapter().getView(position, null, settings).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /**
     * Scans the server's users map for an entry whose string form contains the email and returns
     * that string. It returns an empty string when none matches, so a caller polling on its
     * content simply keeps waiting.
     */
    private static String serverUser(String email) {
        for (Object user : ((Map<?, ?>) AppServer.state().get("users")).values()) {
            if (user.toString().contains(email)) {
                return user.toString();
            }
        }
        return "";
    }

    @Test
    public void theContentLanguageRowSwitchesTheLanguageAndReloadsTheSections() throws Exception {
        // Row 6 is expected to open the content language list. Here that dialog is only checked by
        // its title and then dismissed.
        clickRow(6);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.settings_content_language_list_title), Shadows.shadowOf(shown).getTitle().toString());
        shown.dismiss();
        // on a device the screen's receiver gets the screen itself as its context; Robolectric
        // hands it the base context, so the dialog is opened here as the receiver does on a device
        SettingsUtils.getInstance().displayLanguageSettingDialog(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // a touch outside does not close the dialog and leave the previewed language stored
        assertFalse(Shadows.shadowOf(dialog).isCancelableOnTouchOutside());
        // Picking entry 1 and confirming must store "zh" as the content language. The screen must
        // then start a new main screen flagged with a section change and finish itself.
        Shadows.shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("zh", SettingsUtils.getInstance().getCurrentContentLanguage());
        Intent restart = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra(CategoryActivity.EXTRA_SECTION_CHANGE, false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void theNotificationTimeRowSendsTheChosenTimesToTheServer() throws Exception {
        clickRow(7);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // only the morning
        Shadows.shadowOf(dialog).clickOnItem(1);
        Shadows.shadowOf(dialog).clickOnItem(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The chosen times are stored as the string "1". The server copy arrives asynchronously,
        // so the test polls the user's record until it carries the same time_of_day.
        assertEquals("1", SettingsUtils.getCurrentNotificationTime());
        waitUntil(() -> serverUser("aisha@example.com").contains("\"time_of_day\":\"1\""));
    }

    @Test
    public void theProfileRowOpensTheSignedInUsersSettings() {
        // Row 3 must start the chat settings screen.
        clickRow(3);
        assertEquals(ChatSettingsActivity.class.getName(),
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAbTestScreenSetsAVariation() {
        SettingsActivity abTests = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The A/B test list is the first child of the content view. Position 2 opens the choices
        // for the content-body share button test, whose entries follow the
        // test_content_body_share_btn array. Picking entry 1 must store that variation under its
        // key and show it at the end of the row's text.
        ListView tests = (ListView) ((android.view.ViewGroup) abTests.findViewById(android.R.id.content)).getChildAt(0);
        tests.performItemClick(null, 2, 2);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        String[] variations = abTests.getResources().getStringArray(R.array.test_content_body_share_btn);
        Shadows.shadowOf(choices).clickOnItem(1);
        assertEquals(variations[1], ABTestUtils.getVariationByKey(R.string.test_content_body_share_btn_key));
        assertTrue(tests.getAdapter().getItem(2).toString().endsWith(variations[1]));
    }
}
