/*
 * Lists the device contacts that have e-mail addresses as a multiple-choice list, while keeping a
 * bare address list in the same order. On Send it maps the checked rows back to addresses and
 * hands them to an e-mail chooser. loadContacts, run from onCreateView, is the only thing that
 * fills addresses, so send depends on it having run. Both the list being shown and a completed
 * share are tracked.
 */
package com.melmevel.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.api.TrackingProvider;
import com.melmevel.widget.EmptyLayout;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.List;

/**
 * Invites by e-mail: lists the device's contacts that have an e-mail address, and sends the
 * chosen ones the item's title and link ("ARGS_APP_ITEM") in one e-mail.
 */
public class ShareByEmailFragment extends Fragment {
	private NewsItem item;
	private String referrer;
	/**
	 * Index i here is row i of the list, because loadContacts adds to both lists together and
	 * skips the same entries in both.
	 */
	private final List<String> addresses = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, item and referrer stay null: a null referrer is tracked as it is, and
		// send returns early with no item.
		if (getArguments() != null) {
			item = (NewsItem) getArguments().getSerializable("ARGS_APP_ITEM");
			referrer = getArguments().getString("ARGS_REFERRER");
		}
		Properties props = new Properties();
		props.put("referrer", referrer);
		TrackingProvider.track("Shown Email List", props);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.share_by_email_fragment, container, false);
		final ListView list = (ListView) view.findViewById(R.id.email_list);
		List<String> rows = loadContacts();
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, rows));
		EmptyLayout emptyView = (EmptyLayout) view.findViewById(R.id.emptyLayout);
		// The broken-type empty layout is shown when no contact has an address.
		emptyView.setupEmptyLayout(EmptyLayout.EMPTY_TYPE_BROKEN, "", null);
		list.setEmptyView(emptyView);
		view.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(list.getCheckedItemPositions());
			}
		});
		return view;
	}

	/**
	 * @return "name <address>" rows of the contacts' e-mail addresses, by name
	 */
	private List<String> loadContacts() {
		List<String> rows = new ArrayList<String>();
		// The projection fixes the column indexes read below, 0 for the name and 1 for the
		// address, and the rows are sorted by name.
		Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA },
				null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		if (cursor == null) {
			// A null cursor yields an empty list, so the empty view shows.
			return rows;
		}
		try {
			while (cursor.moveToNext()) {
				String address = cursor.getString(1);
				// Null and empty addresses are skipped, and so is an address already seen under
				// another name. For example, if two contacts share one address, only the first by
				// name order appears.
				if (address != null && address.length() > 0 && !addresses.contains(address)) {
					addresses.add(address);
					rows.add(cursor.getString(0) + " <" + address + ">");
				}
			}
		} finally {
			// The cursor is closed even if reading a row throws.
			cursor.close();
		}
		return rows;
	}

	private void send(SparseBooleanArray checked) {
		ArrayList<String> to = new ArrayList<String>();
		// The loop walks addresses rather than rows; the two have the same length and order, so i
		// is also the row position. get returns false for any row that is not checked.
		for (int i = 0; i < addresses.size(); i++) {
			if (checked.get(i)) {
				to.add(addresses.get(i));
			}
		}
		// With nothing checked or no item, no e-mail is started, nothing is tracked and the screen
		// stays open.
		if (to.isEmpty() || item == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle e-mail.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to.toArray(new String[to.size()]));
		intent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
		intent.putExtra(Intent.EXTRA_TEXT, item.getTitle() + "\n" + item.getUrl());
		startActivity(Intent.createChooser(intent, getString(R.string.menu_share_friend)));

		Properties props = new Properties();
		props.put("shareType", "Email");
		props.put("shareFriends", to.size());
		props.put("referrer", referrer);
		TrackingProvider.track("Shared App", props);
		// The host closes right after the chooser starts; the chooser is its own activity and
		// stays up.
		getActivity().finish();
	}
}
