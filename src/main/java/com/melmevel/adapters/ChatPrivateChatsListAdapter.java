/*
 * Feeds private chat threads to a ListView, one row per thread showing the other user's name,
 * avatar, last message text and its relative time. getView inflates a row only when no recycled
 * view is passed in. It caches the row's child views in a ViewHolder stored as the view's tag,
 * then binds the thread at that position. Tapping the avatar opens a profile dialog for the
 * thread's user.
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
import com.melmevel.utils.TimeUtils;
import com.melmevel.widget.ChatUserProfileDialog;

import java.util.ArrayList;

public class ChatPrivateChatsListAdapter extends ArrayAdapter<ChatThreadItem> {	
	private Context context;		
	private LayoutInflater inflater;		
	private ArrayList<ChatThreadItem> threadsList;	
	
	public ChatPrivateChatsListAdapter(Context context, ArrayList<ChatThreadItem> threadsList) {		
		// Passes 0 as the resource id because getView inflates rows itself.
		super(context, 0, threadsList);	
		this.context = context;
		inflater = LayoutInflater.from(context);		
		this.threadsList = threadsList;	
	}			
		
	public View getView(int position, View convertView, ViewGroup parent) {			
		ViewHolder holder;		
		if (convertView == null) {					
			holder = new ViewHolder();						
			convertView = inflater.inflate(R.layout.chat_friends_list_item, null);								
			holder.avatarView = (ImageView)convertView.findViewById(R.id.avatar_image);
			
			holder.titleView = (TextView)convertView.findViewById(R.id.title_text);					
			holder.descView = (TextView)convertView.findViewById(R.id.reply_text);	
			holder.dateView = (TextView)convertView.findViewById(R.id.date_text);
			convertView.setTag(holder);				
		} else {					
			holder = (ViewHolder)convertView.getTag();			
		}				
		
		// Read straight from the list given to the constructor, so changes to that list show here
		// after notifyDataSetChanged.
		final ChatThreadItem item = threadsList.get(position);
		holder.titleView.setText(item.user.userName);				
		// Cleared first so a recycled row does not keep showing the previous thread's avatar.
		holder.avatarView.setImageDrawable(null);
		ImageUtils.getInstance().loadCircleImage(context, holder.avatarView, item.user.avatarUrl, ImageUtils.IMAGE_SIZE_MID);
		// The listener is replaced on every bind and captures this row's item, so a recycled row
		// opens the right user's profile.
		holder.avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatUserProfileDialog dialog = new ChatUserProfileDialog(context, item.user);
				dialog.show();
			}
		});
		// lastMessage can be null, for example for a thread with no messages yet. The description
		// and date text are then cleared, so a recycled row does not keep the previous thread's.
		if (item.lastMessage != null) {
			holder.descView.setText(item.lastMessage.message);	
			String timeZ = item.lastMessage.datetime;
			String timeLocal = TimeUtils.getRelativeTimeFormat(timeZ, context);
			holder.dateView.setText(timeLocal);
		} else {
			holder.descView.setText("");
			holder.dateView.setText("");
		}
						
		return convertView;		
	}			
	
	public class ViewHolder {					
		ImageView avatarView;		
		TextView titleView;		
		TextView replyTextView;		
		TextView descView;		
		TextView dateView;
	}
}
