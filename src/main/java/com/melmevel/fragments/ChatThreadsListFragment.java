/*
 * Shows one kind of chat thread list (latest public, the user's own, or friends') chosen by a
 * fragment argument, and pages it from the server. A pull, a filter change or the delayed first
 * start calls refreshList, which goes through startRequestingData to loadThreadsData. That method
 * runs the API call on a pool thread and posts the JSON back to a Handler on the calling thread,
 * which fills threadsList and notifies the adapter. Scrolling near the end asks for the next page,
 * using the current row count as the skip offset. The isThreadsLoading flag lets only one request
 * run at a time, and addNewThread and updateThread, reachable through the static instance, change
 * rows without a request.
 */
package com.melmevel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.ChatCreationActivity;
import com.melmevel.activity.ChatThreadDetailActivity;
import com.melmevel.adapters.ChatPrivateChatsListAdapter;
import com.melmevel.adapters.ChatPublicChatsListAdapter;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.NewsItemCategoryEnum;
import com.melmevel.utils.TooltipUtils;
import com.melmevel.utils.UsageStatsUtils;
import com.melmevel.utils.UserAccount;
import com.melmevel.widget.EmptyLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatThreadsListFragment extends Fragment {
    /**
     * Number of threads asked for per request; loading more only starts once at least this many
     * rows are held.
     */
    public static final int PAGE_SIZE = 20;
    public static final int THREADS_TYPE_LATEST = 0;
    public static final int THREADS_TYPE_MINE = 1;
    public static final int THREADS_TYPE_FRIENDS = 2;
    /**
     * Argument key holding one of the THREADS_TYPE_ values; a missing key or no arguments at all
     * means THREADS_TYPE_LATEST.
     */
    public static final String THREADS_TYPE = "threads_type";

    /**
     * Last created fragment, set in onCreate; getInstance returns null until a fragment of this
     * class has been created.
     */
    private static ChatThreadsListFragment instance;

    private ArrayList<ChatThreadItem> threadsList = new ArrayList<ChatThreadItem>();
    private ArrayAdapter<ChatThreadItem> listAdapter;
    private PullToRefreshListView listView;
    private int threadType;
    private boolean isTypeChanged;
    private DatabaseHandler database;
    private EmptyLayout emptyView;

    private View tooltip;

    private static final String TAG = "ChatThreadsListFragment";

    /**
     * Sort filter sent only with THREADS_TYPE_LATEST requests; updateDiscussionFilter replaces it.
     */
    String discussionFilter = "popular";

    public static ChatThreadsListFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        if (this.getArguments() != null && this.getArguments().containsKey(THREADS_TYPE))
            threadType = this.getArguments().getInt(THREADS_TYPE);
        else
            threadType = THREADS_TYPE_LATEST;

        database = EumakhApplication.getApplication(getActivity()).getDatabaseHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View v = inflater.inflate(R.layout.chat_threads_list, null);

        listView = (PullToRefreshListView) v.findViewById(R.id.list_view);
        emptyView = new EmptyLayout(getActivity());
        tooltip = v.findViewById(R.id.tooltip);
        threadsList = new ArrayList<ChatThreadItem>();

        // Friends' threads use the private chat adapter and both other types use the public one.
        // Each adapter is handed threadsList itself, so list changes show once
        // notifyDataSetChanged is called.
        if (threadType != THREADS_TYPE_FRIENDS) {
            listAdapter = new ChatPublicChatsListAdapter(getActivity(), threadsList);
        } else {
            listAdapter = new ChatPrivateChatsListAdapter(getActivity(), threadsList);
        }

        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The reported position is one more than the matching threadsList index, so 1 is
                // subtracted. The thread goes to the detail screen under the same extra key that
                // DiscussionDetailContentFragment uses.
                ChatThreadItem item = threadsList.get(position - 1);
                Intent intent = new Intent(getActivity(), ChatThreadDetailActivity.class);
                intent.putExtra("com.melmevel.TopicItem", item);
                getActivity().startActivity(intent);

            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView list, int scrollState) {
                int lastVisibleItem = list.getLastVisiblePosition();
                // Loads the next page once scrolling stops within 10 rows of the end, but only if
                // a full page is held. For example, with 20 rows and last visible position 12, 20
                // - 12 = 8 is at most 10, so a request with skip 20 starts.
                if (threadsList.size() >= PAGE_SIZE
                        && scrollState == SCROLL_STATE_IDLE
                        && (threadsList.size() - lastVisibleItem <= 10)) {
                    Log.d(TAG, "try to load more");
                    startRequestingData(false);
                }

                // Shows the create-discussion tooltip on the first launch when the user has
                // scrolled past the first page or, for a list shorter than a page, reached its
                // last row. The stored shown flag keeps it from appearing again.
                if ((lastVisibleItem >= PAGE_SIZE || (threadsList.size() < PAGE_SIZE && lastVisibleItem == threadsList
                        .size() - 1))
                        && (UsageStatsUtils.getInstance().getFirstLaunchTimes() == 0)
                        && !TooltipUtils.getTooltipShowed("tooltip_create_discussion")) {
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                    tooltip.startAnimation(anim);
                    tooltip.setVisibility(View.VISIBLE);
                    TooltipUtils.setTooltipShowed("tooltip_create_discussion");

                    // The next touch anywhere in the activity fades the tooltip out, and the
                    // listener removes itself so it runs only once; returning true reports the
                    // touch as handled.
                    CategoryActivity.getInstance().registerMyOnTouchListener(new CategoryActivity.MyOnTouchListener() {
                        @Override
                        public boolean onTouch(MotionEvent ev) {
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                            tooltip.startAnimation(anim);
                            tooltip.setVisibility(View.GONE);
                            CategoryActivity.getInstance().unregisterMyOnTouchListener(this);
                            return true;
                        }
                    });
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshList();
            }
        });

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        };

        // The first load is posted 500 ms after the view is built instead of running right away.
        new Handler().postDelayed(runnable, 500);

        return v;
    }

    /**
     * Position 0 selects popular and 1 selects latest; any other position keeps the current filter
     * but still refreshes the list.
     */
    public void updateDiscussionFilter(int position) {
        switch (position) {
            case 0:
                Log.v("DiscussionFilter", "show popular discussion");
                discussionFilter = NewsItemCategoryEnum.POPULAR.getString();
                break;

            case 1:
                Log.v("DiscussionFilter", "show latest discussion");
                discussionFilter = NewsItemCategoryEnum.LATEST.getString();
                break;

            default:

                break;
        }
        // Only the two known positions are mirrored on the activity's header, and only when the
        // host is a CategoryActivity.
        if (position <= 1 && getActivity() instanceof CategoryActivity) {
            ((CategoryActivity) getActivity()).selectDiscussionHeader(position);
        }
        refreshList();
    }

    /**
     * True from the start of a request until its reply is handled; while it is set, further
     * requests, refreshes included, are dropped.
     */
    public boolean isThreadsLoading = false;

    public void startRequestingData(boolean isRefresh) {
        if (!isThreadsLoading) {
            isThreadsLoading = true;
            loadThreadsData(isRefresh);
        }
    }

    private void loadThreadsData(final boolean isRefresh) {
        // Created on the calling thread, so handleMessage runs there and can touch the list and
        // views; the pool thread only sends it a message whose obj is the JSONArray or null.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message != null) {
                    // Replies that arrive after the fragment is detached are discarded.
                    if (!isAdded()) {
                        return;
                    }
                    if (threadsList != null && isTypeChanged) {
                        threadsList.clear();
                        isTypeChanged = false;
                    }

                    JSONArray data = (JSONArray) message.obj;
                    // A null or empty reply, including the null sent on failure, leaves the
                    // current rows in place even on refresh. A non-empty reply replaces the rows
                    // on refresh or is appended on load-more.
                    if (data != null && data.length() > 0) {
                        Log.d(TAG, "data = " + data);

                        if (isRefresh) {
                            threadsList.clear();
                        }

                        for (int i = 0; i < data.length(); i++) {
                            try {
                                JSONObject obj = data.getJSONObject(i);
                                ChatThreadItem item = new ChatThreadItem(obj);
                                threadsList.add(item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Clears the loading flag and stops the pull indicator for each handled reply,
                // whether it succeeded or failed.
                isThreadsLoading = false;
                listView.onRefreshComplete();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        };

        // read here, on the thread that changes the list
        final int held = threadsList.size();
        Runnable run = new Runnable() {
            public void run() {
                EumakhApi api = new EumakhApi();
                int skip = 0;
                // A refresh restarts from offset 0, while a load-more skips the rows already held;
                // for example, 40 held rows give skip 40, asking for rows 41 to 60.
                if (!isRefresh) {
                    skip = held;
                }
                JSONArray chats = null;
                try {
                    // The type picks the endpoint, and only THREADS_TYPE_LATEST sends
                    // discussionFilter. Any other type value leaves chats null, so a null reply is
                    // sent.
                    if (threadType == THREADS_TYPE_LATEST) {
                        chats = api.getChats(PAGE_SIZE, skip, discussionFilter);
                    } else if (threadType == THREADS_TYPE_MINE) {
                        chats = api.getMyChats(PAGE_SIZE, skip);
                    } else if (threadType == THREADS_TYPE_FRIENDS) {
                        chats = api.getFriendsChats(PAGE_SIZE, skip);
                    }
                    Message msg = handler.obtainMessage(0, chats);
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = handler.obtainMessage(0, null);
                    handler.sendMessage(msg);
                }
            }
        };
        ThreadPoolManager.startApiRequestTask(run);
    }

    public void refreshList() {
        // Does nothing until onCreateView has set up the list and the adapter.
        if (listView != null && listAdapter != null) {
            setEmptyLayout();
            listView.setRefreshing();
            startRequestingData(true);
        }
    }

    /**
     * Picks the empty-list placeholder for the thread type. Only THREADS_TYPE_MINE gets a button,
     * which opens the chat creation screen once the account check passes.
     */
    private void setEmptyLayout() {
        if (!isAdded()) {
            return;
        }
        switch (threadType) {
            case THREADS_TYPE_LATEST:
                emptyView.setupEmptyLayout(EmptyLayout.EMPTY_TYPE_DISCUSSION, "", null);
                break;

            case THREADS_TYPE_MINE:
                String emptyMyDiscussionBtnText = getResources().getString(R.string.no_discussion_btn_text);
                emptyView.setupEmptyLayout(EmptyLayout.EMPTY_TYPE_DISCUSSION, emptyMyDiscussionBtnText,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (UserAccount.getInstance().checkUserAccountValid(
                                        getActivity(), "native discussion create")) {
                                    Intent intent = new Intent(getActivity(),
                                            ChatCreationActivity.class);
                                    startActivity(intent);
                                }
                            }
                        });
                break;

            case THREADS_TYPE_FRIENDS:
                emptyView.setupEmptyLayout(EmptyLayout.EMPTY_TYPE_MESSAGE, "", null);
                break;

            default:
                break;
        }
        listView.setEmptyView(emptyView);
    }

    /**
     * Puts the thread at the top, index 0, without contacting the server.
     */
    public void addNewThread(ChatThreadItem item) {
        threadsList.add(0, item);
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the last message and reply count into the first held thread with the same id. With no
     * match nothing changes, but the adapter is still notified.
     */
    public void updateThread(ChatThreadItem item) {
        for(ChatThreadItem thread : threadsList) {
            if (thread.id.equals(item.id)) {
                thread.lastMessage = item.lastMessage;
                thread.replyCount = item.replyCount;
                break;
            }
        }
        if (listAdapter != null){
            listAdapter.notifyDataSetChanged();
        }
    }
}
