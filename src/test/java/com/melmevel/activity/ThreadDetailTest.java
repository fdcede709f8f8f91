/*
 * Opens the chat thread screen on threads fetched from the API and checks paging back to older
 * replies, sending with an image, the per-message menu and private chats. Results are confirmed
 * against the API afterwards. Helpers find a thread by title, start the screen with the thread as
 * an extra, and read message rows while skipping rows that hold no item. Rows are found by their
 * message text, so positions are looked up again after each change instead of being kept.
 */
package com.melmevel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melmevel.AppTestCase;
import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.ChatThreadMessageItem;
import com.melmevel.utils.UserAccount;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class ThreadDetailTest extends AppTestCase {

    @Before
    public void signIn() {
        UserAccount.getInstance().updateUserEmail("aisha@example.com");
        UserAccount.getInstance().saveUserInfo("u1", "Aisha", null);
    }

    /**
     * Fetches the 20 latest chats and returns the first whose title matches exactly. A thread
     * outside those 20 fails the test with the title as the message.
     */
    private static ChatThreadItem thread(String title) throws Exception {
        JSONArray chats = new EumakhApi().getChats(20, 0, "latest");
        for (int i = 0; i < chats.length(); i++) {
            ChatThreadItem item = new ChatThreadItem(chats.getJSONObject(i));
            if (item.title.equals(title)) {
                return item;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Starts the screen with the thread as its topic extra. A positive showReply goes under the
     * literal key EXTRA_SHOW_REPLY, and zero or less leaves that extra off.
     */
    private static ChatThreadDetailActivity open(ChatThreadItem thread, int showReply) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatThreadDetailActivity.class);
        intent.putExtra(ChatThreadDetailActivity.EXTRA_TOPIC_ITEM, thread);
        if (showReply > 0) {
            intent.putExtra("EXTRA_SHOW_REPLY", showReply);
        }
        return Robolectric.buildActivity(ChatThreadDetailActivity.class, intent).setup().get();
    }

    /** The row's item; the loading rows at the ends hold none. */
    private static Object item(ListView list, int position) {
        try {
            return list.getAdapter().getItem(position);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Counts only message items and leaves out loading rows, so a wait can compare the result with
     * a reply count.
     */
    private static int messages(ListView list) {
        int count = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            count += item(list, i) instanceof ChatThreadMessageItem ? 1 : 0;
        }
        return count;
    }

    /**
     * Returns the first adapter position whose message text equals text exactly and fails the test
     * when none does.
     */
    private static int positionOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = item(list, i);
            if (item instanceof ChatThreadMessageItem && text.equals(((ChatThreadMessageItem) item).message)) {
                return i;
            }
        }
        throw new AssertionError(text);
    }

    /** Taps the row's menu button and picks the entry of the menu it opens. */
    private static void menu(ListView list, int position, String entry) throws Exception {
        list.setSelection(position);
        waitUntil(() -> true);
        // ListView keeps only laid-out rows as children, so the child index is the adapter
        // position minus the first visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        row.findViewById(R.id.context_menu_bt).performClick();
        // The menu is read from the latest dialog and its entry is chosen by visible text, so the
        // labels passed in must match the string resources exactly. A label that is absent fails
        // the test.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entries.getAdapter().getItem(i).toString().equals(entry)) {
                Shadows.shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(entry);
    }

    @Test
    public void aLongThreadOpensAtItsLatestRepliesAndScrollsBackToOlderOnes() throws Exception {
        ChatThreadDetailActivity detail = open(thread("Which film festival picks are a must?"), 30);
        final ListView list = (ListView) detail.findViewById(R.id.list_view);
        // The wait expects 20 messages loaded, and the assertion expects reply 11 at position 2.
        waitUntil(() -> messages(list) == 20);
        assertEquals("Reply 11 about which film festival picks are a must", ((ChatThreadMessageItem) item(list, 2)).message);
        // the reader drags the list down to its top
        long now = android.os.SystemClock.uptimeMillis();
        // Each pass is one drag from y 50 down to 450 in steps of 30, followed by two seconds of
        // looper time. The up event sits at now + 5000, so advancing now by 6000 keeps each new
        // gesture after the previous one. The loop stops once the first row is visible or after 20
        // passes.
        for (int drag = 0; drag < 20 && list.getFirstVisiblePosition() > 0; drag++) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 100, 50, 0));
            for (int y = 60; y <= 450; y += 30) {
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
            }
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 5000, android.view.MotionEvent.ACTION_UP, 100, 450, 0));
            org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            now += 6000;
        }
        // After the drags, all 30 replies must be loaded, with reply 1 in the position 2 slot that
        // reply 11 held before.
        waitUntil(() -> messages(list) == 30);
        assertEquals("Reply 1 about which film festival picks are a must", ((ChatThreadMessageItem) item(list, 2)).message);
    }

    @Test
    public void aMessageWithAnImageIsPosted() throws Exception {
        ChatThreadItem thread = thread("Favourite weekend park?");
        ChatThreadDetailActivity detail = open(thread, 0);
        final ListView list = (ListView) detail.findViewById(R.id.list_view);
        waitUntil(() -> messages(list) > 0);
        // Tapping attach starts a picker for a result. The test copies a PNG from the local test
        // data into the cache dir and returns its file URI as the picked image.
        detail.findViewById(R.id.attach_bt).performClick();
        Intent picker = Shadows.shadowOf(detail).getNextStartedActivityForResult().intent;
        java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "park.png");
        java.nio.file.Files.copy(new java.io.File("stubs/appserver/data/images/img_teal.png").toPath(), picture.toPath());
        Shadows.shadowOf(detail).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ((EditText) detail.findViewById(R.id.message_edit_text)).setText("East Coast at sunrise");
        detail.findViewById(R.id.send_bt).performClick();
        // shown at once, with its spinner, until the server has it
        ChatThreadMessageItem pending = (ChatThreadMessageItem) list.getAdapter().getItem(positionOf(list, "East Coast at sunrise"));
        assertTrue(pending.isLoading);
        // The position is looked up again on every poll. Once loading ends, the last stored
        // message must hold the text and an attachment URL under /uploads/.
        waitUntil(() -> !((ChatThreadMessageItem) list.getAdapter().getItem(positionOf(list, "East Coast at sunrise"))).isLoading);
        JSONArray stored = new EumakhApi().getChatMessages(thread.id, 50, 0);
        org.json.JSONObject last = stored.getJSONObject(stored.length() - 1);
        assertEquals("East Coast at sunrise", last.getString("message"));
        assertTrue(last.getJSONArray("attachments").getJSONObject(0).getString("url").contains("/uploads/"));
    }

    @Test
    public void quotingReportingAndDeletingGoThroughTheRowsMenu() throws Exception {
        ChatThreadItem thread = thread("Best hawker centre for breakfast?");
        ChatThreadDetailActivity detail = open(thread, 0);
        final ListView list = (ListView) detail.findViewById(R.id.list_view);
        // Waits until the list shows as many messages as the thread item's reply count.
        waitUntil(() -> messages(list) == thread.replyCount);

        String other = "Reply 1 about best hawker centre for breakfast";
        // Quotes reply 1 from its row menu. Sending "Agreed" afterwards must carry that reply as
        // the new message's quote.
        menu(list, positionOf(list, other), detail.getString(R.string.quote));
        // the quoted row shows the quote bar instead of its menu button
        View quoted = list.getAdapter().getView(positionOf(list, other), null, list);
        assertEquals(View.GONE, quoted.findViewById(R.id.context_menu_bt).getVisibility());
        ((EditText) detail.findViewById(R.id.message_edit_text)).setText("Agreed");
        detail.findViewById(R.id.send_bt).performClick();
        waitUntil(() -> !((ChatThreadMessageItem) list.getAdapter().getItem(positionOf(list, "Agreed"))).isLoading);
        ChatThreadMessageItem reply = (ChatThreadMessageItem) list.getAdapter().getItem(positionOf(list, "Agreed"));
        assertEquals(other, reply.quote.message);

        // Reporting is checked on the server side: the test polls until the server's reported
        // state mentions the message id.
        menu(list, positionOf(list, other), detail.getString(R.string.report));
        final String reported = ((ChatThreadMessageItem) item(list, positionOf(list, other))).id;
        waitUntil(() -> appserver.AppServer.state().get("reported").toString().contains(reported));

        // Deleting "Agreed" must take it off the list, which is polled until no row holds that
        // text, and out of the thread's stored messages.
        menu(list, positionOf(list, "Agreed"), detail.getString(R.string.delete));
        waitUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = item(list, i);
                if (item instanceof ChatThreadMessageItem && "Agreed".equals(((ChatThreadMessageItem) item).message)) {
                    return false;
                }
            }
            return true;
        });
        assertTrue(!new EumakhApi().getChatMessages(thread.id, 50, 0).toString().contains("Agreed"));
    }

    @Test
    public void aPrivateChatSendsAndListsMessagesToo() throws Exception {
        // Creates a private chat through the API with friend_id u3 and opens its chat object
        // without first waiting for messages. The sent text must appear in the stored messages
        // once its row stops loading.
        ChatThreadItem chat = new ChatThreadItem(new EumakhApi().postChat("friend_id=u3").getJSONObject("chat"));
        ChatThreadDetailActivity detail = open(chat, 0);
        final ListView list = (ListView) detail.findViewById(R.id.list_view);
        ((EditText) detail.findViewById(R.id.message_edit_text)).setText("Hi Chen");
        detail.findViewById(R.id.send_bt).performClick();
        waitUntil(() -> !((ChatThreadMessageItem) list.getAdapter().getItem(positionOf(list, "Hi Chen"))).isLoading);
        assertTrue(new EumakhApi().getChatMessages(chat.id, 50, 0).toString().contains("Hi Chen"));
    }
}
