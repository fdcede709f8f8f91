package com.melmevel.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melmevel.R;
import com.melmevel.adapters.ChatAttachmentGridAdapter;
import com.melmevel.adapters.ChatPrivateMessageDetailListAdapter;
import com.melmevel.adapters.ChatPublicChatDetailListAdapter;
import com.melmevel.api.EumakhApi;
import com.melmevel.api.TrackingProvider;
import com.melmevel.fragments.ChatThreadsListFragment;
import com.melmevel.model.ChatAttachmentItem;
import com.melmevel.model.ChatMessageImageItem;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.ChatThreadMessageItem;
import com.melmevel.model.ChatThreadSuperItem;
import com.melmevel.model.ChatUserItem;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.BitmapUtils;
import com.melmevel.utils.DecodeUtils;
import com.melmevel.utils.UserAccount;
import com.melmevel.widget.ExpandableHeightGridView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A discussion: its topic and messages (or the messages of a private chat), paged both ways,
 * with an input bar to write and attach images, and a context menu per row to quote, report and
 * delete. Opened with the thread in "com.melmevel.TopicItem"; "startTyping" opens the keyboard and
 * "EXTRA_SHOW_REPLY" (the reply count) opens the thread at its latest replies.
 */
public class ChatThreadDetailActivity extends BaseActivity {
	public static final String EXTRA_TOPIC_ITEM = "com.melmevel.TopicItem";
	private static final int PAGE_SIZE = 20;
	private static final int REQUEST_CODE_IMAGE = 0;
	private static final int THUMB_MAX_WIDTH = 200;
	private static final int MENU_QUOTE = 1;
	private static final int MENU_REPORT = 2;
	private static final int MENU_DELETE = 3;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ChatThreadItem thread;
	private boolean isNewThread;
	/** The messages shown, after the topic of a public thread. */
	private final ArrayList<ChatThreadSuperItem> items = new ArrayList<ChatThreadSuperItem>();
	private ArrayAdapter<ChatThreadSuperItem> adapter;
	/** Server offsets of the first message shown and of the one after the last. */
	private int firstOffset;
	private int nextOffset;
	private boolean hasPrevious;
	private boolean hasNext;
	private boolean loading;
	private ChatThreadMessageItem quotedMessage;
	private final ArrayList<ChatAttachmentItem> attachments = new ArrayList<ChatAttachmentItem>();
	private ChatAttachmentGridAdapter attachmentAdapter;
	private EditText messageInput;
	private ImageButton sendButton;
	private ProgressBar sendProgress;
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_thread_detail_activity);
		thread = (ChatThreadItem) getIntent().getSerializableExtra(EXTRA_TOPIC_ITEM);
		isNewThread = thread.replyCount == 0 && thread.lastMessage == null;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(thread.isPrivate && thread.user != null
				? String.format(getString(R.string.private_msg_prefix), thread.user.userName) : thread.title);

		list = (ListView) findViewById(R.id.list_view);
		if (thread.isPrivate) {
			adapter = new ChatPrivateMessageDetailListAdapter(this, items);
		} else {
			items.add(thread);
			ChatPublicChatDetailListAdapter publicAdapter = new ChatPublicChatDetailListAdapter(this, items);
			publicAdapter.setQuoteCancelCallback(new ChatPublicChatDetailListAdapter.QuoteCancelCallback() {
				@Override
				public void cancelQuote() {
					setQuote(null);
				}
			});
			adapter = publicAdapter;
		}
		list.setAdapter(adapter);
		registerForContextMenu(list);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			/** A scroll that stops at either end pages in the messages beyond it. */
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState != SCROLL_STATE_IDLE) {
					return;
				}
				if (view.getFirstVisiblePosition() == 0 && hasPrevious) {
					loadPrevious();
				} else if (view.getLastVisiblePosition() >= view.getCount() - 1 && hasNext) {
					loadNext();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
			}
		});

		messageInput = (EditText) findViewById(R.id.message_edit_text);
		sendButton = (ImageButton) findViewById(R.id.send_bt);
		sendProgress = (ProgressBar) findViewById(R.id.send_bt_progress_bar);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		findViewById(R.id.attach_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent picker = new Intent(Intent.ACTION_PICK);
				picker.setType("image/*");
				startActivityForResult(picker, REQUEST_CODE_IMAGE);
			}
		});
		ExpandableHeightGridView grid = (ExpandableHeightGridView) findViewById(R.id.attached_images_grid);
		grid.setExpanded(true);
		attachmentAdapter = new ChatAttachmentGridAdapter(this, attachments);
		grid.setAdapter(attachmentAdapter);

		if (getIntent().getBooleanExtra("startTyping", false)) {
			messageInput.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		// private chats and notified replies open at the latest messages, other threads at the start
		int replies = getIntent().getIntExtra("EXTRA_SHOW_REPLY", thread.isPrivate ? thread.replyCount : 0);
		firstOffset = Math.max(0, replies - PAGE_SIZE);
		nextOffset = firstOffset;
		loadNext();
	}

	private int messageCount() {
		return thread.isPrivate ? items.size() : items.size() - 1;
	}

	private void updatePaging() {
		if (adapter instanceof ChatPublicChatDetailListAdapter) {
			((ChatPublicChatDetailListAdapter) adapter).setIsTherePreviousPage(hasPrevious);
			((ChatPublicChatDetailListAdapter) adapter).setIsThereNextPage(hasNext);
		} else {
			// the private list's top row is its "load earlier messages" row
			((ChatPrivateMessageDetailListAdapter) adapter).setIsThereNextPage(hasPrevious);
		}
		adapter.notifyDataSetChanged();
	}

	private void loadNext() {
		load(nextOffset, PAGE_SIZE, false);
	}

	private void loadPrevious() {
		int offset = Math.max(0, firstOffset - PAGE_SIZE);
		load(offset, firstOffset - offset, true);
	}

	/**
	 * Fetches limit messages from offset, then puts them before or after those shown.
	 */
	private void load(final int offset, final int limit, final boolean before) {
		if (loading || limit <= 0) {
			return;
		}
		loading = true;
		ThreadPoolManager.startApiRequestTask(new Runnable() {
			@Override
			public void run() {
				JSONArray data = null;
				try {
					data = new EumakhApi().getChatMessages(thread.id, limit, offset);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final List<ChatThreadMessageItem> loaded = new ArrayList<ChatThreadMessageItem>();
				for (int i = 0; data != null && i < data.length(); i++) {
					loaded.add(new ChatThreadMessageItem(data.optJSONObject(i)));
				}
				final boolean failed = data == null;
				handler.post(new Runnable() {
					@Override
					public void run() {
						loading = false;
						if (failed) {
							return;
						}
						if (before) {
							items.addAll(thread.isPrivate ? 0 : 1, loaded);
							firstOffset = offset;
						} else {
							items.addAll(loaded);
							nextOffset = offset + loaded.size();
							hasNext = loaded.size() == limit;
						}
						hasPrevious = firstOffset > 0;
						updatePaging();
						// a thread opened at its latest messages shows them
						if (!before && offset == firstOffset && (firstOffset > 0 || thread.isPrivate)) {
							list.post(new Runnable() {
								@Override
								public void run() {
									list.setSelection(adapter.getCount() - 1);
								}
							});
						}
					}
				});
			}
		});
	}

	/**
	 * Sends the typed message with its images (and the quoted message), shown at once with its
	 * spinner until the server has it.
	 */
	private void send() {
		final String text = messageInput.getText().toString().trim();
		if (text.length() == 0 && attachments.isEmpty()) {
			return;
		}
		if (!UserAccount.getInstance().checkUserAccountValid(this, "chat message")) {
			return;
		}
		final ChatThreadMessageItem pending = new ChatThreadMessageItem();
		pending.user = new ChatUserItem();
		pending.user.userId = UserAccount.getInstance().getUserId();
		pending.user.userName = UserAccount.getInstance().getUserName();
		pending.user.avatarUrl = UserAccount.getInstance().getUserAvatar();
		pending.message = text;
		pending.quote = quotedMessage;
		pending.attachments = new ArrayList<ChatMessageImageItem>();
		pending.isLoading = true;
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("message", text));
		if (quotedMessage != null) {
			params.add(new BasicNameValuePair("quote_id", quotedMessage.id));
		}
		final List<NameValuePair> files = new ArrayList<NameValuePair>();
		for (int i = 0; i < attachments.size(); i++) {
			files.add(new BasicNameValuePair("attachments[" + i + "]", attachments.get(i).getFilePath()));
			pending.attachments.add(new ChatMessageImageItem(Uri.fromFile(new java.io.File(attachments.get(i).getFilePath())).toString()));
		}
		items.add(pending);
		messageInput.setText("");
		attachments.clear();
		attachmentAdapter.notifyDataSetChanged();
		findViewById(R.id.attached_images_grid).setVisibility(View.GONE);
		setQuote(null);
		sendButton.setVisibility(View.GONE);
		sendProgress.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();

		ThreadPoolManager.startApiRequestTask(new Runnable() {
			@Override
			public void run() {
				final JSONObject result = new EumakhApi().postChatMessage(thread.id, params, files);
				handler.post(new Runnable() {
					@Override
					public void run() {
						sendButton.setVisibility(View.VISIBLE);
						sendProgress.setVisibility(View.GONE);
						int index = items.indexOf(pending);
						if (result == null || result.optJSONObject("message") == null) {
							items.remove(pending);
							adapter.notifyDataSetChanged();
							Toast.makeText(ChatThreadDetailActivity.this, R.string.post_error, Toast.LENGTH_SHORT).show();
							return;
						}
						ChatThreadMessageItem sent = new ChatThreadMessageItem(result.optJSONObject("message"));
						items.set(index, sent);
						nextOffset++;
						thread.lastMessage = sent;
						thread.replyCount++;
						adapter.notifyDataSetChanged();
						TrackingProvider.track("Posted chat message");
						ChatThreadsListFragment lists = ChatThreadsListFragment.getInstance();
						if (lists != null) {
							if (isNewThread) {
								// a new thread goes only into a list of its own kind
								Bundle args = lists.getArguments();
								boolean privateList = args != null && args.getInt(ChatThreadsListFragment.THREADS_TYPE)
										== ChatThreadsListFragment.THREADS_TYPE_FRIENDS;
								if (thread.isPrivate == privateList) {
									lists.addNewThread(thread);
								}
							} else {
								lists.updateThread(thread);
							}
						}
						isNewThread = false;
					}
				});
			}
		});
	}

	private void setQuote(ChatThreadMessageItem message) {
		quotedMessage = message;
		if (adapter instanceof ChatPublicChatDetailListAdapter) {
			((ChatPublicChatDetailListAdapter) adapter).setQuotePosition(message == null ? -1 : items.indexOf(message));
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		ChatThreadSuperItem item = itemAt(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		if (item == null) {
			return;
		}
		ChatUserItem author = item instanceof ChatThreadItem ? ((ChatThreadItem) item).user : ((ChatThreadMessageItem) item).user;
		if (item instanceof ChatThreadMessageItem && !thread.isPrivate) {
			menu.add(Menu.NONE, MENU_QUOTE, 0, R.string.quote);
		}
		menu.add(Menu.NONE, MENU_REPORT, 1, R.string.report);
		if (author != null && author.userId != null && author.userId.equals(UserAccount.getInstance().getUserId())) {
			menu.add(Menu.NONE, MENU_DELETE, 2, R.string.delete);
		}
	}

	/**
	 * @return the topic or message at the adapter position, null for the loading rows
	 */
	private ChatThreadSuperItem itemAt(int position) {
		int index = position - 1;
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final ChatThreadSuperItem item = itemAt(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
		if (item == null) {
			return false;
		}
		if (menuItem.getItemId() == MENU_QUOTE) {
			setQuote((ChatThreadMessageItem) item);
			messageInput.requestFocus();
			return true;
		}
		if (!UserAccount.getInstance().checkUserAccountValid(this, "chat context menu")) {
			return true;
		}
		final boolean report = menuItem.getItemId() == MENU_REPORT;
		// the topic stands for the whole thread
		final String messageId = item instanceof ChatThreadMessageItem ? ((ChatThreadMessageItem) item).id : null;
		ThreadPoolManager.startApiRequestTask(new Runnable() {
			@Override
			public void run() {
				JSONObject response = null;
				try {
					EumakhApi api = new EumakhApi();
					response = report ? api.postChatMessageReport(thread.id, messageId, "")
							: api.postChatDeleteMessage(thread.id, messageId, "");
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean done = response != null;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!done) {
							Toast.makeText(ChatThreadDetailActivity.this, R.string.post_error, Toast.LENGTH_SHORT).show();
						} else if (report) {
							Toast.makeText(ChatThreadDetailActivity.this, R.string.report_success, Toast.LENGTH_SHORT).show();
						} else if (messageId == null) {
							if (ChatThreadsListFragment.getInstance() != null) {
								ChatThreadsListFragment.getInstance().refreshList();
							}
							finish();
						} else {
							items.remove(item);
							nextOffset--;
							thread.replyCount--;
							adapter.notifyDataSetChanged();
							if (ChatThreadsListFragment.getInstance() != null) {
								ChatThreadsListFragment.getInstance().updateThread(thread);
							}
						}
					}
				});
			}
		});
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_IMAGE && resultCode == RESULT_OK && data != null) {
			Bitmap bitmap = DecodeUtils.decode(this, data.getData(), 800, 800);
			if (bitmap != null) {
				try {
					attachments.add(new ChatAttachmentItem(BitmapUtils.saveBitmapToFile(bitmap),
							BitmapUtils.resizeBitmap(bitmap, THUMB_MAX_WIDTH, THUMB_MAX_WIDTH)));
					attachmentAdapter.notifyDataSetChanged();
					findViewById(R.id.attached_images_grid).setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					bitmap.recycle();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
