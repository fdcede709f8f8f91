package com.melmevel.widget;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.utils.SettingsUtils;

/**
 * Use to show some title contents,come with image and text
 * 
 * real item has 3 parts:
 * 1. pic
 * 2. title text
 * 3. desc text 
 */
public class FlowTextView extends LinearLayout {

	private Context context;
	
	public FlowTextView(Context context) {
		this(context, null);
	}
	
	public FlowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.flow_text_view, this);
		
		imageView = (ImageView) findViewById(R.id.image);
		titleText = (TextView) findViewById(R.id.title_text);
		descText = (TextView) findViewById(R.id.desc_text);
	}
	
	private ImageView imageView; 
	
	private TextView titleText;
	
	private TextView descText;
	
	/**
	 * Called once the text has been fitted after layout, and only if no step failed.
	 */
	public abstract static class LoadContentsCallback {
		public abstract void callback();
	}
	
	/**
	 * 
	 * @function set node was readed,change color of item view
	 */
	public void setItemReaded() {
		if (titleText != null) {
			titleText.setTextColor(context.getResources().getColor(R.color.feed_text_main_read));
		}
		if (descText != null) {
			descText.setTextColor(context.getResources().getColor(R.color.feed_text_main_read));
		}
	}
	
	/**
	 * 
	 * @function  set node was unReaded,change color of item view
	 */
	public void setItemUnReaded() {
		if (titleText != null) {
			titleText.setTextColor(context.getResources().getColor(R.color.feed_text_main));
		}
		if (descText != null) {
			descText.setTextColor(context.getResources().getColor(R.color.feed_text_main));
		}
	}
	
	/**
	 * @param viewHeight,height of item view(px)
	 * @param title,title string of item view
	 * @param desc,content string of item view
	 */
	public void setContents(final int viewHeight, final String title, final String desc, final LoadContentsCallback callback) {
		// Fixes the item to viewHeight pixels. The parameters are RelativeLayout ones, matching a
		// RelativeLayout parent.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, viewHeight);
		this.setLayoutParams(lp);
		
		//if not set image bitmap, then show text only
		if (imageView.getVisibility() == View.GONE) {
			setContentWithoutImage(viewHeight, title, desc, callback);
			return;
		}
		
		//image height is 1/10 smaller than view height
		int imageHeight = viewHeight * 9 / 10;
		imageHeight -= (context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_vertical) * 2);
		boolean showLandscape = SettingsUtils.getInstance().checkOrientation();
		if(showLandscape){
			imageHeight = viewHeight;
			imageHeight -= (context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_vertical) * 2);
		}

		//set height and width of image, the height is 3/4 of the width
		final int finalImageHeight = imageHeight * 3 / 4;
		int imageWidth = imageHeight;
		RelativeLayout.LayoutParams imageLp = new RelativeLayout.LayoutParams(imageWidth, finalImageHeight);
		imageView.setLayoutParams(imageLp);
		
		//compute max title lines
		final float titleLineHeight = titleText.getPaint().getTextSize();
		// Uses text size rather than line height. 123 / 30 rounds to 4 title lines beside the
		// image.
		final int lines = Math.round(finalImageHeight/titleLineHeight);
		//free space for pic beside the text
		final int textLeftMargin = imageWidth + context.getResources().getDimensionPixelOffset(R.dimen.feed_item_image_margin);
		
		if (title != null) {
			// The cast relies on Html.fromHtml returning a SpannableStringBuilder.
			SpannableStringBuilder ss = (SpannableStringBuilder) Html.fromHtml(title);
			ss.setSpan(new FlowTextLeadingMarginSpan2(lines,textLeftMargin), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			titleText.setText(ss);
		}
		
		
		//compute space left of imageview for desc text which is aligned on bottom of image view
		ViewTreeObserver vto = titleText.getViewTreeObserver();
		// Line counts and heights exist only after layout, so the fitting runs once in a
		// global-layout listener that removes itself first. The API 16 check picks the renamed
		// method.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				try{
				ViewTreeObserver obs = titleText.getViewTreeObserver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) obs.removeOnGlobalLayoutListener(this);
				else 							 obs.removeGlobalOnLayoutListener(this);
				
				//truncate title and end it with an ellipsis
				if (titleText.getLineCount() > lines) {
					int lineEndIndex = titleText.getLayout().getLineEnd(lines - 1);
					// Cuts 3 characters before the last allowed line's end to make room for "...".
					// Fewer characters than that throws, which the catch below absorbs.
					String text = titleText.getText().subSequence(0, lineEndIndex-3) + "...";
					if (text != null) {
						SpannableStringBuilder ss = new SpannableStringBuilder(text);
						ss.setSpan(new FlowTextLeadingMarginSpan2(lines,textLeftMargin), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						titleText.setText(ss);
					}
				}
				
				//desc截取开始
				int titleHeight = titleText.getHeight();
				// The description fills what remains beside the image: with an image of 123 and a
				// title of 60, 63px is left.
				int descHeight = finalImageHeight - titleHeight;
					float descLineHeight = descText.getLineHeight();
					int descLines = Math.round(descHeight /descLineHeight);
					if (desc != null) {
						SpannableStringBuilder ss = (SpannableStringBuilder) Html.fromHtml(desc);
						ss.setSpan(new FlowTextLeadingMarginSpan2(descLines,textLeftMargin), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						descText.setText(ss);
						
						// Line cap for the whole item below the title. A value under 1 clears the
						// description.
						int max_descLines = (int) Math.floor( (viewHeight - titleHeight - context.getResources().getDimensionPixelOffset(R.dimen.feed_item_image_margin))/descLineHeight);
						if (max_descLines < 1) {
							descText.setText("");
						} else {
							//默认的进行截取的效果
							if (descText.getLineCount() > max_descLines) {
								int lineEndIndex = descText.getLayout().getLineEnd(max_descLines-1);
								String text = descText.getText().subSequence(0, lineEndIndex-3) + "...";
								if (text != null) {
									ss = new SpannableStringBuilder(text);
									ss.setSpan(new FlowTextLeadingMarginSpan2(descLines,textLeftMargin), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
									descText.setText(ss);
								}
							}
						}
					}
				
				// Skipped when any step above throws.
				if (callback != null) callback.callback();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * @param title,title string of item view
	 * @param desc,content string of item view
	 */
	public void setContentWithoutImage(final int viewHeight, final String title, final String desc, final LoadContentsCallback callback) {

		if (title != null) {
			titleText.setText(Html.fromHtml(title));
		}
		
		ViewTreeObserver vto = titleText.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				ViewTreeObserver obs = titleText.getViewTreeObserver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) obs.removeOnGlobalLayoutListener(this);
				else 							 obs.removeGlobalOnLayoutListener(this);
				
				// A negative remainder leaves the description untouched and the callback uncalled.
				int descHeight = viewHeight - titleText.getHeight() - context.getResources().getDimensionPixelOffset(R.dimen.feed_item_image_margin);
				if (descHeight >= 0) {
					if (desc != null) {
						descText.setText(Html.fromHtml(desc));
					}
					
					//处理desc字段截取部分
					int descLines = (int) Math.floor(descHeight/descText.getLineHeight());
					if (descLines < 1) {
						descText.setText("");
					} else {
						if (descText.getLineCount() > descLines) {
							int lineEndIndex = descText.getLayout().getLineEnd(descLines-1);
							String text = descText.getText().subSequence(0, lineEndIndex-3) + "...";
							if (text != null) {
								descText.setText(text);
							}
						}
					}
					
					if (callback != null) callback.callback();
				}
				
			}
		});
		
		
	}
	
	/**
	 * Get the image view widget.
	 * 
	 * @return the imageView
	 */
	public ImageView getImageView() {
		return imageView;
	}
	
	/**
	 * Hide the image widget.
	 */
	public void hideImage() {
		imageView.setVisibility(View.GONE);
	}
	
	/**
	 * Reset the values of the view.
	 */
	public void clearContent() {
		imageView.setImageDrawable(null);
		titleText.setText("");
		descText.setText("");
	}
}
