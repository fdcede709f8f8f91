/*
 * Shows one feed item as a discussion: its topic header, its last message as a reply, and a
 * read-more button that opens the full thread in ChatThreadDetailActivity. onCreate builds the
 * topic from the NewsItem argument, and both the view setup and the button use it.
 */
package com.melmevel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.ChatThreadDetailActivity;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.utils.ChatViewsSetupUtils;
import com.melmevel.utils.FeedDiscussionUtils;

public class DiscussionDetailContentFragment extends Fragment {
    private ChatThreadItem topicItem;
    private NewsItem item;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, item and topicItem both stay null.
        if (getArguments() != null) {
            item = (NewsItem) getArguments().getSerializable("ARGS_FEED_ITEM");
            topicItem = FeedDiscussionUtils.assembleTopicItem(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.discussion_detail_content_fragment, null);

        setupDiscussionViews(view);
        setupReadMoreButton(view);

        return view;
    }

    private void setupDiscussionViews(View view) {
        View topicView = view.findViewById(R.id.discussion_topic_view);
        ChatViewsSetupUtils.setupTopicViewItems(getActivity(), topicView, topicItem, false);

        View replyView = view.findViewById(R.id.discussion_reply_view);
        ChatViewsSetupUtils.MessageViewHolder holder = ChatViewsSetupUtils.getViewHolder(replyView);
        // The reply row is filled from the feed item's last message, not from topicItem.
        ChatViewsSetupUtils.setupMessageViewItems(getActivity(), holder, item.getLastMessage());
    }

    private void setupReadMoreButton(View view) {
        TextView readMoreBtText = (TextView) view.findViewById(R.id.btn_text);
        readMoreBtText.setText(R.string.read_more);
        View readMoreBt = view.findViewById(R.id.btn_layout);
        readMoreBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the thread screen with the topic built in onCreate, under the extra key
                // ChatThreadsListFragment also uses.
                Intent intent = new Intent(getActivity(), ChatThreadDetailActivity.class);
                intent.putExtra("com.melmevel.TopicItem", topicItem);
                startActivity(intent);
            }
        });

    }
}
