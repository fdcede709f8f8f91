/*
 * Drives the discussion screens under Robolectric with a signed-in user and checks both what they
 * show and what reaches the local app server. Lists are reached through CategoryActivity by
 * clicking a tab header and then reading the list inside the discussion panel. Other screens are
 * built directly or from the intent the previous screen started. Image pickers are answered with a
 * copied PNG, and the server's recorded state is read back as text. A test can therefore follow a
 * change from the screen to the server and back into a list.
 */
package com.melmevel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melmevel.AppTestCase;
import com.melmevel.R;
import com.melmevel.utils.UserAccount;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import appserver.AppServer;

public class DiscussionsTest extends AppTestCase {

    /**
     * Each test starts signed in as u1 named Aisha, and the sign-in test clears this again.
     */
    @Before
    public void signIn() {
        UserAccount.getInstance().updateUserEmail("aisha@example.com");
        UserAccount.getInstance().saveUserInfo("u1", "Aisha", null);
    }

    /** The main screen with its discussion list of the given tab (discussion_popular, _mine, ...). */
    private static ListView discussions(CategoryActivity main, int tab) {
        main.findViewById(tab).performClick();
        return ((PullToRefreshListView) main.findViewById(R.id.discussion_panel).findViewById(R.id.list_view)).getRefreshableView();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        // The adapter is checked on each pass, so a list without one gives an empty result.
        // Entries that are not threads are skipped, so only thread titles are compared.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.melmevel.model.ChatThreadItem) {
                titles.add(((com.melmevel.model.ChatThreadItem) item).title);
            }
        }
        return titles;
    }

    private static boolean bold(Activity activity, int header) {
        TextView text = (TextView) activity.findViewById(header);
        // A null typeface counts as not bold; otherwise the BOLD bit of the style decides.
        return text.getTypeface() != null && (text.getTypeface().getStyle() & android.graphics.Typeface.BOLD) != 0;
    }

    private static Intent started() throws Exception {
        // Peek leaves the intent queued, and the following get both returns and removes it.
        waitUntil(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Answers the screen's image picker with a picture of the device. */
    private static void pickImage(Activity activity, String name) throws Exception {
        // The screen must already have asked for an image with ACTION_PICK, and receiveResult
        // answers that request as if the user had chosen a file.
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The stub PNG is read relative to the working directory and copied under the given name,
        // replacing any copy left by an earlier run.
        Files.copy(new File("stubs/appserver/data/images/img_blue.png").toPath(), picture.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    private static String serverState(String what) {
        return AppServer.state().get(what).toString();
    }

    @Test
    public void theListsShowEachKindRefreshAndOpenAThread() throws Exception {
        CategoryActivity main = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        final ListView mine = discussions(main, R.id.discussion_mine);
        // The signed-in user owns exactly one thread, and the friends list is empty.
        waitUntil(() -> titles(mine).equals(java.util.Arrays.asList("Best hawker centre for breakfast?")));
        final ListView friends = discussions(main, R.id.discussion_friends);
        waitUntil(() -> titles(friends).isEmpty());

        final ListView latest = discussions(main, R.id.discussion_latest);
        waitUntil(() -> titles(latest).size() == 4);
        // a discussion started elsewhere shows after a pull down
        new com.melmevel.api.EumakhApi().postChat("topic=Fresh%20topic");
        PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.discussion_panel).findViewById(R.id.list_view);
        long now = SystemClock.uptimeMillis();
        // Down at y 10, moves to 200 and 400, then up at 400 make a 390-pixel pull, sent with
        // rising times, and that pull triggers the refresh.
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 100, 400, 0));
        waitUntil(() -> titles(latest).contains("Fresh topic"));

        latest.performItemClick(latest.getChildAt(1), 1, 1);
        Intent thread = started();
        assertEquals(ChatThreadDetailActivity.class.getName(), thread.getComponent().getClassName());
    }

    @Test
    public void aNewDiscussionWithTwoImagesIsPostedAndListedAsMine() throws Exception {
        CategoryActivity main = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // Showing the popular tab first makes the later switch of the bold header to latest
        // observable.
        discussions(main, R.id.discussion_popular);
        ChatCreationActivity create = Robolectric.buildActivity(ChatCreationActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.title_edit_text)).setText("Where to watch the fireworks?");
        ((EditText) create.findViewById(R.id.desc_edit_text)).setText("Looking for a quiet spot.");
        // Each attach tap starts a picker that pickImage answers, so two taps give two grid
        // entries.
        create.findViewById(R.id.attach_bt).performClick();
        pickImage(create, "one.png");
        create.findViewById(R.id.attach_bt).performClick();
        pickImage(create, "two.png");
        assertEquals(2, ((android.widget.GridView) create.findViewById(R.id.attached_images_grid)).getAdapter().getCount());
        create.findViewById(R.id.send_bt).performClick();
        waitUntil(() -> create.isFinishing());
        assertTrue(serverState("chats").contains("Where to watch the fireworks?"));
        // The server's chats hold the title and an uploaded image path.
        assertTrue(serverState("chats").contains("/uploads/"));
        // the list turned to the latest discussions, and so did the bold header
        assertTrue(bold(main, R.id.discussion_latest) && !bold(main, R.id.discussion_popular));

        final ListView mine = discussions(main, R.id.discussion_mine);
        waitUntil(() -> titles(mine).contains("Where to watch the fireworks?"));
    }

    @Test
    public void signingInFromTheEmptyMineListListsTheUsersThreads() throws Exception {
        // The nulls clear the saved user, so the mine list shows its sign-in empty view. The added
        // Google account carries the same email.
        UserAccount.getInstance().saveUserInfo(null, null, null);
        Shadows.shadowOf(android.accounts.AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new android.accounts.Account("aisha@example.com", "com.google"));
        CategoryActivity main = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        final ListView mine = discussions(main, R.id.discussion_mine);
        waitUntil(() -> mine.getEmptyView() != null);
        // The empty view's button starts SignInActivity, which is then built from that intent.
        mine.getEmptyView().findViewById(R.id.content_button).performClick();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, started()).setup().get();
        signIn.findViewById(R.id.google_login_bt).performClick();
        waitUntil(() -> signIn.isFinishing());
        // After sign-in the list reloads and shows the user's single thread.
        waitUntil(() -> titles(mine).equals(java.util.Arrays.asList("Best hawker centre for breakfast?")));
    }

    @Test
    public void chatSettingsChangeTheAvatarAndTheNickname() throws Exception {
        ChatSettingsActivity settings = Robolectric.buildActivity(ChatSettingsActivity.class).setup().get();
        ListView rows = (ListView) settings.findViewById(R.id.list_view);
        // Row 0 changes the avatar through the picker, and the saved avatar becomes an uploaded
        // URL.
        rows.getChildAt(0).performClick();
        pickImage(settings, "avatar.png");
        waitUntil(() -> UserAccount.getInstance().getUserAvatar() != null
                && UserAccount.getInstance().getUserAvatar().contains("/uploads/"));

        // Row 1 opens a dialog whose view is the name field, and the new name must be saved both
        // locally and on the server.
        rows.getChildAt(1).performClick();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) Shadows.shadowOf(name).getView();
        input.setText("Aisha K");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Aisha K".equals(UserAccount.getInstance().getUserName()));
        assertTrue(serverState("users").contains("Aisha K"));
        // neither row is left loading
        waitUntil(() -> rows.getChildAt(0).findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aProfileLeadsToAPrivateChat() throws Exception {
        CategoryActivity main = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        final ListView latest = discussions(main, R.id.discussion_latest);
        waitUntil(() -> titles(latest).size() == 4);
        // Ben started the second newest
        assertEquals("Ben", ((com.melmevel.model.ChatThreadItem) latest.getAdapter().getItem(2)).user.userName);
        // Tapping the avatar of Ben's thread opens his profile dialog.
        latest.getAdapter().getView(2, null, latest).findViewById(R.id.topic_avatar_image).performClick();
        final Dialog profile = ShadowDialog.getLatestDialog();
        assertEquals("Ben", ((TextView) profile.findViewById(R.id.name_text)).getText().toString());
        // The chat count reads 0 until the profile has loaded.
        waitUntil(() -> !((TextView) profile.findViewById(R.id.chat_count)).getText().toString().equals("0"));
        profile.findViewById(R.id.private_message_bt).performClick();
        Intent chat = started();
        assertEquals(ChatThreadDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("startTyping", false));

        // its first message does not add the private chat to the public list on show
        ChatThreadDetailActivity detail = Robolectric.buildActivity(ChatThreadDetailActivity.class, chat).setup().get();
        ((EditText) detail.findViewById(R.id.message_edit_text)).setText("Hi Ben");
        detail.findViewById(R.id.send_bt).performClick();
        waitUntil(() -> serverState("chats").contains("Hi Ben"));
        waitUntil(() -> detail.findViewById(R.id.send_bt).getVisibility() == View.VISIBLE);
        // The public list still holds 4 threads after the message is sent.
        assertEquals(4, titles(latest).size());

        final ListView friends = discussions(main, R.id.discussion_friends);
        // The private chat is listed under friends instead.
        waitUntil(() -> titles(friends).size() == 1);

        // a chat with no message yet, shown in a row that showed one, shows none
        new com.melmevel.api.EumakhApi().postChat("friend_id=u3");
        discussions(main, R.id.discussion_friends);
        waitUntil(() -> titles(friends).size() == 2);
        int with = -1;
        int without = -1;
        for (int i = 0; i < friends.getAdapter().getCount(); i++) {
            Object item = friends.getAdapter().getItem(i);
            if (item instanceof com.melmevel.model.ChatThreadItem) {
                if (((com.melmevel.model.ChatThreadItem) item).lastMessage != null) {
                    with = i;
                } else {
                    without = i;
                }
            }
        }
        View row = friends.getAdapter().getView(with, null, friends);
        assertEquals("Hi Ben", ((TextView) row.findViewById(R.id.reply_text)).getText().toString());
        // Passing the row that showed "Hi Ben" as convertView reuses it for the chat without a
        // message. Its reply and date texts must be cleared to empty rather than keep the old
        // values.
        row = friends.getAdapter().getView(without, row, friends);
        assertEquals("", ((TextView) row.findViewById(R.id.reply_text)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.date_text)).getText().toString());
    }
}
