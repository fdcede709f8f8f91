/*
 * Lists the device's visible contacts that have phone numbers so the user can pick recipients and
 * text them a news item's decoded title plus URL. onCreateView starts a LoadContactListTask, which
 * fills contactItems from a cache or from a 20-row contacts query. batchContactList then splits
 * that list into a pre-selected recommended section and an others section, and tapping search
 * while allContactLoaded is false runs LoadMoreContactListTask to load the full list. Row taps and
 * label removals keep selectedItems and friendLabels in step and re-evaluate the options menu.
 * Send starts a background thread that sends one SMS per selected number, while a Timer posts one
 * tick per second to smsHandler; once every selected item has ticked, the handler saves the shared
 * numbers, tracks the invite and finishes the activity.
 */
package com.melmevel.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.adapters.ShareFriendsAdapter;
import com.melmevel.api.TrackingProvider;
import com.melmevel.model.ShareFriendItem;
import com.melmevel.utils.ShareFriendsUtils;
import com.melmevel.widget.ClickableMovementMethod;
import com.melmevel.widget.EmptyLayout;
import com.segment.analytics.Properties;
import com.splunk.mint.Mint;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The two AsyncTasks, the SMS Timer thread and the main-thread handler all read and write the list
 * fields and idx declared here.
 */
public class ShareByContactFragment extends Fragment {

	private static final String TAG = "ShareByContactFragment";

	/**
	 * Kept as a String because it is passed as a URI query parameter, not as a number.
	 */
	private static final String CONTACT_LIMIT_SIZE = "20";

	private ListView mContactList;

	private ShareFriendsAdapter listAdapter;

	/**
	 * Backing list handed to ShareFriendsAdapter in onCreateView; it mixes header items with
	 * contact rows and is filled in place, so the adapter sees changes only after
	 * notifyDataSetChanged.
	 */
	private ArrayList<ShareFriendItem> contactItems = new ArrayList<ShareFriendItem>();

	/**
	 * Holds the contacts to text. Every add or remove here is paired with the same name in
	 * friendLabels, and sendSMS, smsHandler and inviteTracking all count it.
	 */
	private ArrayList<ShareFriendItem> selectedItems = new ArrayList<ShareFriendItem>();

	/**
	 * Names shown in the label strip, in selection order; removals drop the first equal name.
	 */
	private List<String> friendLabels = new ArrayList<String>();

	private ScrollView scrollLabelView;

	private TextView friendLabelView;

	private MenuItem mSearchView;

	private EmptyLayout emptyView;

	private LinearLayout loadingLayout;

	private SmoothProgressBar progressBar;

	private String referrer;
	
	private NewsItem item;

	/**
	 * Set to true once the cache was used or a full load finished; while false, tapping the search
	 * item starts a full load.
	 */
	private boolean allContactLoaded = false;

	private LoadContactListTask loadContactList;

	private LoadMoreContactListTask loadMoreContactList;

	private BroadcastReceiver smsSentBroadcastReceiver;

	private BroadcastReceiver smsDeliveredBroadcastReceiver;

	private Timer timer;

	/**
	 * Set by inviteTracking to the number of selected contacts when the invite completes.
	 */
	public int sharedFriends;

	private static final int MESSAGE_SMS_SENT = 1;

	/**
	 * Assigned in onCreate, so getInstance returns the most recently created fragment, or null
	 * before any is created.
	 */
	private static ShareByContactFragment instance;

