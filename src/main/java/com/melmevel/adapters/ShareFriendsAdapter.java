/*
 * Shows contacts to share with, mixing header rows and friend rows that each have a checkbox
 * reflecting the item's selected flag. A row counts as a header when its header text is non-empty,
 * and getView inflates and caches one of two layouts to match. For photo type "type_uri", friend
 * photos come from the device contact photo. When that contact has no photo, a Gravatar URL is
 * built instead. Other photo types load the item's picture URL. The filter always searches the
 * full contact list held by the application object, not the list currently shown, and replaces
 * friendList with its result. The selected-id and selected-name getters read that same full list,
 * so selected contacts hidden by a filter are still returned.
 */
package com.melmevel.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.model.ShareFriendItem;
import com.melmevel.utils.DecodeUtils;
import com.melmevel.utils.ImageUtils;
import com.bumptech.glide.Glide;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareFriendsAdapter extends BaseAdapter implements Filterable {
	
	/**
	 * View type values must fall in the range 0 to getViewTypeCount() minus 1, which is why they
	 * are 0 and 1 with a count of 2.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * The list currently displayed; publishResults swaps it for each filter result.
	 */
	private List<ShareFriendItem> friendList;

	public ShareFriendsAdapter(final Context context, final List<ShareFriendItem> friendList) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.friendList = friendList;
	}

	@Override
	public int getItemViewType(final int position) {
		String header = friendList.get(position).getHeader();
		if (header != null && !header.equals("")) {
			return TYPE_HEADER;
		} else {
			return TYPE_ITEM;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Declaring two types makes the ListView hand getView only a convertView that was inflated
		// for the same row type.
		return 2;
	}

	@Override
	public int getCount() {
		return friendList.size();
	}

	@Override
	public Object getItem(final int position) {
		return friendList.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// The type is computed before recycling so the holder taken from the tag has the fields of
		// this type; a header holder only has myHeaderName set.
		int rowType = getItemViewType(position);
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			switch (rowType) {
			case TYPE_ITEM:
				convertView = inflater.inflate(R.layout.share_friend_item, null);
				holder.myFriendPicture = (ImageView) convertView.findViewById(R.id.my_friend_picture);
				holder.myFriendName = (TextView) convertView.findViewById(R.id.my_friend_name);
				holder.myFriendDesc = (TextView) convertView.findViewById(R.id.my_friend_desc);
				holder.tagFriend = (CheckBox) convertView.findViewById(R.id.checkboxTag);
				break;
			case TYPE_HEADER:
				convertView = inflater.inflate(R.layout.share_friend_header_item, null);
				holder.myHeaderName = (TextView) convertView.findViewById(R.id.my_header_name);
				break;
			}
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		ShareFriendItem item = friendList.get(position);

		switch (rowType) {
		case TYPE_ITEM:
			// Cleared first so a recycled row does not keep showing the previous contact's picture
			// while the new one loads.
			holder.myFriendPicture.setImageDrawable(null);
			if (item.getPhotoType().equals("type_uri")) {
				// For this photo type the item id is a contact row id: "42" yields the contacts
				// content URI ending in /42, and a non-numeric id makes parseLong throw
				// NumberFormatException.
				Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(item.getId()));
				if (photoUri != null) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPurgeable = true;
					opt.inInputShareable = true;
					// Returns null when the contact has no photo, which leads to the Gravatar
					// fallback below.
					InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), photoUri);
					if (input != null) {
						// The stream is closed right after decoding, and a failure to close is
						// only logged.
						Bitmap contactBitmap = BitmapFactory.decodeStream(input, null, opt);
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						holder.myFriendPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
						holder.myFriendPicture.setImageBitmap(contactBitmap);
					} else {
						String gravatar = createGravatarImageUrl(item);
						ImageUtils.getInstance().loadImage(context, holder.myFriendPicture, gravatar, ImageUtils.IMAGE_SIZE_SMALL, ImageView.ScaleType.CENTER_CROP);
					}
				} else {
					String gravatar = createGravatarImageUrl(item);
					ImageUtils.getInstance().loadImage(context, holder.myFriendPicture, gravatar, ImageUtils.IMAGE_SIZE_SMALL, ImageView.ScaleType.CENTER_CROP);
				}
			} else {
				String url = item.getPictureUrl();
				ImageUtils.getInstance().loadImage(context, holder.myFriendPicture, url, ImageUtils.IMAGE_SIZE_SMALL, ImageView.ScaleType.CENTER_CROP);
			}
			holder.myFriendName.setText(item.getName());
			// With no email, the description line is hidden, and setText below receives null.
			if (item.getEmail() != null) {
				holder.myFriendDesc.setVisibility(View.VISIBLE);
			} else {
				holder.myFriendDesc.setVisibility(View.GONE);
			}
			holder.myFriendDesc.setText(item.getEmail());
			// Stores the row's position on the checkbox so code that reads the tag can map the box
			// back to its item in friendList.
			holder.tagFriend.setTag(Integer.valueOf(position));
			if (friendList.size() > 0) {
				// The checked state is set on every bind from the item's flag, so a recycled
				// checkbox does not keep the state of the row it showed before.
				holder.tagFriend.setChecked(friendList.get(position).isSelected());
			}
			break;
		case TYPE_HEADER:
			holder.myHeaderName.setText(item.getHeader());
			break;
		}
		return convertView;
	}

	public class ViewHolder {
		ImageView myFriendPicture;
		TextView myFriendName;
		TextView myFriendDesc;
		CheckBox tagFriend;
		TextView myHeaderName;
	}

	/**
	 * Reads the application's full contact list rather than friendList, keeps its order, and
	 * returns an empty list when that list is null.
	 */
	public List<String> getSelectedFriendIds() {
		List<ShareFriendItem> userFriends = EumakhApplication.getApplication(context).getContactList();
		List<String> friends = new ArrayList<String>();

		if (userFriends != null) {
			for (ShareFriendItem item : userFriends) {
				if (item.isSelected()) {
					friends.add(item.getId());
				}
			}
		}
		return friends;
	}

	public List<String> getSelectedFriendNames() {
		List<ShareFriendItem> userFriends = EumakhApplication.getApplication(context).getContactList();
		List<String> friends = new ArrayList<String>();

		if (userFriends != null) {
			for (ShareFriendItem item : userFriends) {
				if (item.isSelected()) {
					friends.add(item.getName());
				}
			}
		}
		return friends;
	}

	@Override
	public Filter getFilter() {
		return new Filter()
		{
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(final CharSequence constraint, final Filter.FilterResults results) {
				// A null result, which performFiltering returns after any exception, leaves the
				// displayed list as it was.
				if (results != null && results.values != null) {
					friendList = (ArrayList<ShareFriendItem>) results.values;
					if (friendList != null)
						notifyDataSetChanged();
				}
			}

			@Override
			protected Filter.FilterResults performFiltering(final CharSequence constraint) {
				Filter.FilterResults results = null;

				try {
					// If getContactList returns null, the size call throws, the catch sets results
					// to null, and publishResults keeps the current list.
					List<ShareFriendItem> userFriends = EumakhApplication.getApplication(context).getContactList();

					results = new Filter.FilterResults();
					List<ShareFriendItem> arrFilteredFriends = new ArrayList<ShareFriendItem>();

					for (int i = 0; i < userFriends.size(); i++) {

						ShareFriendItem filterItem = userFriends.get(i);

						// Header rows are kept only for an empty query, so a search shows friend
						// rows alone. Names match as a case-insensitive substring, so "an" matches
						// both "Anna" and "Dan".
						if(filterItem.getHeader() != null && !filterItem.getHeader().equals("") && constraint.equals("")) {
							arrFilteredFriends.add(filterItem);
						} else if(filterItem.getName() != null && filterItem.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
							arrFilteredFriends.add(filterItem);
						}
						
					}

					results.count = arrFilteredFriends.size();
					results.values = arrFilteredFriends;

				} catch (Exception e) {
					e.printStackTrace();
					results = null;
				}

				return results;
			}
		};
	}
	
	private String createGravatarImageUrl(ShareFriendItem item) {
		String email = item.getEmail();
		if (item.getEmail() == null) {
			email = item.getPhoneNumber() + "@contacts.example";
		}
		return "http://www.gravatar.com/avatar/" + DecodeUtils.MD5(email) + "?s=200&d=identicon";
	}
}
