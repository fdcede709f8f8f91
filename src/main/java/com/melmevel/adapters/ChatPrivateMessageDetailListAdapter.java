/*
 * Backs a private conversation ListView whose row 0 is a load-previous row and whose later rows
 * are messages, so adapter position p maps to list index p-1. Each message row uses one of two
 * mirrored layouts, chosen by whether the sender is the signed-in user. getItemViewType reports
 * that same choice, so recycled views always come from the matching layout. Binding fills the
 * avatar, linkified text, an optional image grid, a time shown only after a gap of more than five
 * minutes, and a loading spinner. setIsThereNextPage decides whether row 0 shows a spinner or
 * collapses to zero height.
 */
package com.melmevel.adapters;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.model.ChatThreadMessageItem;
import com.melmevel.model.ChatThreadSuperItem;
import com.melmevel.utils.ImageUtils;
import com.melmevel.utils.TimeUtils;
import com.melmevel.utils.UserAccount;

import java.util.ArrayList;

public class ChatPrivateMessageDetailListAdapter extends ArrayAdapter<ChatThreadSuperItem> {
	private LayoutInflater inflater;		
	private ArrayList<ChatThreadSuperItem> itemsList;	
	private static final int VIEW_TYPE_MY_MESSAGE = 0;
	private static final int VIEW_TYPE_NOT_MY_MESSAGE = 1;
	private static final int VIEW_TYPE_LOAD_PREV = 2;	
	private static final int VIEW_TYPE_COUNT = 3;
	/**
	 * Starts true, so row 0 shows the loading spinner until the owner reports there are no more
	 * pages.
	 */
	private boolean isThereNextPage = true;
	
	public ChatPrivateMessageDetailListAdapter(Context context, ArrayList<ChatThreadSuperItem> itemsList) {		
		super(context, 0, itemsList);	
		inflater = LayoutInflater.from(context);		
		this.itemsList = itemsList;	
	}
	
	public void setIsThereNextPage(boolean sign) {
		isThereNextPage = sign;
	}
	
	@Override
	public int getCount() {
		// One extra row for the load-previous row at position 0; an empty list still gives a count
		// of 1.
		return itemsList.size()+1;
	}
	
	@Override
	public ChatThreadSuperItem getItem(int position) {
		// Positions are offset by the load-previous row, so position 1 is list index 0.
		return itemsList.get(position-1);
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}
	
	@Override
	 public int getItemViewType(int position) {
		int type;
		if (position == 0) {
			type = VIEW_TYPE_LOAD_PREV;
		} else {
			ChatThreadMessageItem item = (ChatThreadMessageItem) getItem(position);
			// Sender test; getUserId must not return null, since equals is called on it.
			if (UserAccount.getInstance().getUserId().equals(item.user.userId)) {
				type = VIEW_TYPE_MY_MESSAGE;
			} else {
				type = VIEW_TYPE_NOT_MY_MESSAGE;
			}
		}
		
		return type;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		View itemView;
	
		// for loading previous page		
		if (getItemViewType(position) == VIEW_TYPE_LOAD_PREV) {
			// convertView is not reused for this row; a new view is built on each call.
			itemView = setupLoadingPrevView(convertView);
			
		} else {	
			
			ChatThreadMessageItem item = (ChatThreadMessageItem) getItem(position);	
					
			ViewHolder holder;		
			if (convertView == null) {											
				// Same sender test as getItemViewType, so the inflated layout matches the view
				// type reported for this position.
				if (UserAccount.getInstance().getUserId().equals(item.user.userId)) {							
					convertView = inflater.inflate(R.layout.chat_private_msg_detail_list_item_reversed, null);
				} else {							
					convertView = inflater.inflate(R.layout.chat_private_msg_detail_list_item, null);
				}									
									
				holder = new ViewHolder();						
				holder.avatarView = (ImageView)convertView.findViewById(R.id.avatar_image);			
				holder.messageView = (TextView)convertView.findViewById(R.id.message_text);
				holder.imageGrid = (GridView)convertView.findViewById(R.id.images_grid);
				holder.timeView = (TextView)convertView.findViewById(R.id.time_text);
				// findViewById returns null when the inflated layout has no such id, which the
				// null check below allows for.
				holder.loadingIcon = (ProgressBar)convertView.findViewById(R.id.chat_detail_message_item_loading_icon);
				
				convertView.setTag(holder);				
			} else {					
				holder = (ViewHolder)convertView.getTag();			
			}				
					
			holder.avatarView.setImageDrawable(null);	
			ImageUtils.getInstance().loadCircleImage(
				getContext(), 
				holder.avatarView, 
				item.user.avatarUrl, 
				ImageUtils.IMAGE_SIZE_MID);	
			holder.messageView.setText(item.message);				
			// Runs after setText and turns web addresses in the message into clickable links.
			Linkify.addLinks(holder.messageView, Linkify.WEB_URLS);
			
			if (item.attachments != null && item.attachments.size() > 0) {
				holder.imageGrid.setVisibility(View.VISIBLE);
				// A new grid adapter is built on each bind from this message's attachments.
				ChatMessageImagesGridAdapter adapter = new ChatMessageImagesGridAdapter(getContext(), item.attachments);
				holder.imageGrid.setAdapter(adapter);
			} else {
				holder.imageGrid.setVisibility(View.GONE);
			}	
			
			// to show in chat time if the time difference is more than 5 minutes
			setupTimeView(holder, position);
			
			if (holder.loadingIcon != null) {
				if (item.isLoading) {
					holder.loadingIcon.setVisibility(View.VISIBLE);
				} else {
					holder.loadingIcon.setVisibility(View.INVISIBLE);
				}
			}
			
			itemView = convertView;
		}
		
		return itemView;
	}		
	
	private View setupLoadingPrevView(View convertView) {
		View view;
		if (!isThereNextPage) {
			view = new LinearLayout(getContext());	
			// A zero-height row keeps position 0 in place, so the offset of one still holds, while
			// showing nothing.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
			view.setLayoutParams(param);
		} else {
			view = inflater.inflate(R.layout.chat_list_loading_row, null);	
		}
		
		return view;
	}
	
	private void setupTimeView(ViewHolder holder, int position) {
		// compare the previous row and current row
		boolean isToShowTime = false;
		// Position 1 is the first message, which has no earlier message to compare with, so its
		// time always shows.
		if (position == 1) {
			isToShowTime = true;
		} else {
			long preDateLong = TimeUtils.dateStringToMilliseconds(getItem(position-1).datetime);
			long currentDateLong = TimeUtils.dateStringToMilliseconds(getItem(position).datetime);
			// Example: previous 10:00:00 and current 10:05:30 give 330000 ms, above 300000 (five
			// minutes), so the time shows; a current time of 10:04:00 gives 240000 and hides it.
			long diff = currentDateLong - preDateLong;
			if (diff > 300000L) {
				isToShowTime = true;
			}
		}
		
		if (isToShowTime) {
			holder.timeView.setVisibility(View.VISIBLE);
			holder.timeView.setText(TimeUtils.getChatMessageTimeFormat(getItem(position).datetime));
		} else {
			holder.timeView.setVisibility(View.GONE);
		}
	}
	
	private class ViewHolder {					
		ImageView avatarView;		
		TextView messageView;
		GridView imageGrid;
		TextView timeView;
		ProgressBar loadingIcon;
	}	
}
