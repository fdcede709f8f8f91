/*
 * Backs a public chat thread ListView framed by two loading rows. Position 0 loads earlier pages,
 * the last position loads later pages, and positions 1 to size map to list index position-1.
 * Entries are either the thread's topic, drawn with a topic layout, or messages, drawn through
 * ChatViewsSetupUtils with a menu button and optional quote styling. Each message row is measured
 * as it is bound and its height is kept in rowHeights. When there is no next page and fewer than
 * ten items, the bottom row is sized to fill the screen space those rows leave, and
 * notifyDataSetChanged clears the stored heights.
 */
package com.melmevel.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmevel.R;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.ChatThreadMessageItem;
import com.melmevel.model.ChatThreadSuperItem;
import com.melmevel.utils.ChatViewsSetupUtils;
import com.melmevel.utils.SizeUtils;

import java.util.ArrayList;

public class ChatPublicChatDetailListAdapter extends ArrayAdapter<ChatThreadSuperItem> {		
	private LayoutInflater inflater;		
	private ArrayList<ChatThreadSuperItem> itemsList;	
	private static final String TAG = "ChatPublicChatDetailListAdapter";
	private static final int MESSAGE_ITEM_NORMAL = 0;
	private static final int MESSAGE_ITEM_TOPIC = 1;
	private static final int LOAD_NEXT_VIEW = 2;	
	private static final int LOAD_PREV_VIEW = 3;	
	private static final int VIEW_TYPE_COUNT = 4;
	/**
	 * Adapter position of the quoted row; -1 matches no row.
	 */
	private int quotePosition = -1;
	private QuoteCancelCallback quoteCancelCallback;
	private boolean isThereNextPage = true;
	private boolean isTherePreviousPage = false;
	/**
	 * Measured heights of message rows keyed by adapter position, filled by getView and summed by
	 * setupLoadingNextView.
	 */
	private SparseIntArray rowHeights = new SparseIntArray();
	
	public ChatPublicChatDetailListAdapter(Context context, ArrayList<ChatThreadSuperItem> itemsList) {		
		super(context, 0, itemsList);	
		this.itemsList = itemsList;	
		inflater = LayoutInflater.from(context);		
	}
	
	public void setQuotePosition(int position) {
		// Takes a list index and adds one for the load-previous row, so index 0 becomes position
		// 1; passing -1 gives 0, which no message row has.
		this.quotePosition = position+1;
	}
	
	public void setQuoteCancelCallback(QuoteCancelCallback callback) {
		this.quoteCancelCallback = callback;
	}
	
	public void setIsThereNextPage(boolean sign) {
		isThereNextPage = sign;
	}
	
	public void setIsTherePreviousPage(boolean sign) {
		this.isTherePreviousPage = sign;
	}
	
	@Override
	public int getCount() {
		// Two extra rows: load-previous at 0 and load-next at size+1; an empty list gives 2.
		return itemsList.size()+2;
	}
	
	@Override
	public ChatThreadSuperItem getItem(int position) {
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
			type = LOAD_PREV_VIEW;
		} else if (position == getCount()-1){
			type = LOAD_NEXT_VIEW;
		} else {
			ChatThreadSuperItem item = getItem(position);
			// Topic entries are cast to ChatThreadItem in getView; every other entry is cast to
			// ChatThreadMessageItem.
			if (item.getType().equals(ChatThreadSuperItem.ChatThreadItemType.ChatThreadTopicItem)) {
				type = MESSAGE_ITEM_TOPIC;
			} else {
				type = MESSAGE_ITEM_NORMAL;
			}
		}
		
		return type;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		View itemView;
		
