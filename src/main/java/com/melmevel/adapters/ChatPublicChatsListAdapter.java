/*
 * Lists chat threads, public and private, where the first row may use a featured layout with a
 * description. getItemViewType marks a row as featured only at position 0 and only when that item
 * is featured. ListView therefore recycles featured and common rows separately, and getView picks
 * the layout with the same test. Each row shows a title, the starter's name, a formatted reply
 * count and an avatar that opens a profile dialog when tapped.
 */
package com.melmevel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.utils.ImageUtils;
import com.melmevel.widget.ChatUserProfileDialog;

import java.text.NumberFormat;
import java.util.ArrayList;

public class ChatPublicChatsListAdapter extends ArrayAdapter<ChatThreadItem> {
	
	private Context context;		
	private LayoutInflater inflater;		
	private ArrayList<ChatThreadItem> threadsList;	
	private static final int ITEM_TYPE_FEATURED_CHAT = 0;
	private static final int ITEM_TYPE_COMMON_CHAT = 1;
	/**
	 * Two view types, featured and common, reported to ListView so a recycled view always matches
	 * its layout.
	 */
	private static final int ITEM_TYPE_COUNT = 2;
	
	public ChatPublicChatsListAdapter(Context context, ArrayList<ChatThreadItem> threadsList) {		
		super(context, 0, threadsList);	
		this.context = context;
		inflater = LayoutInflater.from(context);		
		this.threadsList = threadsList;	
	}			
	
	@Override
	public int getViewTypeCount() {
		return ITEM_TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		// the first row with position==0 might be the featured chat
		int type = ITEM_TYPE_COMMON_CHAT;
		if (position == 0) {
			ChatThreadItem item = getItem(position);
			// Only position 0 is tested, so a featured item at any other position uses the common
			// layout.
			if (item.isFeatured) {
				type = ITEM_TYPE_FEATURED_CHAT;
			} 
		}
		
		return type;
	}
		
	public View getView(int position, View convertView, ViewGroup parent) {			
		ViewHolder holder;		
		if (convertView == null) {					
			holder = new ViewHolder();		
			
			if (getItemViewType(position) == ITEM_TYPE_FEATURED_CHAT) {
				convertView = inflater.inflate(R.layout.chat_threads_list_item_featured, null);
			} else {
				convertView = inflater.inflate(R.layout.chat_threads_list_item, null);		
			}	
			
			holder.avatarView = (ImageView)convertView.findViewById(R.id.topic_avatar_image);
			holder.titleView = (TextView)convertView.findViewById(R.id.title_text);					
			holder.replyCntView = (TextView)convertView.findViewById(R.id.reply_count_text);		
			holder.chatStarterName = (TextView)convertView.findViewById(R.id.chat_starter_name);
			convertView.setTag(holder);				
		} else {					
			holder = (ViewHolder)convertView.getTag();			
		}				
		
		final ChatThreadItem item = threadsList.get(position);
		
		if (getItemViewType(position) == ITEM_TYPE_FEATURED_CHAT) {
			// Looked up on every bind rather than kept in the holder, and only for the featured
			// type.
			TextView desc = (TextView) convertView.findViewById(R.id.chat_featured_desc_text); 
			desc.setText(item.description);
		}
		
		if (item.isPrivate) {
			// is a private chat
			holder.chatStarterName.setText(item.user.userName);
			// A private thread uses its last message as the title, or empty text when there is
			// none, so a recycled row keeps no old title.
			if (item.lastMessage != null) {
				holder.titleView.setText(item.lastMessage.message);

			} else {
				holder.titleView.setText("");
			}
					
		} else {
			// public chat
			holder.titleView.setText(item.title);	
			holder.chatStarterName.setText(item.user.userName);
			
		}
		
		// Uses the default locale's grouping, so 12345 becomes "12,345" in an English locale.
		holder.replyCntView.setText(NumberFormat.getIntegerInstance().format(item.replyCount));	

		// Cleared first so a recycled row does not show the previous thread's avatar.
		holder.avatarView.setImageDrawable(null);
		ImageUtils.getInstance().loadCircleImage(context, holder.avatarView, item.user.avatarUrl, ImageUtils.IMAGE_SIZE_MID);
		// Set on every bind and capturing this item, so recycled rows open the right user's
		// profile.
		holder.avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatUserProfileDialog dialog = new ChatUserProfileDialog(context, item.user);
				dialog.show();
			}
		});
						
		return convertView;		
	}			
	
	public class ViewHolder {					
		ImageView avatarView;		
		TextView titleView;		
		TextView replyCntView;		
		TextView chatStarterName;
	}	
}
