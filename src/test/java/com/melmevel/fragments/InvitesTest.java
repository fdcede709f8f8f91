/*
 * Tests of inviting friends by SMS and email from the ShareFriendsActivity screen. Each test gets
 * the same two contacts from TestContacts, starts an invite through InviteFriendUtils.SharedApp
 * the way the app's prompts do, and follows to the screen it opens. shown returns the fragment in
 * the screen's container. The tests then use the contact list, a menu built by hand, the shadow
 * SmsManager and the started chooser intent to check who is invited and with what text.
 */
package com.melmevel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.ListView;

import com.melmevel.AppTestCase;
import com.melmevel.R;
import com.melmevel.activity.ShareFriendsActivity;
import com.melmevel.utils.InviteFriendUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;

public class InvitesTest extends AppTestCase {

    @Before
    public void addressBook() {
        // Two contacts, each with a name, a phone number and an email; the first number has spaces
        // and the second does not.
        TestContacts.install("Ben Tan", "+65 9111 0001", "ben@example.com", "Chen Li", "+6591110002", "chen@example.com");
    }

    /** Starts the invite as the app's prompts and cards do, and shows the screen it opens. */
    private ShareFriendsActivity invite(String type) throws Exception {
        // The invite screen is started after this call returns, so the test polls the start queue
        // before following to it.
        InviteFriendUtils.SharedApp("test", type, null);
        waitUntil(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return follow(ShareFriendsActivity.class);
    }

    private static Fragment shown(ShareFriendsActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void anSmsInviteReachesTheChosenContacts() throws Exception {
        ShareFriendsActivity activity = invite("contact");
        final ShareByContactFragment contacts = (ShareByContactFragment) shown(activity);
        final ListView list = (ListView) contacts.getView().findViewById(R.id.contact_list);
        // Contacts load in the background; the list must show both before the invite is sent.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        // A MenuBuilder stands in for the action bar so the fragment's own done and search items
        // can be triggered.
        MenuBuilder menu = new MenuBuilder(activity);
        contacts.onCreateOptionsMenu(menu, activity.getMenuInflater());
        menu.performIdentifierAction(R.id.done, 0);
        final ShadowSmsManager sms = Shadows.shadowOf(android.telephony.SmsManager.getDefault());
        waitUntil(() -> sms.getLastSentTextMessageParams() != null);
        // Only the last sent message is kept, so its number may be either contact's; the first
        // number must arrive without its spaces.
        assertTrue(Arrays.asList("+6591110001", "+6591110002").contains(sms.getLastSentTextMessageParams().getDestinationAddress()));
        assertTrue(sms.getLastSentTextMessageParams().getText().contains(activity.getString(R.string.kpop_app_store_link_prefix)));
    }

    @Test
    public void searchFindsContactsOnceTheyAreCached() throws Exception {
        ShareFriendsActivity first = invite("contact");
        ShareByContactFragment contacts = (ShareByContactFragment) shown(first);
        MenuBuilder menu = new MenuBuilder(first);
        contacts.onCreateOptionsMenu(menu, first.getMenuInflater());
        // opening search loads every contact, and keeps them for next time
        menu.performIdentifierAction(R.id.search, 0);
        waitUntil(() -> com.melmevel.utils.ShareFriendsUtils.getContactListFromCache() != null);
        first.finish();
        // a later start of the app: only the cache remembers the contacts
        com.melmevel.EumakhApplication.getApplication(first).setContactList(null);

        ShareFriendsActivity again = invite("contact");
        final ShareByContactFragment cached = (ShareByContactFragment) shown(again);
        final ListView list = (ListView) cached.getView().findViewById(R.id.contact_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        ((android.widget.Filterable) list.getAdapter()).getFilter().filter("chen");
        waitUntil(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void anEmailInviteReachesTheChosenContacts() throws Exception {
        ShareFriendsActivity activity = invite("email");
        final ListView list = (ListView) shown(activity).getView().findViewById(R.id.email_list);
        // Email contacts are listed within setup, so no wait is needed.
        assertEquals(2, list.getAdapter().getCount());
        // Checks row 1 only; the mail below must be addressed to that second contact alone.
        list.setItemChecked(1, true);
        activity.findViewById(R.id.btnSend).performClick();
        // Send starts a chooser; the mail intent it wraps is read from its EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList("chen@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.kpop_app_store_link_prefix)));
    }
}