		if (getItemViewType(position) == LOAD_PREV_VIEW) {
			// for loading previous page
			itemView = setupLoadingPrevView(convertView);			
			
		} else if (getItemViewType(position) == LOAD_NEXT_VIEW) {
			// for loading next page		
			itemView = setupLoadingNextView(convertView);
			
		} else if (getItemViewType(position) == MESSAGE_ITEM_TOPIC) {
			itemView = setupTopicView(convertView, (ChatThreadItem)getItem(position));
					
		} else {			
			// for message items
			ChatThreadMessageItem item = (ChatThreadMessageItem) getItem(position);
					
			ChatViewsSetupUtils.MessageViewHolder holder;
			if (convertView == null) {											
				convertView = inflater.inflate(R.layout.chat_thread_detail_list_item, null);
				holder = ChatViewsSetupUtils.getViewHolder(convertView);
				convertView.setLongClickable(true);

			} else {					
				holder = (ChatViewsSetupUtils.MessageViewHolder)convertView.getTag();			
			}				
					
			ChatViewsSetupUtils.setupMessageViewItems(getContext(), holder, item);
			
			if (position == quotePosition) {
				// the quote row
				setupQuoteRowView(convertView, holder);
								
			} else {
				// Non-quote rows reset background, quote bar and menu button, since a recycled
				// view may have been the quote row.
				convertView.setBackgroundColor(getContext().getResources().getColor(R.color.chat_list_row_bg));				
				holder.quoteBar.setVisibility(View.GONE);
				holder.menuBt.setVisibility(View.VISIBLE);
			}
			
			// A message still loading hides its menu and time and shows the spinner instead.
			if (item.isLoading) {
				holder.loadingIcon.setVisibility(View.VISIBLE);	
				holder.menuBt.setVisibility(View.GONE);
				holder.timeView.setVisibility(View.GONE);
			} else {
				holder.loadingIcon.setVisibility(View.GONE);
				// the quote row keeps its menu button hidden
				holder.menuBt.setVisibility(position == quotePosition ? View.GONE : View.VISIBLE);
				holder.timeView.setVisibility(View.VISIBLE);
			}
			
			final View rowView = convertView;
			// The cast requires the context to be an Activity; the menu opened is the one for this
			// row's view.
			holder.menuBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {			
					((Activity)getContext()).openContextMenu(rowView);
				}
			});
			
			// to know the measured height of the row
			convertView.measure(
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// Measured with unconstrained specs, giving the row's natural height, which is stored
			// per position for sizing the bottom row.
			rowHeights.put(position, convertView.getMeasuredHeight());
			Log.d(TAG, "row measured height="+convertView.getMeasuredHeight());
			
			itemView = convertView;			
		}
		
		return itemView;
	}		
	
	private void setupQuoteRowView(View convertView, ChatViewsSetupUtils.MessageViewHolder holder) {
		convertView.setBackgroundColor(getContext().getResources().getColor(R.color.chat_list_quote_row_bg));				
		holder.quoteBar.setVisibility(View.VISIBLE);
		holder.menuBt.setVisibility(View.GONE);
		// The cancel button sits inside the quote bar; tapping it only calls the callback, and
		// nothing happens if none is set.
		ImageButton cancelBt = (ImageButton)holder.quoteBar.findViewById(R.id.quote_cancel_bt);
		cancelBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (quoteCancelCallback != null) {
					quoteCancelCallback.cancelQuote();
				}
			}
		});
	}
	
	private View setupTopicView(View convertView, ChatThreadItem topicItem) {
		// Content is bound only when a view is inflated here; a passed convertView is returned
		// unchanged.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chat_thread_detail_list_topic_item, null);
			ChatViewsSetupUtils.setupTopicViewItems(
					getContext(), 
					convertView, 
					topicItem, 
					true);			
		}
		
		return convertView;
	}
	
	private View setupLoadingPrevView(View convertView) {
		View view;
		// With no previous page the top row becomes a zero-height layout, keeping position 0
		// reserved while showing nothing.
		if (!isTherePreviousPage) {
			view = new LinearLayout(getContext());	
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
			view.setLayoutParams(param);
		} else {
			view = inflater.inflate(R.layout.chat_list_loading_row, null);	
		}
		
		return view;
	}
	
	private View setupLoadingNextView(View convertView) {
		View view;
		if (!isThereNextPage) {
			view = new LinearLayout(getContext());	
			
			// calculate how high the view should be initially
			int height = 0;
			// Filling applies only to lists of fewer than ten items; with ten or more the bottom
			// row gets height 0.
			if (itemsList.size() < 10) {
				height = SizeUtils.getScreenSize(getContext())[1];
				for (int i = 0; i < rowHeights.size(); i++) {
					// Sums only the heights recorded since the last notifyDataSetChanged, that is,
					// rows bound since then.
					height -= rowHeights.valueAt(i);
				}
				
				height -= SizeUtils.getActionBarDefaultHeight(getContext());
				height -= SizeUtils.getStatusBarHeight(getContext());
				height -= getContext().getResources().getDimensionPixelSize(R.dimen.chat_message_input_module_height);
				
				// Example: screen 1920, rows 900, action bar 168, status bar 72 and input module
				// 150 leave 630; when rows take more than the space, the result is clamped to 0.
				if (height < 0) {
					height = 0;
				}
			} 					
			
			Log.d(TAG, "bottom loading view height="+height);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
			view.setLayoutParams(param);
		} else {
			view = inflater.inflate(R.layout.chat_list_loading_row, null);	
		}
		
		return view;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Fields are initialized only after the superclass constructor returns, so this check
		// covers any call made during it.
		if (rowHeights != null) {
			// Cleared because positions may now refer to different rows; the heights fill again as
			// rows are bound.
			rowHeights.clear();
		}
		
		super.notifyDataSetChanged();
	}
	
	private void setupAutoHeight(final ImageView view) {
		ViewTreeObserver vto = view.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @Override 
		    public void onGlobalLayout() {
		    	
		    	Drawable dr = view.getDrawable();
		    	if (dr != null) {
		    		int w = dr.getIntrinsicWidth();
			    	if (w != 0) {
			    		int h = dr.getIntrinsicHeight();
			    		int vw = view.getWidth();
			    		// Keeps the drawable's aspect ratio at the view's width, so a 400x300
			    		// drawable in an 800-pixel-wide view gets height 600; the w != 0 test
			    		// avoids dividing by zero.
			    		int vh = vw * h / w;
			    		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, vh));
			    	}
		    	}
		    }			    
		}); 
	}
		
	/**
	 * Implemented by the owner to drop the quote when the quote row's cancel button is tapped.
	 */
	public interface QuoteCancelCallback {
		public void cancelQuote();
	}
}
