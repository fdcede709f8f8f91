/*
 * Binds chat topics and chat messages to their row views. setupTopicViewItems fills a topic view
 * directly. getViewHolder looks up a message row's child views once and stores them as the view's
 * tag. setupMessageViewItems then binds a ChatThreadMessageItem into that holder and sets or hides
 * each optional part, so a recycled row keeps nothing from its previous message. In both kinds of
 * row, tapping the avatar opens a ChatUserProfileDialog for the item's user.
 */
package com.melmevel.utils;

import android.app.Activity;
import android.content.Context;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.adapters.ChatMessageImagesGridAdapter;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.model.ChatThreadItem;
import com.melmevel.model.ChatThreadMessageItem;
import com.melmevel.widget.ChatUserProfileDialog;
import com.melmevel.widget.ExpandableHeightGridView;

public class ChatViewsSetupUtils {


	/**
	 * Expects topicItem.user to be non-null. Each call that has a feedItem writes that item to the
	 * database and adds another feed view to the container.
	 */
	public static View setupTopicViewItems(final Context context, View view, final ChatThreadItem topicItem, boolean needContextMenu) {
		ImageView avatarView = (ImageView) view.findViewById(R.id.avatar_image);
		TextView usernameView = (TextView) view.findViewById(R.id.user_name_text);
		TextView titleView = (TextView) view.findViewById(R.id.title_text);
		TextView timeView = (TextView) view.findViewById(R.id.date_text);
		ImageButton menuBt = (ImageButton) view.findViewById(R.id.context_menu_bt);
		TextView descView = (TextView) view.findViewById(R.id.desc_text);
		ExpandableHeightGridView imageGrid = (ExpandableHeightGridView) view.findViewById(R.id.images_grid);

		// Clearing the drawable before the load keeps a previous avatar from showing while the new
		// image loads.
		avatarView.setImageDrawable(null);
		ImageUtils.getInstance().loadCircleImage(context, avatarView, topicItem.user.avatarUrl, ImageUtils.IMAGE_SIZE_MID);
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Open the popup
				ChatUserProfileDialog dialog = new ChatUserProfileDialog(context, topicItem.user);
				dialog.show();
			}
		});
		usernameView.setText(topicItem.user.userName);
		titleView.setText(topicItem.title);
		
		String date = TimeUtils.getRelativeTimeFormat(topicItem.datetime, context);
		timeView.setText(date);
		
		descView.setText(topicItem.description);
		Linkify.addLinks(descView, Linkify.WEB_URLS);

		// The grid is made visible only when attachments exist; with none, its visibility stays as
		// it already was.
		if (null != topicItem.attachments && topicItem.attachments.size() > 0) {
			imageGrid.setVisibility(View.VISIBLE);
			imageGrid.setExpanded(true);
			ChatMessageImagesGridAdapter adapter = new ChatMessageImagesGridAdapter(context, topicItem.attachments);
			imageGrid.setAdapter(adapter);
		}

		if (needContextMenu) {
			// Open the context menu from the menu button
			final View finalView = view;
			// The button handler below opens the row's context menu with openContextMenu.
			view.setLongClickable(true);
			menuBt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The cast requires context to be an Activity; any other Context throws
					// ClassCastException when the menu button is tapped.
					Activity activity = (Activity) context;
					activity.openContextMenu(finalView);
				}
			});
		} else {
			menuBt.setVisibility(View.GONE);
		}
		
		// Setup the feed message
		if (null != topicItem.feedItem) {
			// Create the db item
			topicItem.feedItem.setCategory(NewsItemCategoryEnum.POPULAR.getString());
			int id = new DatabaseHandler(context).insertItem(topicItem.feedItem);
			// The id returned by insertItem is put on the item before the feed view is built from
			// it.
			topicItem.feedItem.setId(id);
			Log.d("insert chat feed item", "id=" + id);
			
			LinearLayout feedContainer = (LinearLayout) view.findViewById(R.id.feed_item_container);
			View feedItemView = FeedsUtils.getInstance().setupGeneralFeedView(context, topicItem.feedItem, true);
			
			// The feed view built by FeedsUtils is appended to feed_item_container.
			feedContainer.addView(feedItemView);
		}

		return view;
	}

	/**
	 * Call this once per newly inflated message row; the holder is returned and also kept in the
	 * view's tag for later rebinding.
	 */
	public static MessageViewHolder getViewHolder(View view) {
		MessageViewHolder holder = new MessageViewHolder();

		holder.avatarView = (ImageView) view.findViewById(R.id.avatar_image);
		holder.usernameView = (TextView) view.findViewById(R.id.user_name_text);
		holder.messageView = (TextView) view.findViewById(R.id.message_text);
		holder.timeView = (TextView) view.findViewById(R.id.date_text);

		holder.quoteView = ((LinearLayout) view.findViewById(R.id.quote_view));
		holder.quoteAvatarView = ((ImageView) view.findViewById(R.id.quote_avatar_image));
		holder.quoteUserNameView = ((TextView) view.findViewById(R.id.quote_user_name_text));
		holder.quoteTimeView = ((TextView) view.findViewById(R.id.quote_date_text));
		holder.quoteMesssageView = ((TextView) view.findViewById(R.id.quote_message_text));

		holder.imageGrid = (ExpandableHeightGridView) view.findViewById(R.id.images_grid);
		holder.menuBt = (ImageButton) view.findViewById(R.id.context_menu_bt);
		holder.loadingIcon = (ProgressBar) view.findViewById(R.id.chat_detail_message_item_loading_icon);
		holder.quoteBar = (LinearLayout) view.findViewById(R.id.quote_bar);

		view.setTag(holder);

		return holder;
	}


	/**
	 * The holder must come from getViewHolder. item.user must be non-null, and so must
	 * item.quote.user when a quote is present.
	 */
	public static void setupMessageViewItems(final Context context, MessageViewHolder holder, final ChatThreadMessageItem item) {
		// Setup the views of message item.
		holder.avatarView.setImageDrawable(null);
		ImageUtils.getInstance().loadCircleImage(context, holder.avatarView, item.user.avatarUrl, ImageUtils.IMAGE_SIZE_MID);
		holder.avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Open the popup
				ChatUserProfileDialog dialog = new ChatUserProfileDialog(context, item.user);
				dialog.show();
			}
		});
		holder.usernameView.setText(item.user.userName);

		// An image-only message shows no text, also in a recycled row.
		holder.messageView.setText(item.message);

		String date = TimeUtils.getRelativeTimeFormat(item.datetime, context);
		holder.timeView.setText(date);

		// Process the quote part of the message.
		if (null != item.quote) {
			// Show the quote view
			holder.quoteView.setVisibility(View.VISIBLE);

			// The quote avatar is loaded at the same mid size as the message avatar.
			ImageUtils.getInstance().loadCircleImage(context, holder.quoteAvatarView, item.quote.user.avatarUrl, ImageUtils.IMAGE_SIZE_MID);
			holder.quoteUserNameView.setText(item.quote.user.userName);
			String quoteDate = TimeUtils.getRelativeTimeFormat(item.quote.datetime, context);
			holder.quoteTimeView.setText(quoteDate);
			holder.quoteMesssageView.setText(item.quote.message);
		} else {
			holder.quoteView.setVisibility(View.GONE);
		}

		// Process the attachments of the message.
		if (null != item.attachments && item.attachments.size() > 0) {
			holder.imageGrid.setVisibility(View.VISIBLE);
			holder.imageGrid.setExpanded(true);
			ChatMessageImagesGridAdapter adapter = new ChatMessageImagesGridAdapter(context, item.attachments);
			holder.imageGrid.setAdapter(adapter);
		} else {
			// Hiding the grid when there are no attachments stops a recycled row from showing the
			// previous message's images.
			holder.imageGrid.setVisibility(View.GONE);
		}

		// Hide the context menu button
		holder.menuBt.setVisibility(View.GONE);
	}
	
	/**
	 * Holds a message row's child views as found by getViewHolder, so binding does not repeat the
	 * findViewById lookups.
	 */
	public static class MessageViewHolder {
		public ImageView avatarView;
		public TextView usernameView;
		public TextView messageView;
		public TextView timeView;

		public LinearLayout quoteView;
		public ImageView quoteAvatarView;
		public TextView quoteUserNameView;
		public TextView quoteTimeView;
		public TextView quoteMesssageView;

		public ExpandableHeightGridView imageGrid;
		public ImageButton menuBt;
		public ProgressBar loadingIcon;
		
		public LinearLayout quoteBar;
	}
}