	public static ShareByContactFragment getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		try {
			if (getArguments() != null) {
				referrer = getArguments().getString(
						"ARGS_REFERRER");
				item = (NewsItem) getArguments().getSerializable(
						"ARGS_APP_ITEM");
			}

			// tracking
			Properties props = new Properties();
			props.put("referrer", referrer);
			TrackingProvider.track("Shown Contact List", props);
			// Sits inside the try after tracking, so an exception from TrackingProvider leaves
			// instance unset.
			instance = this;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one ShareFriendItem per contact by running two extra queries per contact, one for
	 * emails and one for phones. With limitSize true it reads at most CONTACT_LIMIT_SIZE rows. It
	 * returns null instead of a list if reading the main cursor throws.
	 */
	private ArrayList<ShareFriendItem> loadContactList(boolean limitSize) {
		ArrayList<ShareFriendItem> lstContact = null;
		Cursor cursor = null;
		Uri uri;
		if (limitSize) {
			uri = ContactsContract.Contacts.CONTENT_URI
					.buildUpon()
					.appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY,
							CONTACT_LIMIT_SIZE).build();
		} else {
			uri = ContactsContract.Contacts.CONTENT_URI;
		}
		// Keeps only contacts in visible groups that have at least one phone number.
		String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP
				+ " = '1' AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER
				+ " = '1'";
		// Most-contacted first, so a 20-row limited load holds the most frequent contacts, with
		// ties broken by localized name order.
		String orderBy = "times_contacted DESC, "
				+ ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		cursor = EumakhApplication
				.getContext()
				.getContentResolver()
				.query(uri, null, selection, null, orderBy);
		try {
			lstContact = new ArrayList<ShareFriendItem>();
			HashSet<String> lstEmailHS = new HashSet<String>();
			// If the query returned a null cursor, this call throws NullPointerException; the
			// outer catch logs it and the method returns null.
			while (cursor.moveToNext()) {
				/** Get All Contact Email & Number **/
				// Get Contact ID
				int contactId_index = 0;
				long contactID = 0;
				contactId_index = cursor
						.getColumnIndex(ContactsContract.Contacts._ID);
				contactID = cursor.getLong(contactId_index);
				// Get Contact Name
				String name = "";
				int colum_index = 0;
				colum_index = cursor
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				name = cursor.getString(colum_index);
				// Get E-Mails
				String email = "";
				Cursor emailCursor = EumakhApplication
						.getContext()
						.getContentResolver()
						.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Email.CONTACT_ID
										+ " = "
										+ contactID
										+ " AND "
										+ ContactsContract.CommonDataKinds.Email.DATA
										+ " NOT LIKE ''", null, null);
				try {
					// The loop keeps overwriting email, so the last non-empty address returned
					// wins.
					while (emailCursor.moveToNext()) {
						int email_index = emailCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
						email = emailCursor.getString(email_index);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (emailCursor != null && !emailCursor.isClosed()) {
						emailCursor.close();
					}
				}
				// Get Phone Numbers
				String phoneNumber = "";
				Cursor phoneNumberCursor = EumakhApplication
						.getContext()
						.getContentResolver()
						.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID
										+ " = " + contactID, null, null);
				try {
					while (phoneNumberCursor.moveToNext()) {
						int phone_type = phoneNumberCursor
								.getInt(phoneNumberCursor
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						// Only the first mobile-type number is used; a contact with home or work
						// numbers only keeps an empty phoneNumber.
						if (phone_type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
							int phone_number_index = phoneNumberCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
							phoneNumber = phoneNumberCursor
									.getString(phone_number_index);
							// Strips all whitespace, so "555 123 4567" is stored as "5551234567".
							phoneNumber = phoneNumber.replaceAll("\\s", "");
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (phoneNumberCursor != null
							&& !phoneNumberCursor.isClosed()) {
						phoneNumberCursor.close();
					}
				}
				ShareFriendItem item = new ShareFriendItem();
				item.setId(String.valueOf(contactID));
				item.setName(name);
				// Addresses are de-duplicated case-insensitively across the whole load: when two
				// contacts share an address, only the first gets setEmail.
				if (lstEmailHS.add(email.toLowerCase())) {
					item.setEmail(email);
				}
				item.setPhoneNumber(phoneNumber);
				item.setPhotoType("type_uri");
				item.setSelected(false);
				lstContact.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Mint.logException(e);
			// Callers treat null the same as an empty list and show nothing new.
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return lstContact;
	}

	/**
	 * Splits contacts into a pre-selected recommended group and an others group, appending each
	 * pre-selected item to selectedItems and friendLabels. It returns the header-prefixed combined
	 * list. With loadLimitSize false, it also stores that list and saves the friends list and
	 * timestamp through ShareFriendsUtils.
	 */
	private ArrayList<ShareFriendItem> batchContactList(
			ArrayList<ShareFriendItem> lstContact, boolean loadLimitSize) {
		ArrayList<ShareFriendItem> lstRecommend = new ArrayList<ShareFriendItem>();
		ArrayList<ShareFriendItem> lstOther = new ArrayList<ShareFriendItem>();
		// Pre-select up to 10 contacts, favouring ones not shared with yet
		int totalPreSelected = 10;
		for (int i = 0; i < lstContact.size(); i++) {
			try {
				// Read on every pass of the loop; a non-empty value switches to selecting contacts
				// whose numbers it does not contain.
				String contactShared = ShareFriendsUtils.getContactSharedList();
				ShareFriendItem item = lstContact.get(i);
				if (!contactShared.equals("")) {
					// indexOf is a substring test, and an empty phone number always matches at
					// index 0, so contacts without a mobile number never get pre-selected in this
					// branch.
					if (totalPreSelected > 0 && contactShared.indexOf(item.getPhoneNumber()) == -1) {
						item.setSelected(true);
						selectedItems.add(item);
						friendLabels.add(item.getName());
						lstRecommend.add(item);
						totalPreSelected--;
					} else {
						item.setSelected(false);
						lstOther.add(item);
					}
				} else {
					// Here the loop index decides: with 25 contacts and no shared history, indices
					// 0 to 9 are selected and the remaining 15 go to others.
					if (i < totalPreSelected) {
						item.setSelected(true);
						selectedItems.add(item);
						friendLabels.add(item.getName());
						lstRecommend.add(item);
					} else {
						lstOther.add(item);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Refreshes the label strip with the names just pre-selected.
		updateFriendLabel();
		ArrayList<ShareFriendItem> items = new ArrayList<ShareFriendItem>();
		if (lstRecommend.size() > 0) {
			ShareFriendItem recommendHeader = new ShareFriendItem();
			recommendHeader.setHeader(getResources().getString(
					R.string.recommend));
			items.add(0, recommendHeader);
			items.addAll(lstRecommend);
		}
		if (lstOther.size() > 0) {
			ShareFriendItem friendsHeader = new ShareFriendItem();
			friendsHeader
					.setHeader(getResources().getString(R.string.friends));
			// A header item is added only when its group is non-empty, so an all-recommended list
			// has no friends header.
			items.add(items.size(), friendsHeader);
			items.addAll(lstOther);
		}
		// Only full loads are stored for later reuse; a 20-row limited load is never saved as the
		// friend list.
		if (!loadLimitSize) {
			if (getActivity() != null) {
				EumakhApplication.getApplication(getActivity()).setContactList(
						items);
			}
			ShareFriendsUtils.saveFriendList(lstContact);
			ShareFriendsUtils.saveContactTokenTimestamp();
		}
		return items;
	}

	/**
	 * After notifying the adapter, shows the empty layout when no rows exist and forces
	 * onPrepareOptionsMenu to rerun so the menu buttons match the new state.
	 */
	private void refreshFriends() {
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
		if (listAdapter.getCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			mContactList.setEmptyView(emptyView);
		}
		getActivity().supportInvalidateOptionsMenu();
	}

	public void updateFriendLabel() {
		Spannable labels = ShareFriendsUtils.updateFriendLabelSelected(
				"share_contact", friendLabels, null);
		// Hides the strip entirely when there are no labels, for example once the last selection
		// is removed.
		if (labels != null && labels.length() > 0) {
			friendLabelView.setText(labels);
			scrollLabelView.setVisibility(View.VISIBLE);
		} else {
			scrollLabelView.setVisibility(View.GONE);
		}
		// Posted so the scroll runs after the new text is laid out, keeping the newest label in
		// view.
		scrollLabelView.post(new Runnable() {
			public void run() {
				scrollLabelView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Deselects the first selected contact whose name equals the clicked label, then redraws the
	 * strip and list.
	 */
	public void removeSelectedLabel(String label) {
		for (ShareFriendItem item : selectedItems) {
			if (item.getHeader() == null && item.getName().equals(label)) {
				item.setSelected(!item.isSelected());
				selectedItems.remove(item);
				friendLabels.remove(label);
				// Needed because selectedItems was just changed during the for-each; continuing
				// would throw ConcurrentModificationException.
				break;
			}
		}
		updateFriendLabel();
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		// The adapter is created over contactItems before loading starts, so the task's later
		// addAll becomes visible through refreshFriends.
		final View view = inflater.inflate(R.layout.share_by_contact_fragment,
				null);
		loadingLayout = (LinearLayout) view.findViewById(R.id.loadingPage);
		progressBar = (SmoothProgressBar) view.findViewById(R.id.progressBar);
		scrollLabelView = (ScrollView) view.findViewById(R.id.label_scroll_view);
		friendLabelView = (TextView) view.findViewById(R.id.friend_label);
		friendLabelView.setMovementMethod(ClickableMovementMethod.getInstance());
		emptyView = (EmptyLayout) view.findViewById(R.id.emptyLayout);
		emptyView.setupEmptyLayout(EmptyLayout.EMPTY_TYPE_BROKEN, "", null);
		emptyView.setVisibility(View.GONE);
		mContactList = (ListView) view.findViewById(R.id.contact_list);
		// Selection state is tracked on ShareFriendItem by the click listener below rather than by
		// the ListView.
		mContactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mContactList.setTextFilterEnabled(false);
		mContactList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ShareFriendItem item = (ShareFriendItem) listAdapter
								.getItem(position);
						// Header rows carry a header string and ignore taps.
						if (item.getHeader() == null) {
							item.setSelected(!item.isSelected());
							if (item.isSelected()) {
								selectedItems.add(item);
								friendLabels.add(item.getName());
							} else {
								selectedItems.remove(item);
								friendLabels.remove(item.getName());
							}
							// mSearchView is assigned in onCreateOptionsMenu, so this relies on
							// the menu having been created before the first tap.
							if (mSearchView.isActionViewExpanded()) {
								mSearchView.collapseActionView();
							}
							updateFriendLabel();
							refreshFriends();
						}
					}
				});

		listAdapter = new ShareFriendsAdapter(getActivity(), contactItems);
		mContactList.setAdapter(listAdapter);

		// A reference is kept so onDestroy can cancel the task.
		loadContactList = new LoadContactListTask();
		loadContactList.execute();

		return view;
	}

	private void progressStart() {
		// The guard keeps repeated calls from restarting the animation.
		if (progressBar.getVisibility() != View.VISIBLE) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.progressiveStart();
		}
	}

	private void progressStop() {
		// Posted through a Handler on the caller's looper, so the hide and slide-out run after the
		// current message finishes.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (progressBar.getVisibility() != View.INVISIBLE) {
					progressBar.setVisibility(View.INVISIBLE);
					progressBar.progressiveStop();
				}

				if (getActivity() != null) {
					loadingLayout.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), R.anim.slide_out_to_bottom));
				}
				loadingLayout.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		try {
			inflater.inflate(R.menu.share_friends_menu, menu);
			MenuItem btnDone = menu.findItem(R.id.done);
			btnDone.setTitle(R.string.send);
			btnDone.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							sendSMS(); 
							return true;
						}
					});
			mSearchView = menu.findItem(R.id.search);
			mSearchView.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							// The first search after a limited load fetches every contact, so
							// filtering then covers the whole address book.
							if (!allContactLoaded) {
								loadMoreContactList = new LoadMoreContactListTask();
								loadMoreContactList.execute();
							}
							return true;
						}
					});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Associate searchable configuration with the SearchView
				SearchManager searchManager = (SearchManager) getActivity()
						.getSystemService(Context.SEARCH_SERVICE);
				final SearchView searchView = (SearchView) mSearchView.getActionView();
				searchView.setQueryHint(getResources().getString(R.string.tag_friend_hint));
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query) {
						return true;
					}
					@Override
					public boolean onQueryTextChange(String newText) {
						// Filters live on every keystroke; submit is swallowed because the list is
						// already filtered.
						listAdapter.getFilter().filter(newText);
						return true;
					}
				});
				MenuItemCompat.setOnActionExpandListener(mSearchView, new MenuItemCompat.OnActionExpandListener() {
							@Override
							public boolean onMenuItemActionCollapse(MenuItem menuItem) {
								((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.menu_share_friend);
								((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
								getActivity().supportInvalidateOptionsMenu();
								return true;
							}

							@Override
							public boolean onMenuItemActionExpand(MenuItem menuItem) {
								updateSearchViewStyle(searchView);
								((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(
										android.R.color.transparent);
								((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
								getActivity().supportInvalidateOptionsMenu();
								return true;
							}
						});
				MenuItem btnCancel = menu.findItem(R.id.cancel);
				btnCancel.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						mSearchView.collapseActionView();
						return true;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Mint.logException(e);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem btnSearch = menu.findItem(R.id.search);
		MenuItem btnCancal = menu.findItem(R.id.cancel);
		MenuItem btnDone = menu.findItem(R.id.done);
		if (contactItems != null && contactItems.size() > 0) {
			if (mSearchView.isActionViewExpanded()) {
				btnSearch.setVisible(false);
				btnCancal.setVisible(true);
			} else {
				btnCancal.setVisible(false);
				btnSearch.setVisible(true);
			}
			if (selectedItems != null && selectedItems.size() > 0) {
				btnDone.setVisible(true);
			} else {
				btnDone.setVisible(false);
			}
		} else {
			// Hidden through the stored mSearchView, which refers to the same search item as
			// btnSearch.
			mSearchView.setVisible(false);
			btnDone.setVisible(false);
			btnCancal.setVisible(false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	private void updateSearchViewStyle(SearchView searchView) {
		// Looks up platform view ids by name at runtime; when no matching view is found, the null
		// checks below skip the styling.
		int searchPlateId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_plate", null, null);
		View searchPlate = searchView.findViewById(searchPlateId);
		if (searchPlate != null) {
			searchPlate
					.setBackgroundResource(R.drawable.search_edittext_background);
			int searchTextId = searchPlate.getContext().getResources()
					.getIdentifier("android:id/search_src_text", null, null);
			TextView searchText = (TextView) searchPlate
					.findViewById(searchTextId);
			if (searchText != null) {
				Typeface type = EumakhApplication.getApplication(getActivity())
						.getSansSerifTypeface();
				searchText.setTextSize(16);
				searchText.setTypeface(type);
				searchText.setTextColor(getResources().getColor(
						R.color.actionbar_search_text));
				searchText.setHintTextColor(getResources().getColor(
						R.color.actionbar_search_hint_text));
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void sendSMS() {
		try {
			// Restarts the tick counter that smsHandler compares against selectedItems.size().
			idx = 0;
			String message = "";
			String msgTitle = item.getTitle();
			String msgShareUrl = item.getUrl();
			// The title is URL-decoded before the URL is appended directly, with no separator
			// between them.
			message = URLDecoder.decode(msgTitle, "UTF-8") + msgShareUrl;
			try {
				//SMS sent pending intent
				PendingIntent sentPI = PendingIntent.getBroadcast(getActivity(), 0, new Intent(
						"SMS_SENT"), 0);
			
				//SMS delivered pending intent
				PendingIntent deliveredPI = PendingIntent.getBroadcast(getActivity(), 0, new Intent(
						"SMS_DELIVERED"), 0);
				final String messageToSend = message;
				final SmsManager smsManager = SmsManager.getDefault();
				final PendingIntent deliveredPendingIntent = deliveredPI;
				final PendingIntent sentPendingIntent = sentPI;
				final ArrayList<String> sentItems = new ArrayList<String>();
				// Sending runs off the main thread at background priority; the progress shown to
				// the user comes from the Timer below, not from send results.
				new Thread(new Runnable() {
					public void run() {
						android.os.Process
								.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						try {
							for (ShareFriendItem smsItem : selectedItems) {
								// Contacts with no number are skipped here but still get a timer
								// tick.
								if (smsItem != null
										&& smsItem.getPhoneNumber() != null
										&& !TextUtils.isEmpty(smsItem
												.getPhoneNumber())) {
									smsManager.sendTextMessage(
											smsItem.getPhoneNumber(), null,
											messageToSend, sentPendingIntent,
											deliveredPendingIntent);
								}
							}
						} catch (Exception e) {
							Mint.logException(e);
							e.printStackTrace();
						}
					}
				}).start();
				// Each tick marks the next selected contact as sent and hands the growing list of
				// sent names to smsHandler.
				TimerTask smsTesk = new TimerTask() {
					@Override
					public void run() {
						try {
							ShareFriendItem item = selectedItems.get(idx);
							sentItems.add(item.getName());
							// counted before the message, so its handler sees the last tick
							idx++;
							smsHandler.sendMessage(smsHandler.obtainMessage(MESSAGE_SMS_SENT, sentItems));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				timer = new Timer();
				// The first tick comes after 500 ms and the rest every 1000 ms, so 3 contacts tick
				// at 0.5, 1.5 and 2.5 seconds.
				timer.schedule(smsTesk, 500, 1000);
			} catch (Exception e) {
				// Fallback path: builds one recipient string and hands the message to an SMS app.
				try {
				    //sent sms via intent
					String sendPhoneNumber = "";
					for (ShareFriendItem item : selectedItems) {
						if (item.getPhoneNumber().length() > 0) {
							String separator = "; ";
							// Samsung devices get comma separators; all others get semicolons.
							if (android.os.Build.MANUFACTURER
									.equalsIgnoreCase("Samsung")) {
								separator = ", ";
							}
							sendPhoneNumber += item.getPhoneNumber()
									+ separator;
						}
					}
					// Drops only the final character, so "111; 222; " becomes "111; 222;". With no
					// numbers, substring(0, -1) throws and the generic catch below leaves nothing
					// launched.
					sendPhoneNumber = sendPhoneNumber.substring(0,
							sendPhoneNumber.length() - 1);
					Intent smsIntent = null;
					// From KitKat on, an smsto: URI is sent to the default SMS app when one is
					// set; older releases use the mms-sms view type with an address extra.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						String defaultSmsPackageName = Telephony.Sms
								.getDefaultSmsPackage(getActivity());
						smsIntent = new Intent(Intent.ACTION_SENDTO,
								Uri.parse("smsto:" + sendPhoneNumber));
						smsIntent.putExtra("sms_body", message);
						if (defaultSmsPackageName != null) {
							smsIntent.setPackage(defaultSmsPackageName);
						}
					} else {
						smsIntent = new Intent(Intent.ACTION_VIEW);
						smsIntent.putExtra("address", sendPhoneNumber);
						smsIntent.putExtra("sms_body", message);
						smsIntent.setType("vnd.android-dir/mms-sms");
					}
					startActivity(smsIntent);
				} catch (ActivityNotFoundException e1) {
					e1.printStackTrace();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Written by the Timer thread and read by smsHandler on the main thread; counts the ticks
	 * since the last send.
	 */
	int idx = 0;

	/**
	 * Created without a Looper argument, so it is bound to the thread that constructs the
	 * fragment.
	 */
	private final Handler smsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Ticks that arrive after the fragment is detached are dropped.
			if (msg != null && isAdded()) {
				switch (msg.what) {
				case MESSAGE_SMS_SENT:
					try {
						@SuppressWarnings("unchecked")
						Spannable labels = ShareFriendsUtils.updateFriendLabelSelected(
								"share_contact",
								friendLabels, (List<String>) msg.obj);
						if (labels != null && labels.length() > 0) {
							friendLabelView.setText(labels);
						}
						// With 3 selected contacts, the third tick raises idx to 3 and completes
						// the share; earlier ticks only redraw the labels.
						if (idx == selectedItems.size()) {
							// Saving shared contact numbers.
							ArrayList<String> lstContact = new ArrayList<String>();
							for (ShareFriendItem item : selectedItems) {
								lstContact.add(item.getPhoneNumber());
							}
							ShareFriendsUtils.updateContactSharedNumber(lstContact);
							// Tracking
							inviteTracking();
							String successMsg = String.format(
									getString(R.string.invite_contact_success),
									selectedItems.size());
							Toast.makeText(EumakhApplication.getContext(),
									successMsg, Toast.LENGTH_LONG).show();
							// Close invite activity
							timer.cancel();
							getActivity().finish();
						}
					} catch (Exception e) {
						Mint.logException(e);
						e.printStackTrace();
					}
					break;
				}
			}
		}
	};

	/**
	 * Tracks the sent invites
	 */
	private void inviteTracking() {
		// tracking
		Properties props = new Properties();
		props.put("shareType", "Contact");
		props.put("shareFriends", selectedItems.size());
		props.put("referrer", referrer);
		// Stored on the fragment as well as tracked, for readers of the public field.
		sharedFriends = selectedItems.size();
		TrackingProvider.track("Shared App", props);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Receivers exist only while resumed, matching the SMS_SENT and SMS_DELIVERED actions used
		// by the pending intents in sendSMS.
		smsSentBroadcastReceiver = new SMSSentReceiver();
		smsDeliveredBroadcastReceiver = new SMSDeliveredReceiver();
		getActivity().registerReceiver(smsSentBroadcastReceiver, new IntentFilter("SMS_SENT"));
		getActivity().registerReceiver(smsDeliveredBroadcastReceiver, new IntentFilter("SMS_DELIVERED"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistered in the pause that matches onResume, so results that arrive while paused go
		// unlogged.
		getActivity().unregisterReceiver(smsSentBroadcastReceiver);
		getActivity().unregisterReceiver(smsDeliveredBroadcastReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts a running load, and AsyncTask then skips onPostExecute, so no UI
		// work runs after destroy.
		if (loadContactList != null) {
			loadContactList.cancel(true);
			loadContactList = null;
		}
		if (loadMoreContactList != null) {
			loadMoreContactList.cancel(true);
			loadMoreContactList = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-renders the label strip and rows for the new configuration.
		updateFriendLabel();
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Broadcast receiver for SMS sent
	 */
	public class SMSSentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only logs the result; unlisted result codes are ignored.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				Log.d(TAG, "SMS sent");
				break;

			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				Log.d(TAG, "Generic failure");
				break;

			case SmsManager.RESULT_ERROR_NO_SERVICE:
				Log.d(TAG, "No service");
				break;

			case SmsManager.RESULT_ERROR_NULL_PDU:
				Log.d(TAG, "Null PDU");
				break;

			case SmsManager.RESULT_ERROR_RADIO_OFF:
				Log.d(TAG, "Radio off");
				break;
			}
		}
	}

	/**
	 * Broadcast receiver for SMS delivered
	 */
	public class SMSDeliveredReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only logs delivery; other result codes are ignored.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				Log.d(TAG, "SMS delivered");
				break;
			case Activity.RESULT_CANCELED:
				Log.d(TAG, "SMS not delivered");
				break;
			}
		}
	}
	
	/**
	 * First load: uses the cache when it is available and the timestamp check does not return
	 * true, and otherwise queries only the 20 most-contacted contacts. The Boolean parameters are
	 * unused.
	 */
	private class LoadContactListTask extends AsyncTask<Boolean, Void, ArrayList<ShareFriendItem>> {

		@Override
		protected ArrayList<ShareFriendItem> doInBackground(Boolean... params) {
			// Clears state from any earlier load so that batchContactList rebuilds selections from
			// scratch.
			contactItems.clear();
			selectedItems.clear();
			friendLabels.clear();
			boolean limitSize = true;
			ArrayList<ShareFriendItem> lstContact = ShareFriendsUtils.getContactListFromCache();
			// Fetches again when ShareFriendsUtils.resetContactTokenTimestamp() returns true or no
			// cached list exists.
			if (ShareFriendsUtils.resetContactTokenTimestamp()
					|| lstContact == null) {
				// View changes are posted because doInBackground runs off the main thread.
				loadingLayout.post(new Runnable() {
					public void run() {
						loadingLayout.setVisibility(View.VISIBLE);
						progressStart();
					}
				});

				lstContact = loadContactList(limitSize);
			} else {
				loadingLayout.post(new Runnable() {
					public void run() {
						loadingLayout.setVisibility(View.GONE);
					}
				});
				// A cached list is treated as complete, so search will not trigger another load.
				allContactLoaded = true;
			}
			return lstContact;
		}

		@Override
		protected void onPostExecute(ArrayList<ShareFriendItem> lstContact) {
			try {
				// A null or empty result leaves contactItems empty, and refreshFriends then shows
				// the empty layout.
				if (lstContact != null && lstContact.size() > 0) {
					ArrayList<ShareFriendItem> items = batchContactList(
							lstContact, true);
					contactItems.addAll(items);
					// the cached list is the whole list, and search looks in it
					if (allContactLoaded && getActivity() != null) {
						EumakhApplication.getApplication(getActivity()).setContactList(items);
					}
				}
				// Only hides the loader when it was shown, meaning a fresh query ran.
				if (progressBar != null
						&& loadingLayout.getVisibility() == View.VISIBLE) {
					progressStop();
				}
				updateFriendLabel();
				refreshFriends();
			} catch (Exception e) {
				Mint.logException(e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Full load triggered from search. Like the first load it clears all lists, so selections made
	 * before the search are replaced by a fresh pre-selection over every contact.
	 */
	private class LoadMoreContactListTask extends AsyncTask<Void, Void, ArrayList<ShareFriendItem>> {

		@Override
		protected ArrayList<ShareFriendItem> doInBackground(Void... params) {
			contactItems.clear();
			selectedItems.clear();
			friendLabels.clear();
			ArrayList<ShareFriendItem> lstContact = ShareFriendsUtils.getContactListFromCache();
			if (ShareFriendsUtils.resetContactTokenTimestamp()
					|| lstContact == null) {
				loadingLayout.post(new Runnable() {
					public void run() {
						loadingLayout.setVisibility(View.VISIBLE);
						progressStart();
					}
				});
				// Queries without a row limit.
				lstContact = loadContactList(false);
			} else {
				loadingLayout.post(new Runnable() {
					public void run() {
						loadingLayout.setVisibility(View.GONE);
					}
				});
				allContactLoaded = true;
			}
			return lstContact;
		}

		@Override
		protected void onPostExecute(ArrayList<ShareFriendItem> lstContact) {
			try {
				if (lstContact != null && lstContact.size() > 0) {
					// Passing false stores the combined list in the application and saves the
					// friend list and timestamp, even when lstContact came from the cache.
					ArrayList<ShareFriendItem> items = batchContactList(lstContact, false);
					contactItems.addAll(items);
				}
				if (progressBar != null
						&& loadingLayout.getVisibility() == View.VISIBLE) {
					progressStop();
				}
				// Set even when the result was null, so a failed full load is not retried from the
				// search button.
				allContactLoaded = true;
				updateFriendLabel();
				refreshFriends();
			} catch (Exception e) {
				Mint.logException(e);
				e.printStackTrace();
			}
		}
	}
}
