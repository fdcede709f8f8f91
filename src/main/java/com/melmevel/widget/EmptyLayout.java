/*
 * Empty-state panel that shows a message, an icon and an optional button chosen by an empty-type
 * code, or an offline notice when there is no network. Callers fill it through setupEmptyLayout
 * after construction.
 */
package com.melmevel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.utils.SettingsUtils;

public class EmptyLayout extends LinearLayout {
	
	private View contextView;
	
	private TextView emptyTextView;
	
	private ImageView emptyIconView;
	
	private LinearLayout emptyBtnLayout;
	
	private TextView emptyBtnTextView;
	
	public static final int EMPTY_TYPE_BROKEN = 0;
	public static final int EMPTY_TYPE_FAV = 1;
	public static final int EMPTY_TYPE_DISCUSSION = 2;
	
	public static final int EMPTY_TYPE_MESSAGE = 3;
	
	public static final int EMPTY_TYPE_TWEET = 4;
	
	public static final int EMPTY_TYPE_SEARCH = 5;
	
	public EmptyLayout(Context context) {
		this(context, null);
	}
	
	public EmptyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Inflated with attachToRoot true, so the returned view is this layout and the lookups
		// below search its new children.
		contextView = LayoutInflater.from(context).inflate(R.layout.empty_layout, this, true);
		
		emptyTextView = (TextView) contextView.findViewById(R.id.empty_text);
		emptyIconView = (ImageView) contextView.findViewById(R.id.empty_emotion);
		emptyBtnLayout = (LinearLayout) contextView.findViewById(R.id.content_button);
		emptyBtnTextView = (TextView) emptyBtnLayout.findViewById(R.id.btn_text);
	}

	/**
	 * The button is hidden, so the offline notice never offers one.
	 */
	private void setupOfflineLayout() {
		emptyTextView.setText(R.string.network_not_found);
		emptyIconView.setImageResource(R.drawable.empty_offline);
		emptyBtnLayout.setVisibility(GONE);
	}
	
	public void setupEmptyLayout(int type, String emptyBtnText, OnClickListener listener) {
		boolean isNetworkConnected = SettingsUtils.getInstance().checkNetworkConnected();
		// Offline takes priority for every type except favourites, which are shown whatever the
		// connection. In that case the button text and listener are ignored.
		if (!isNetworkConnected && type != EMPTY_TYPE_FAV){
			setupOfflineLayout();
		} else {
			// Default text that an unknown type keeps; for an unknown type the icon stays as it
			// was before.
			String emptyText = getResources().getString(R.string.no_content_text);
			switch (type) {
			case EMPTY_TYPE_BROKEN:
				emptyText = getResources().getString(R.string.no_content_text);
				emptyIconView.setImageResource(R.drawable.empty_broken);
				break;
			case EMPTY_TYPE_FAV:
				emptyText = getResources().getString(R.string.no_favorite_text);
				emptyIconView.setImageResource(R.drawable.empty_fav);
				break;
			case EMPTY_TYPE_DISCUSSION:
				emptyText = getResources().getString(R.string.no_discussion_text);
				emptyIconView.setImageResource(R.drawable.empty_sad);
				break;
			case EMPTY_TYPE_MESSAGE:
				emptyText = getResources().getString(R.string.no_private_msg_text);
				emptyIconView.setImageResource(R.drawable.empty_sad);
				break;
			case EMPTY_TYPE_TWEET:
				emptyText = getResources().getString(R.string.no_tweet_text);
				emptyIconView.setImageResource(R.drawable.empty_fav);
				break;
			case EMPTY_TYPE_SEARCH:
				emptyText = getResources().getString(R.string.no_search_text);
				emptyIconView.setImageResource(R.drawable.empty_sad);
				break;
			default:
				break;
			}
			emptyTextView.setText(emptyText);
			emptyBtnTextView.setText(emptyBtnText);
			// The button shows only when a listener is given; with null it is hidden even though
			// its text was set.
			if (listener != null) {
				emptyBtnLayout.setOnClickListener(listener);
				emptyBtnLayout.setVisibility(VISIBLE);
			} else {
				emptyBtnLayout.setVisibility(GONE);
			}
		}
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
	}
	
}
