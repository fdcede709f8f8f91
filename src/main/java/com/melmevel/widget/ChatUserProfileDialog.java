/*
 * Shows a dialog with another chat user's avatar, name and chat counts, and lets the signed-in
 * user open a private chat with them. onCreate fills the views from the ChatUserItem, hides the
 * message button when the item has no user id, and otherwise starts GetUserTask to fill the counts
 * from the API. Tapping the button, after a sign-in check, runs startChat on a pool thread, which
 * posts the new chat id to mHandler. The handler then opens ChatThreadDetailActivity when an id
 * arrived, and always re-enables the button.
 */
package com.melmevel.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.activity.ChatThreadDetailActivity;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.ChatUserItem;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.ImageUtils;
import com.melmevel.utils.UserAccount;

import org.json.JSONObject;

public class ChatUserProfileDialog extends Dialog {

    /**
     * The only message type mHandler handles; other message types are ignored.
     */
    private static final int HANDLER_MSG_TYPE_GET_CHAT_ID_COMPLETE = 0;

    private Context mContext;
    private ChatUserItem userItem;
    private DatabaseHandler database;
    private Button privateMsgBt;
    private ProgressBar progressBar;

    public ChatUserProfileDialog(Context context, ChatUserItem item) {
        super(context);
        mContext = context;
        userItem = item;
        database = EumakhApplication.getApplication(getContext()).getDatabaseHandler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features can't be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_user_profile_dialog);
        // Set after the content view, so the dialog spans the full width while its height wraps
        // the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView imageView = (ImageView) findViewById(R.id.avatar_image);
        ImageUtils.getInstance().loadCircleImage(mContext, imageView, userItem.avatarUrl, ImageUtils.IMAGE_SIZE_MID);
        TextView name = (TextView) findViewById(R.id.name_text);
        name.setText(userItem.userName);

        setCanceledOnTouchOutside(true);

        privateMsgBt = (Button) findViewById(R.id.private_message_bt);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Without a user id there is no one to message or look up, so the button is hidden and
        // GetUserTask is not started.
        if (userItem.userId == null) {
            privateMsgBt.setVisibility(View.GONE);
        } else {
            // On the signed-in user's own profile the label changes but no click listener is set,
            // so tapping does nothing; the counts still load.
            if (UserAccount.getInstance().getUserId() != null
                    && UserAccount.getInstance().getUserId().equals(userItem.userId)) {
                privateMsgBt.setText("Yourself");
            } else {
                // private_msg_prefix is a format string that takes the user's name.
                String pm = String.format(getContext().getString(R.string.private_msg_prefix), userItem.userName);
                privateMsgBt.setText(pm);
                privateMsgBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When signed out, checkUserAccountValid has already opened the sign-in
                        // screen and startChat is skipped.
                        if (UserAccount.getInstance().checkUserAccountValid(mContext, "chat with user")) {
                            ChatUserProfileDialog.this.startChat();
                        }
                    }
                });
            }
            new GetUserTask().execute();
        }
    }

    private void startChat() {
        // The spinner shows and the button stays disabled until mHandler gets the result, so a
        // second request can't start while one runs.
        progressBar.setVisibility(View.VISIBLE);
        privateMsgBt.setEnabled(false);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                EumakhApi api = new EumakhApi();
                String params = "friend_id=" + userItem.userId;
                String id = null;
                try {
                    JSONObject json = api.postChat(params);
                    // Any failure, such as a network error or a missing "chat" or "id" key, leaves
                    // id null; the message is still sent so the UI is reset.
                    id = json.getJSONObject("chat").getString("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = mHandler.obtainMessage(HANDLER_MSG_TYPE_GET_CHAT_ID_COMPLETE, id);
                mHandler.sendMessage(msg);
            }
        };
        ThreadPoolManager.startApiRequestTask(runnable);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the dialog, so
     * handleMessage touches the views there and not on the pool thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MSG_TYPE_GET_CHAT_ID_COMPLETE:
                    String id = (String) msg.obj;
                    // A null id means the chat request failed: no activity starts, but the spinner
                    // and button are reset in either case.
                    if (id != null) {
                        Intent intent = new Intent(getContext(), ChatThreadDetailActivity.class);
                        ChatThreadItem threadItem = new ChatThreadItem();
                        threadItem.id = id;
                        threadItem.user = userItem;
                        threadItem.isPrivate = true;
                        // putExtra with an object requires ChatThreadItem to be Serializable or
                        // Parcelable.
                        intent.putExtra("com.melmevel.TopicItem", threadItem);
                        intent.putExtra("startTyping", true);
                        getContext().startActivity(intent);
                    }
                    progressBar.setVisibility(View.GONE);
                    privateMsgBt.setEnabled(true);
                    break;
            }
        }
    };

    /**
     * Calls getUser off the main thread and fills the count views in onPostExecute on the main
     * thread; an exception gives null and leaves the counts as the layout set them.
     */
    private class GetUserTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... pages) {
            EumakhApi api = new EumakhApi();
            JSONObject jsonObject;
            try {
                jsonObject = api.getUser(userItem.userId);
            } catch (Exception e) {
                jsonObject = null;
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonUser) {
            if (jsonUser != null) {
                TextView chatCntText = (TextView) findViewById(R.id.chat_count);
                TextView msgCntText = (TextView) findViewById(R.id.message_count);

                try {
                    // optInt gives 0 when a key is absent or not numeric, e.g. {"chats_count":5}
                    // shows 5 chats and 0 messages.
                    int chatCount = jsonUser.optInt("chats_count", 0);
                    chatCntText.setText("" + chatCount);

                    int messageCount = jsonUser.optInt("chat_messages_count", 0);
                    msgCntText.setText("" + messageCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
