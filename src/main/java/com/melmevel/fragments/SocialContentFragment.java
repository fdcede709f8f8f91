/*
 * Renders one social post from the NewsItem passed in the fragment arguments: avatar, name, "@"
 * id, relative time, text, an optional attached photo, and a button that opens the post's URL with
 * an ACTION_VIEW intent. A Twitter type shows the id, the Twitter logo and its button label; any
 * other type is shown with the Facebook logo and label and the id hidden. A one-shot layout
 * listener then hides the id whenever it does not fit on its line.
 */
package com.melmevel.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.utils.ImageUtils;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.TimeUtils;

public class SocialContentFragment extends Fragment
{
	/**
	 * Taken from the ARGS_FEED_ITEM argument; onCreateView reads it without a null check, so the
	 * fragment needs that argument.
	 */
	private NewsItem item;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
		{
			item = (NewsItem) getArguments().getSerializable("ARGS_FEED_ITEM");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.social_content_fragment, container, false);

		ImageView avatar = (ImageView) rootView.findViewById(R.id.social_avatar_image);
		TextView username = (TextView) rootView.findViewById(R.id.social_username_text);
		TextView userid = (TextView) rootView.findViewById(R.id.social_userid_text);
		TextView datetime = (TextView) rootView.findViewById(R.id.social_datetime_text);
		TextView content = (TextView) rootView.findViewById(R.id.social_content_text);
		ImageView logo = (ImageView) rootView.findViewById(R.id.social_logo);
		
		LinearLayout contentBtn = (LinearLayout) rootView.findViewById(R.id.content_button);
		TextView contentBtnText = (TextView) contentBtn.findViewById(R.id.btn_text);

		ImageUtils.getInstance().loadCircleImage(getActivity(), avatar, item.getSourceUrl(), ImageUtils.IMAGE_SIZE_MID);
		
		username.setText(item.getSourceName());
		userid.setText("@" + item.getSourceId());
		content.setText(item.getTitle());
		
		// Adjust visibility of source name
		ViewTreeObserver vto = userid.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				ViewTreeObserver obs = userid.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);

				// With no Layout yet, such as a view that was never laid out, visibility stays as
				// the type branch set it.
				if (userid.getLayout() == null)
				{
					return;
				}

				int countEllipsis = userid.getLayout().getEllipsisCount(0);
				if (countEllipsis > 0)
				{
					userid.setVisibility(View.GONE);
				}
				else
				{
					userid.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Adjust logo and view button visiblity
		if (item.getType() != null && item.getType().equals(NewsItemTypeEnum.TWITTER.getType()))
		{
			userid.setVisibility(View.VISIBLE);
			
			logo.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_feed_twitter_icon));		
			contentBtnText.setText(getResources().getString(R.string.view_source_tweet));
		}
		else
		{
			userid.setVisibility(View.GONE);
			
			logo.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_feed_facebook_icon));
			contentBtnText.setText(getResources().getString(R.string.view_source_facebook));
		}
		
		// Set content full wide if photo is attached
		if (item.getThumbnailUrl() != null && item.getThumbnailUrl().length() > 0)
		{
			content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			ImageView image = (ImageView) rootView.findViewById(R.id.social_attached_image);
			image.setPadding(0, 15, 0, 0);
			ImageUtils.getInstance().loadImage(getActivity(), image, item.getThumbnailUrl(), item.getImageLoadingSizeType(), ImageView.ScaleType.CENTER_CROP);
		}
		
		String time = TimeUtils.getRelativeTimeFormat(item.getDateString(), getActivity());
		datetime.setText(time);
		
		// Open content
		contentBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Skips the click once the fragment is no longer attached to an activity.
				if (getActivity() == null)
				{
					return;
				}
				
				String sourceUrl = item.getUrl();
								
				Intent sourceIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl));
				getActivity().startActivity(sourceIntent);
			}
		});

		return rootView;
	}
}
