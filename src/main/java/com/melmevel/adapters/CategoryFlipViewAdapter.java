/*
 * Supplies the pages of a flip view, where each page is a vertical stack of cards built from a
 * list of NewsItem objects. getView inflates or reuses a page shell and returns the cards it held
 * to a tag-keyed pool. populatePageViews then builds each card: getCurrentTypeLayout picks a
 * layout key from the item type, its row count and a variant index, and polls or inflates that
 * layout; setupPageLayout fills it through a type-specific setup method. The layoutIdx field is
 * shared state: it is written during layout choice and read by setupPageLayout and
 * setupNewsFullPage, so binding must directly follow the choice for the same item. Clicks run
 * setupItemOnClick, then mark the item read in the database and recolour the card. Widget cards
 * host a WebView whose JavaScript bridge subscribes sections, opens sections and articles, and
 * shares them.
 */
package com.melmevel.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.ContentViewActivity;
import com.melmevel.api.PopularityProvider;
import com.melmevel.api.TrackingProvider;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.data.SectionDataHelper;
import com.melmevel.events.UnsubscribedSectionEvent;
import com.melmevel.model.TopStoryItem;
import com.melmevel.utils.ExtraFeedTypeEnum;
import com.melmevel.utils.FeedButtonUtils;
import com.melmevel.utils.ImageUtils;
import com.melmevel.utils.InviteFriendUtils;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.ProxyUtils;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.ShareUtils;
import com.melmevel.utils.SizeUtils;
import com.melmevel.utils.TimeUtils;
import com.melmevel.widget.EmptyLayout;
import com.melmevel.widget.FlowTextView;
import com.melmevel.widget.SansSerifTextView;
import com.melmevel.widget.ToastBox;
import com.bumptech.glide.Priority;
import com.segment.analytics.Properties;
import com.splunk.mint.Mint;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.flipview.FlipView;

public class CategoryFlipViewAdapter extends BaseAdapter {
	private static final String TAG = "CategoryFlipViewAdapter";
	private ArrayList<NewsItem> feedsItems = null;
	/**
	 * One inner list per flip page. getCount is its outer size, and an item's overall position is
	 * the sum of the sizes of all earlier pages plus its index within its own page.
	 */
	private ArrayList<ArrayList<NewsItem>> pagesOfItems = null;
	/**
	 * Pool of detached card views keyed by their layout tag. recycleViews fills it and
	 * getCurrentTypeLayout and generateSeparator drain it.
	 */
	private RecycledViews mRecycledViews;
	private boolean isTablet;
	private FlipView mFlipView;
	private Context context;
	private ToastBox loadingBox;
	private String category;
	private DatabaseHandler database;
	/**
	 * Variant of the last layout chosen, from 1 to 3. It is left over from the previous item, so
	 * the half-page choice for one item depends on what the item before it got.
	 */
	private int layoutIdx = 1;
	/**
	 * Card heights are counted in row units, with four units to a page, so these are a quarter
	 * page, half a page and a whole page.
	 */
	private final static int LAYOUT_ROW_PAGE = 1;
	private final static int LAYOUT_HALF_PAGE = 2;
	private final static int LAYOUT_FULL_PAGE = 4;
	/**
	 * How many random variants exist for full-page and half-page news cards. These are the bounds
	 * passed to Random.nextInt before adding 1.
	 */
	private static final int NEWS_FULL_LAYOUT_COUNT = 3;
	private static final int NEWS_HALF_LAYOUT_COUNT = 2;
	/**
	 * Key of the fallback layout, used whenever the computed key cannot be inflated.
	 */
	private static final String GENERIC_LAYOUT_ID = "generic_layout_id";
	/**
	 * Maps keys of the form type + "_" + rows + "#" + variant to layout resources. For example, a
	 * news item with rows 4 and variant 2 maps to the cover layout.
	 */
	private Map<String, Integer> layoutsOptionsMap;
	/**
	 * Line limit for generic-card titles. It is set on each bind and read later, when that title's
	 * layout listener fires.
	 */
	private int maxTitleLines;

	/**
	 * Keeps the caller's lists rather than copies, so getCount and getView always read their
	 * current content. The layout map is built here, before any page is requested.
	 */
	public CategoryFlipViewAdapter(Context con, ArrayList<NewsItem> feeds,
			ArrayList<ArrayList<NewsItem>> pages, FlipView flipView,
			ToastBox toastBox, String categoryId) {
		mFlipView = flipView;
		loadingBox = toastBox;
		context = con;
		feedsItems = feeds;
		pagesOfItems = pages;
		category = categoryId;
		isTablet = SettingsUtils.getInstance().checkUserDevice();
		database = EumakhApplication.getApplication(context)
				.getDatabaseHandler();
		mRecycledViews = new RecycledViews();

		setupLayouts();
	}

	/**
	 * Builds the key-to-layout table only once. News has three full-page variants, two half-page
	 * variants and one row variant. Most other types have a single half-page or full-page entry.
	 * Types missing here, such as image groups and video, get no entry, so they end up in the
	 * generic layout through the exception path in getCurrentTypeLayout.
	 */
	private void setupLayouts() {
		if (layoutsOptionsMap == null) {
			layoutsOptionsMap = new HashMap<String, Integer>();
			layoutsOptionsMap.put(GENERIC_LAYOUT_ID,
					R.layout.feed_item_generic);
			layoutsOptionsMap
					.put(NewsItemTypeEnum.NEWS.getType() + "_4#1",
							R.layout.feed_item_news_full_page);
			layoutsOptionsMap
					.put(NewsItemTypeEnum.NEWS.getType() + "_4#2",
							R.layout.feed_item_news_cover_page);
			layoutsOptionsMap.put(NewsItemTypeEnum.NEWS.getType() + "_4#3",
					R.layout.feed_item_news_full_image_page);
			layoutsOptionsMap
					.put(NewsItemTypeEnum.NEWS.getType() + "_2#1",
							R.layout.feed_item_news_half_page);
			layoutsOptionsMap
					.put(NewsItemTypeEnum.NEWS.getType() + "_2#2",
							R.layout.feed_item_news_cover_page);
			layoutsOptionsMap.put(NewsItemTypeEnum.NEWS.getType() + "_1#1",
					R.layout.feed_item_news_row_page);
			layoutsOptionsMap.put(NewsItemTypeEnum.AD.getType() + "_4#1",
					R.layout.feed_item_ad);
			layoutsOptionsMap.put(NewsItemTypeEnum.AD.getType() + "_2#1",
					R.layout.feed_item_ad);
			layoutsOptionsMap.put(NewsItemTypeEnum.COVER.getType() + "_4#1",
					R.layout.feed_item_cover);
			layoutsOptionsMap.put(NewsItemTypeEnum.TWITTER.getType() + "_2#1",
					R.layout.feed_item_social);
			layoutsOptionsMap.put(NewsItemTypeEnum.FACEBOOK.getType() + "_2#1",
					R.layout.feed_item_social);
			layoutsOptionsMap.put(NewsItemTypeEnum.RECIPE.getType() + "_2#1",
					R.layout.feed_item_recipe);
			layoutsOptionsMap.put(
					NewsItemTypeEnum.DISCUSSION.getType() + "_2#1",
					R.layout.feed_item_discussion);
			layoutsOptionsMap.put(
					NewsItemTypeEnum.MERCHANDISE.getType() + "_4#1",
					R.layout.feed_item_merchandise_full_page);
			layoutsOptionsMap.put(NewsItemTypeEnum.WIDGET.getType() + "_4#1",
					R.layout.feed_item_widget);
			layoutsOptionsMap.put(NewsItemTypeEnum.WIDGET.getType() + "_2#1",
					R.layout.feed_item_widget);
			layoutsOptionsMap.put(
					NewsItemTypeEnum.ACHIEVEMENT.getType() + "_2#1",
					R.layout.feed_item_achievement);
		}
	}

	/**
	 * Counts pages, not items.
	 */
	@Override
	public int getCount() {
		return pagesOfItems.size();
	}

	/**
	 * Returns the position itself rather than the page's items.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Any exception while building the page is printed, and the shell built so far is returned.
	 * That shell is null if inflation itself failed.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout feedPage = null;
		try {
			ArrayList<NewsItem> items;
			LinearLayout container;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				feedPage = (RelativeLayout) inflater.inflate(
						R.layout.feed_page, null);
				container = (LinearLayout) feedPage
						.findViewById(R.id.content_container);
			} else {
				feedPage = (RelativeLayout) convertView;
				container = (LinearLayout) feedPage
						.findViewById(R.id.content_container);
				// Old cards are pooled and detached before the new ones are built, so this same
				// page can take back its own views by tag.
				recycleViews(container);
			}
			items = pagesOfItems.get(position);
			populatePageViews(container, items, position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return feedPage;
	}

	/**
	 * Holds a FIFO queue of detached views for each tag. Poll gives null both for an unknown tag
	 * and for an empty queue, so callers must inflate in either case.
	 */
	private class RecycledViews {
		private HashMap<String, LinkedList<View>> mRecycleViews;

		public RecycledViews() {
			mRecycleViews = new HashMap<String, LinkedList<View>>();
		}

		public View poll(String tag) {
			View view;
			if (!mRecycleViews.containsKey(tag)) {
				view = null;
			} else {
				view = mRecycleViews.get(tag).poll();
				if (view != null) {
					Log.d(TAG, "re-used " + tag);
				}
			}

			return view;
		}

		/**
		 * Creates the queue the first time a tag appears. Adding the same view twice would queue
		 * it twice.
		 */
		public void add(String tag, View view) {
			if (!mRecycleViews.containsKey(tag)) {
				LinkedList<View> linkedList = new LinkedList<View>();
				linkedList.add(view);
				mRecycleViews.put(tag, linkedList);
			} else {
				mRecycleViews.get(tag).add(view);
			}
		}
	}

	/**
	 * Only children whose tag is a String are pooled; this covers both card layouts and separators
	 * tagged "separator". Their text, flow text and image are cleared first, so a reused card does
	 * not briefly show the previous item's content while new images load.
	 */
	private void recycleViews(LinearLayout container) {
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			Object tag = child.getTag();
			if (tag != null && tag instanceof String) {
				FlowTextView flowTextView = (FlowTextView) child
						.findViewById(R.id.flow_text_view);
				ImageView feedImage = (ImageView) child
						.findViewById(R.id.feed_image);
				TextView titleText = (TextView) child
						.findViewById(R.id.title_text);
				TextView descText = (TextView) child
						.findViewById(R.id.desc_text);
				if (flowTextView != null) {
					flowTextView.clearContent();
				}
				if (feedImage != null) {
					feedImage.setImageDrawable(null);
				}
				if (titleText != null) {
					titleText.setText("");
				}
				if (descText != null) {
					descText.setText("");
				}
				mRecycledViews.add((String) tag, child);
			}
		}
		// Detaching every child is required before a pooled view is added to a container again,
		// because a view can have only one parent.
		container.removeAllViews();
	}

	/**
	 * Returns a card view for the item and leaves the chosen variant in layoutIdx. A variant
	 * already stored on the item is reused, so a page that is bound again keeps its look.
	 */
	private View getCurrentTypeLayout(String type, int rows, NewsItem item,
			int feedWidth) {
		View rowView = null;
		LayoutInflater inflater = LayoutInflater.from(context);
		if (item.getLayoutIdx() > 0) {
			layoutIdx = item.getLayoutIdx();
		} else {
			if (NewsItemTypeEnum.NEWS.getType().equals(type)) {
				// For a full-page news card, a random variant from 1 to 3 is drawn first. A
				// missing thumbnail or an image narrower than 300 forces variant 1, and a portrait
				// image forces variant 2. For example, an 800x600 image keeps the random draw,
				// while a 400x900 image gets variant 2.
				if (rows == LAYOUT_FULL_PAGE) {
					layoutIdx = new Random().nextInt(NEWS_FULL_LAYOUT_COUNT) + 1;
					if (item.getThumbnailUrl() == null
							|| item.getImageWidth() < 300) {
						layoutIdx = 1;
					} else if (item.getImageWidth() < item.getImageHeight()) {
						layoutIdx = 2;
					}
				} else if (rows == LAYOUT_HALF_PAGE) {
					// The draw is 1 or 2. A sum of 4 means the last variant was 2 and this draw is
					// 2, or the last was 3 and this draw is 1. Both cases give variant 1, so two
					// cover half-pages never follow one another. Otherwise an image narrower than
					// half the feed width falls back to 1; with a width of 1080, a 500-wide image
					// gives variant 1.
					int tempIdx = new Random().nextInt(NEWS_HALF_LAYOUT_COUNT) + 1;
					if (layoutIdx + tempIdx == 4) {
						layoutIdx = 1;
					} else {
						if (item.getThumbnailUrl() == null
								|| item.getImageWidth() < feedWidth / 2) {
							layoutIdx = 1;
						} else {
							layoutIdx = tempIdx;
						}
					}
				} else {
					layoutIdx = 1;
				}
			} else {
				layoutIdx = 1;
			}
			// Stored on the item so later binds skip the random choice and setupPageLayout sees
			// the same variant.
			item.setLayoutIdx(layoutIdx);
		}
		try {
			// A key already stored on the item takes priority over the computed one.
			if (item.getLayoutKey() != null && item.getLayoutKey().length() > 0) {
				rowView = mRecycledViews.poll(item.getLayoutKey());
				if (rowView == null) {
					rowView = inflater.inflate(
							layoutsOptionsMap.get(item.getLayoutKey()), null);
					// The tag is the pool key; recycleViews skips untagged children, so without it
					// this view would never be reused.
					rowView.setTag(item.getLayoutKey());
				}
			} else {
				// Example: rows 2 and variant 1 give type + "_2#1".
				String layoutKey = type + "_" + rows + "#" + layoutIdx;
				// a card that has only a half-page layout stretches it over a page of its own
				if (!layoutsOptionsMap.containsKey(layoutKey) && layoutsOptionsMap.containsKey(type + "_2#1")) {
					layoutKey = type + "_2#1";
				}
				// The key is written to the item only when a fresh view is inflated. A pooled hit
				// leaves the item without a stored key, so its next bind computes the key again.
				rowView = mRecycledViews.poll(layoutKey);
				if (rowView == null) {
					rowView = inflater.inflate(
							layoutsOptionsMap.get(layoutKey), null);
					rowView.setTag(layoutKey);
					item.setLayoutKey(layoutKey);
				}
			}
		} catch (Exception e) {
			rowView = inflater.inflate(layoutsOptionsMap.get(GENERIC_LAYOUT_ID),
					null);
			item.setLayoutKey(GENERIC_LAYOUT_ID);
		}
		return rowView;
	}

	/**
	 * A page is four row units tall, so rowHeight is a quarter of the page height. For a 1600 px
	 * page, rowHeight is 400 and a half-page card is 800 px.
	 */
	private void populatePageViews(LinearLayout container,
			ArrayList<NewsItem> items, int position) {
		int totalWidth = SizeUtils.getFeedItemWidth(context);
		int totalHeight = SizeUtils.getFeedsPageHeight(context);
		int rowHeight = totalHeight / 4;
		int startPos = 0;
		int i;
		// Example: if the earlier pages hold 3 and 2 items, this page starts at overall position
		// 5.
		for (i = 0; i < position; i++) {
			startPos += pagesOfItems.get(i).size();
		}
		for (i = 0; i < items.size(); i++) {
			NewsItem item = items.get(i);
			int rows = item.getNumRowsInPage();
			View rowView = setupPageLayout(item, rows, rowHeight, totalWidth,
					position);

			if (rowView != null) {
				// An EMPTY item replaces the rest of the page with the empty-state view and stops
				// the loop. Its card was already built by setupPageLayout above but is discarded
				// here.
				if (item.getType().equals(NewsItemTypeEnum.EMPTY.getType())) {
					rowView = setupEmptyPage();
					container.addView(rowView);
					break;
				}

				// The overall position, not the position within the page, is what the content
				// viewer receives on click.
				int itemPos = startPos + i;
				rowView.setOnClickListener(new RowViewOnClickListener(item,
						itemPos));
				// Separators go between cards only, never above the first one.
				if (i > 0) {
					LinearLayout separator = generateSeparator();
					container.addView(separator);
				}
				container.addView(rowView);
			}
		}
	}

	/**
	 * Dispatches on item type after getCurrentTypeLayout has set layoutIdx for this same item. The
	 * cover flag stored on the item is read again on click, to pick the colour scheme for the read
	 * state. The card is finally sized to feedWidth by rows × rowHeight.
	 */
	private View setupPageLayout(NewsItem item, int rows, int rowHeight,
			int feedWidth, int position) {
		View rowView = getCurrentTypeLayout(item.getType(), rows, item,
				feedWidth);

		int layoutHeight = rowHeight * rows;
		if (item.getType().equals(NewsItemTypeEnum.NEWS.getType())) {
			switch (rows) {
			case LAYOUT_ROW_PAGE:
				setupNewsRowPage(rowView, item, position);
				item.setCoverFlag(false);
				break;
			case LAYOUT_HALF_PAGE:
				if (layoutIdx == 2) {
					setupNewsCoverPage(rowView, item, layoutHeight, position);
					item.setCoverFlag(true);
				} else {
					setupNewsHalfPage(rowView, item, layoutHeight, position);
					item.setCoverFlag(false);
				}
				break;
			case LAYOUT_FULL_PAGE:
				// Variant 3 is the full-bleed image page. It uses the feed item width in landscape
				// but the whole screen width otherwise, so in portrait it can be wider than the
				// other cards.
				if (layoutIdx == 3) {
					@SuppressWarnings("static-access")
					boolean showLandscape = SettingsUtils.getInstance()
							.checkOrientation();
					if (showLandscape) {
						feedWidth = SizeUtils.getFeedItemWidth(context);
					} else {
						feedWidth = SizeUtils.getScreenSize(context)[0];
					}
					setupNewsFullPage(rowView, item, layoutHeight, feedWidth,
							position);
					item.setCoverFlag(false);
				} else if (layoutIdx == 2) {
					setupNewsCoverPage(rowView, item, layoutHeight, position);
					item.setCoverFlag(true);
				} else {
					setupNewsFullPage(rowView, item, layoutHeight, feedWidth,
							position);
					item.setCoverFlag(false);
				}
				break;
			default:
				break;
			}
		} else if (item.getType().equals(NewsItemTypeEnum.AD.getType())) {
			setupAdPage(rowView, item);
			item.setCoverFlag(false);
		} else if (item.getType().equals(NewsItemTypeEnum.WIDGET.getType())) {
			setupWidgetPage(rowView, item);
			item.setCoverFlag(false);
		} else if (item.getType().equals(NewsItemTypeEnum.ACHIEVEMENT.getType())) {
			setupAchievementPage(rowView, item, position);
			item.setCoverFlag(false);
		} else if (item.getType().equals(NewsItemTypeEnum.COVER.getType())) {
			setupCoverPage(rowView, item);
			item.setCoverFlag(true);
		} else if (item.getType().equals(NewsItemTypeEnum.TWITTER.getType())) {
			setupSocialPage(rowView, item, layoutHeight);
			item.setCoverFlag(false);
		} else if (item.getType().equals(NewsItemTypeEnum.FACEBOOK.getType())) {
			setupSocialPage(rowView, item, layoutHeight);
			item.setCoverFlag(false);
		} else if (item.getType().equals(NewsItemTypeEnum.RECIPE.getType())) {
			setupRecipePage(rowView, item, layoutHeight, position);
			item.setCoverFlag(false);
		} else if (item.getType().equals(NewsItemTypeEnum.DISCUSSION.getType())) {
			setupDiscussionPage(rowView, item);
			item.setCoverFlag(false);
		} else if (item.getType()
				.equals(NewsItemTypeEnum.MERCHANDISE.getType())) {
			setupMerchandiseFullPage(rowView, item, layoutHeight, position);
			item.setCoverFlag(false);
		} else {
			// a recycled generic row still holds the views the last bind added
			for (int id : new int[] { R.id.feed_item_top_container, R.id.feed_item_left_container,
					R.id.feed_item_middle_container, R.id.feed_item_bottom_container }) {
				((ViewGroup) rowView.findViewById(id)).removeAllViews();
			}
			setupCommonElements(rowView, item, rowHeight, position);
			switch (rows) {
			case 1:
				setupOneRowView(rowView, item, rowHeight);
				break;
			case 2:
				setupTwoRowView(rowView, item, rowHeight, position);
				break;
			case 3:
				setupThreeRowView(rowView, item, rowHeight, position);
				break;
			case 4:
				setupFourRowView(rowView, item, rowHeight, position);
				break;
			default:
				break;
			}
			item.setCoverFlag(false);
		}
		rowView.setLayoutParams(new LinearLayout.LayoutParams(feedWidth,
				layoutHeight));
		return rowView;
	}

	/**
	 * Quarter-page news shows only the title, the source line and the read-state colours.
	 */
	private void setupNewsRowPage(View rowView, NewsItem item, int position) {
		TextView title = (TextView) rowView.findViewById(R.id.title_text);
		if (title != null && item.getTitle() != null) {
			title.setText(Html.fromHtml(item.getTitle()));
		}
		setupBottomView(rowView, item, position, false);
		checkItemRead(rowView, item, false);
	}

	/**
	 * The flow text view wraps text around the thumbnail or hides it when there is none. Any
	 * failure while filling it is printed and the card is left as it stands.
	 */
	private void setupNewsHalfPage(View rowView, NewsItem item,
			int viewHeight, int position) {
		try {
			FlowTextView flowTextView = (FlowTextView) rowView
					.findViewById(R.id.flow_text_view);

			if (item.getThumbnailUrl() != null) {
				ImageUtils.getInstance().loadImage(context,
						flowTextView.getImageView(), item.getThumbnailUrl(),
						item.getImageLoadingSizeType(),
						Priority.IMMEDIATE);
				flowTextView.getImageView().setScaleType(ScaleType.CENTER_CROP);
			} else {
				flowTextView.hideImage();
			}
			// Text height budget is three quarters of the card minus one vertical padding. For an
			// 800 px card with 20 px padding this is (800 − 20) × 3 / 4 = 585.
			int h = viewHeight
					- context.getResources().getDimensionPixelOffset(
							R.dimen.feed_item_padding_vertical);
			h = h * 3 / 4;

			flowTextView.setContents(h, item.getTitle(), item.getDescription(),
					null);
			setupBottomView(rowView, item, position, false);
			checkItemRead(rowView, item, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the image behind white text. Only the full-page cover shows a description; the
	 * half-page cover hides it and drops the title padding.
	 */
	private void setupNewsCoverPage(View rowView, final NewsItem item,
			final int viewHeight, int position) {
		final int verticalPadding = context.getResources()
				.getDimensionPixelOffset(R.dimen.feed_item_padding_vertical);
		ImageView imageView = (ImageView) rowView
				.findViewById(R.id.feed_image);

		ImageUtils.getInstance().loadImage(context, imageView, item.getThumbnailUrl(),
				item.getImageLoadingSizeType(),
				Priority.IMMEDIATE);
		final TextView titleText = (TextView) rowView
				.findViewById(R.id.title_text);
		if (item.getTitle() != null) {
			titleText.setText(Html.fromHtml(item.getTitle()));
		}
		final TextView descText = (TextView) rowView
				.findViewById(R.id.desc_text);
		if (item.getNumRowsInPage() == LAYOUT_FULL_PAGE) {
			if (item.getDescription() != null) {
				descText.setText(Html.fromHtml(item.getDescription()));
			}
			// Line counts and the title's height are known only after layout, so a one-time global
			// layout listener trims the description. It removes itself first, using the newer
			// removal method on Jelly Bean and above, so that its own setText does not trigger it
			// again.
			ViewTreeObserver vto = titleText.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					try {
						ViewTreeObserver obs = titleText.getViewTreeObserver();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							obs.removeOnGlobalLayoutListener(this);
						} else {
							obs.removeGlobalOnLayoutListener(this);
						}
						int paddingBottom = context
								.getResources()
								.getDimensionPixelOffset(
										R.dimen.feed_item_padding_vertical);
						// Space left for the description below the title within the lower half.
						// Example: card 1600, padding 20, title 120 gives 800 − 60 − 120 − 20 =
						// 600; with 50 px lines that fits 12 lines.
						int descHeight = viewHeight / 2 - verticalPadding * 3
								- titleText.getHeight() - paddingBottom;

						if (descHeight >= 0) {
							int descLines = descHeight
									/ descText.getLineHeight();
							// If the text runs longer, it is cut at the end of the last line that
							// fits, and its last three characters are replaced by "...". If that
							// line ends before three characters, subSequence throws and the catch
							// leaves the text uncut.
							if (descText.getLineCount() > descLines) {
								int lineEndIndex = descText.getLayout()
										.getLineEnd(descLines - 1);
								String text = descText
										.getText()
										.subSequence(0, lineEndIndex - "...".length())
										+ "...";
								descText.setText(Html.fromHtml(text));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			descText.setVisibility(View.VISIBLE);
		} else {
			titleText.setPadding(0, 0, 0, 0);
			descText.setVisibility(View.GONE);
		}
		setupBottomView(rowView, item, position, true);
		checkItemRead(rowView, item, true);
	}

	/**
	 * Image on the top half, then title and a description trimmed to fit the rest. The
	 * "MOST_SHARED" flag badge appears only when there is a thumbnail.
	 */
	private void setupNewsFullPage(View rowView, final NewsItem item,
			final int viewHeight, final int viewWidth, final int position) {
		final int verticalPadding = context.getResources()
				.getDimensionPixelOffset(R.dimen.feed_item_padding_vertical);
		ImageView imageView = (ImageView) rowView
				.findViewById(R.id.feed_image);
		if (imageView != null && item.getThumbnailUrl() != null) {
			int imgHeight = 0;
			// The full-bleed variant 3 takes exactly half the card; the others subtract one
			// vertical padding from that half.
			if (layoutIdx == 3) {
				imgHeight = viewHeight / 2;
			} else {
				imgHeight = viewHeight / 2 - verticalPadding;
			}
			imageView.setLayoutParams(new LinearLayout.LayoutParams(viewWidth,
					imgHeight));
			ImageUtils
					.getInstance()
					.loadImage(context, imageView, item.getThumbnailUrl(),
							item.getImageLoadingSizeType(),
							Priority.IMMEDIATE);
		} else {
			imageView.setVisibility(View.GONE);
		}

		RelativeLayout flagLayout = (RelativeLayout) rowView
				.findViewById(R.id.feed_flag);
		ImageView flagArrow = (ImageView) rowView
				.findViewById(R.id.feed_flag_arrow);
		String topSharedFlag = item.getFlag();
		if (item.getThumbnailUrl() != null) {
			if (topSharedFlag != null && topSharedFlag.length() > 0
					&& topSharedFlag.equals("MOST_SHARED")) {
				flagLayout.setVisibility(View.VISIBLE);
				flagArrow.setVisibility(View.VISIBLE);
			} else {
				flagLayout.setVisibility(View.GONE);
				flagArrow.setVisibility(View.GONE);
			}
		} else {
			flagLayout.setVisibility(View.GONE);
			flagArrow.setVisibility(View.GONE);
		}

		final TextView titleText = (TextView) rowView
				.findViewById(R.id.title_text);
		if (item.getTitle() != null) {
			titleText.setText(Html.fromHtml(item.getTitle()));
		}
		final TextView descText = (TextView) rowView
				.findViewById(R.id.desc_text);
		if (item.getDescription() != null) {
			descText.setText(Html.fromHtml(item.getDescription()));
		}
		ViewTreeObserver vto = titleText.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				try {
					ViewTreeObserver obs = titleText.getViewTreeObserver();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						obs.removeOnGlobalLayoutListener(this);
					} else {
						obs.removeGlobalOnLayoutListener(this);
					}
					int descHeight;
					int paddingBottom = context
							.getResources()
							.getDimensionPixelOffset(
									R.dimen.feed_item_padding_vertical);
					// Reads the shared layoutIdx field when the listener fires after layout, not
					// the value it had at bind time. Variant 3 reserves one more padding than the
					// others.
					if (layoutIdx == 3) {
						descHeight = viewHeight / 2 - verticalPadding * 4
								- titleText.getHeight() - paddingBottom;
					} else {
						descHeight = viewHeight / 2 - verticalPadding * 3
								- titleText.getHeight() - paddingBottom;
					}

					if (descHeight >= 0) {
						int descLines = descHeight / descText.getLineHeight();
						if (descText.getLineCount() > descLines) {
							int lineEndIndex = descText.getLayout().getLineEnd(
									descLines - 1);
							String text = descText.getText().subSequence(0, lineEndIndex - "...".length())
									+ "...";
							descText.setText(Html.fromHtml(text));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		descText.setVisibility(View.VISIBLE);
		setupBottomView(rowView, item, position, false);
		checkItemRead(rowView, item, false);
	}

	/**
	 * Runs off the main thread. It parses the widget's JSON array into items, stores each in the
	 * database, then opens the content viewer on the item whose content id matches. A parse error
	 * stops the loop but keeps the items parsed before it, and no activity starts if none were
	 * parsed.
	 */
	private class LoadArticleTask extends Thread {
		private Context context;
		private String id;
		private int pos;
		private String type;
		private String jsonStr;
		private ArrayList<NewsItem> feedItems = new ArrayList<NewsItem>();

		public LoadArticleTask(Context context, String id, int pos,
				String type, String jsonStr) {
			this.context = context;
			this.id = id;
			this.pos = pos;
			this.type = type;
			this.jsonStr = jsonStr;
		}

		@Override
		public void run() {

			try {
				JSONArray arr = new JSONArray(jsonStr);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject json = arr.getJSONObject(i);
					NewsItem item = new NewsItem(json);
					database.insertItem(item);
					feedItems.add(item);
				}
				Thread.sleep(50);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (feedItems.size() != 0) {
				Intent intent = new Intent();
				intent.setClass(EumakhApplication.getContext(),
						ContentViewActivity.class);
				intent.putExtra("EXTRA_SELECTED_POSITION", pos);
				intent.putExtra("EXTRA_SELECTED_CONTENT_ID", id);
				for (NewsItem item : feedItems) {
					// If no item matches, the intent has no selected item. If several match, the
					// last one wins.
					if (id.equals(item.getContentId())) {
						intent.putExtra("EXTRA_SELECTED_ITEM", item);
					}
				}
				if (context != null)
					context.startActivity(intent);
			}
		}
	}

	/**
	 * Base client for widget pages. Once a page has loaded, it calls the page's init function with
	 * the subscribed section ids.
	 */
	class WidgetWebViewClient extends WebViewClient {
		public WidgetWebViewClient() {

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/** Other pages open in the browser, so the bridge serves the feed's widget page alone. */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			try {

				JSONObject options = new JSONObject();
				options.put("subscribedSections", SectionDataHelper
						.getInstance().getSelectedSectionIds());
				// Produces a script URL such as javascript:init({"subscribedSections":[...]}), so
				// the page receives the list as a JavaScript object literal.
				String fn = String.format("javascript:init(%s)",
						options.toString());
				view.loadUrl(fn);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Exposed to widget page scripts under the name given to addJavascriptInterface. The platform
	 * calls these annotated methods on a WebView background thread, not on the main thread.
	 */
	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		/** Subscribe sections from widget. */
		@JavascriptInterface
		public void subscribeSection(String id) {
			SectionDataHelper.getInstance().subscribeSection(id);
			Properties props = new Properties();
			props.put("categoryId", id);
			TrackingProvider.track("Clicked widget subscribe section", props);
		}

		/** Unsubscribe sections from widget. */
		@JavascriptInterface
		public void unsubscribeSection(String id) {
			SectionDataHelper.getInstance().unsubscribeSection(id);
			// The event lets other parts of the app react to the removal of a section made from
			// inside the widget.
			EventBus.getDefault().post(new UnsubscribedSectionEvent(id));
			Properties props = new Properties();
			props.put("categoryId", id);
			TrackingProvider.track("Clicked widget unsubscribe section", props);
		}

		/** Open sections feeds. */
		@JavascriptInterface
		public void openSections(String ids) {
			Intent intent = new Intent(mContext, CategoryActivity.class);
			Bundle bundle = new Bundle();
			// The page sends a comma-separated id list; "a,b" becomes {"a","b"}. The raw string is
			// what gets tracked.
			String[] sectionIds = ids.split(",");
			bundle.putStringArray("SECTION_IDS", sectionIds);
			bundle.putString("REFERRER", "recommended widget open section");
			intent.putExtras(bundle);
			Properties props = new Properties();
			props.put("categoryId", ids);
			TrackingProvider.track("Clicked widget open section", props);
			mContext.startActivity(intent);
		}

		/** Open article. */
		@JavascriptInterface
		public void openArticle(String id, int pos, String type, String jsonStr) {
			Log.d(TAG, "Trying to open article, id=" + id);
			Properties props = new Properties();
			props.put("contentId", id);
			TrackingProvider.track("Clicked widget open article", props);
			// Parsing and the database inserts run on a new thread, keeping them off the bridge
			// call.
			new LoadArticleTask(mContext, id, pos, type, jsonStr).start();
		}

		/** Share the article. */
		@JavascriptInterface
		public void shareArticle(String jsonStr) {
			try {
				// The page sends one item as JSON. Parse or share failures are only printed.
				NewsItem item = new NewsItem(new JSONObject(jsonStr));
				Properties props = new Properties();
				props.put("referrer", "category feed recommended articles");
				props.put("category", item.getCategory());
				ShareUtils.share(item, mContext, props);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds a loading spinner and load-time logging to the base client. Calling super in
	 * onPageFinished keeps the init call to the page.
	 */
	private class LoadWidgetPageViewClient extends WidgetWebViewClient {
		private NewsItem item;
		private ProgressBar loadingIcon;
		private Date startTime;
		
		public LoadWidgetPageViewClient(NewsItem item, ProgressBar loadingIcon) {
			this.item = item;
			this.loadingIcon = loadingIcon;
		}
		
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingIcon.setVisibility(View.VISIBLE);
            startTime = new Date();
            Log.d(TAG, "Widget page started, title=" + item.getTitle() + " url=" + url);
        }
		
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
            	loadingIcon.setVisibility(View.GONE);
                Date endTime = new Date();
                // If the finish callback arrives without a start, startTime is null and the
                // exception is caught after the spinner is already hidden.
                long timeElapsed = endTime.getTime() - startTime.getTime();
                Log.d(TAG, "Widget page finished, timeElapsed=" + timeElapsed + " title=" +item.getTitle() + " url=" + url);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * Configures the card's WebView once: JavaScript, DOM storage and cache-first loading, the
	 * item's HTML loaded without a base URL, and the bridge registered as "Android". The view is
	 * stored in its own tag rather than in rowView's tag, so the reuse test above checks rowView's
	 * tag, which getCurrentTypeLayout sets to the layout key.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private View setupWidgetPage(View rowView, NewsItem item) {
		View widget;
		if (rowView.getTag() instanceof View) {
			widget = (View) rowView.getTag();
		} else {
			WebView webView = (WebView) rowView.findViewById(R.id.widgetView);
			if (ProxyUtils.runProxy()) {
				ProxyUtils.setProxy(webView);
			}
			ProgressBar loadingIcon = (ProgressBar)rowView
					.findViewById(R.id.loadingIndicator);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webSettings.setAppCacheEnabled(true);
			String cachePath = context.getCacheDir().getAbsolutePath();
			webSettings.setAppCachePath(cachePath);
			webSettings.setDomStorageEnabled(true);
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setWebViewClient(new LoadWidgetPageViewClient(item, loadingIcon));
			webView.loadDataWithBaseURL(null, item.getHtml(), "text/html",
					"utf-8", null);
			webView.addJavascriptInterface(new WebAppInterface(context),
					"Android");

			Log.d("widget", "Creating widget, title=" + item.getTitle());
			
			// Returning true for move events consumes them before the WebView sees them, so the
			// widget does not scroll on drags, while taps still reach the page.
			webView.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            return (event.getAction() == MotionEvent.ACTION_MOVE);
		        } 
		    });
			
			widget = webView;
			widget.setTag(webView);
		}
		return widget;
	}

	/**
	 * Ad cards are a single image, loaded with the item's blur setting.
	 */
	private View setupAdPage(View rowView, NewsItem item) {
		ImageView imageView = (ImageView) rowView
				.findViewById(R.id.ad_image_view);

		ImageUtils
				.getInstance()
				.loadImage(context, imageView, item.getThumbnailUrl(),
						item.getImageLoadingSizeType(),
						item.getImageShouldFuzz(), Priority.IMMEDIATE);
		return imageView;
	}

	/**
	 * Builds a fresh empty-state view each time. It has no tag, so recycleViews never pools it.
	 */
	public View setupEmptyPage() {
		EmptyLayout emptyView = new EmptyLayout(context);
		emptyView.setupEmptyLayout(EmptyLayout.EMPTY_TYPE_BROKEN, "", null);
		return emptyView;
	}

	/**
	 * Group cover with a date, section name and a list of top-story titles. With an image, a
	 * gradient and light text are used; without one, the image is hidden and dark text is used.
	 */
	private void setupCoverPage(View rowView, NewsItem item) {
		ImageView imageView = (ImageView) rowView
				.findViewById(R.id.group_cover_image_view);
		View groupPartition = rowView.findViewById(R.id.feed_group_partition);
		LinearLayout groupViewAll = (LinearLayout) rowView
				.findViewById(R.id.feed_group_view_all_btn);
		TextView groupTopStories = (TextView) rowView
				.findViewById(R.id.feed_group_top_stories);
		TextView groupDatetime = (TextView) rowView
				.findViewById(R.id.feed_group_datetime);
		TextView groupName = (TextView) rowView
				.findViewById(R.id.feed_group_category);
		LinearLayout gradient = (LinearLayout) rowView
				.findViewById(R.id.group_cover_gradient_layout);

		if (item.getThumbnailUrl() != null) {
			ImageUtils.getInstance().loadImage(context, imageView, item.getThumbnailUrl(),
					item.getImageLoadingSizeType(),
					Priority.IMMEDIATE);
			gradient.setVisibility(View.VISIBLE);

			groupDatetime.setTextColor(context.getResources().getColor(
					R.color.feed_cover_text_color));
			groupTopStories.setTextColor(context.getResources().getColor(
					R.color.feed_cover_text_color));
			groupName.setTextColor(context.getResources().getColor(
					R.color.feed_cover_text_color));
			groupPartition.setBackgroundColor(context.getResources().getColor(
					R.color.feed_cover_text_color));
		} else {
			imageView.setVisibility(View.GONE);
			gradient.setVisibility(View.GONE);
			groupDatetime.setTextColor(context.getResources().getColor(
					R.color.feed_cover_text_color_dark));
			groupTopStories.setTextColor(context.getResources().getColor(
					R.color.feed_cover_text_color_dark));
			groupName.setTextColor(context.getResources().getColor(
					R.color.feed_cover_text_color_dark));
			groupPartition.setBackgroundColor(context.getResources().getColor(
					R.color.feed_cover_text_color_dark));
		}

		groupDatetime.setText(TimeUtils.getDateFormat(item.getDate(),
				"dd MMM, EEEE"));
		groupName.setText(item.getItemCategory());
		// "View all" jumps to the item's section through the running CategoryActivity instance and
		// does nothing when there is none.
		groupViewAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (CategoryActivity.getInstance() != null) {
					CategoryActivity.getInstance().goToSection(
							item.getItemCategory(), true);
				}
			}
		});

		LinearLayout groupTitleLayout = (LinearLayout) rowView
				.findViewById(R.id.feed_group_title_layout);
		// The title list is rebuilt on every bind, so a recycled cover does not pile up the
		// previous item's titles.
		groupTitleLayout.removeAllViews();
		ArrayList<TopStoryItem> list = item.getTopStoryItems();
		for (int i = 0; i < list.size(); i++) {
			int padding = context.getResources().getDimensionPixelOffset(
					R.dimen.feed_item_cover_title_padding);
			TextView tv = new TextView(context);
			String title = list.get(i).getTitle();
			if (title != null) {
				tv.setText(Html.fromHtml(title));
			}
			tv.setPadding(0, padding, 0, padding);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources()
					.getDimension(R.dimen.feed_item_cover_item_padding));
			tv.setTag(list.get(i));
			if (item.getThumbnailUrl() != null) {
				tv.setTextColor(context.getResources().getColor(
						R.color.feed_cover_text_color));
			} else {
				tv.setTextColor(context.getResources().getColor(
						R.color.feed_cover_text_color_dark));
			}
			tv.setTypeface(Typeface.createFromAsset(context.getAssets(),
					"fonts/lato/Lato-Bold.ttf"));
			groupTitleLayout.addView(tv);
		}
	}

	/**
	 * Twitter and Facebook card. The rowHeight argument is the whole card height, so an attached
	 * image fills the card behind light text. Without an image, the plain feed colours are used.
	 */
	private void setupSocialPage(View rowView, NewsItem item, int rowHeight) {
		ImageView avatar = (ImageView) rowView
				.findViewById(R.id.twitter_avatar_image);
		ImageUtils.getInstance().loadCircleImage(avatar, item.getSourceImage(),
				item.getImageLoadingSizeType(),
				Priority.IMMEDIATE);
		LinearLayout background = (LinearLayout) rowView
				.findViewById(R.id.twitter_background);
		TextView username = (TextView) rowView
				.findViewById(R.id.twitter_username_text);
		TextView userid = (TextView) rowView
				.findViewById(R.id.twitter_userid_text);
		TextView content = (TextView) rowView
				.findViewById(R.id.twitter_content_text);
		TextView datetime = (TextView) rowView
				.findViewById(R.id.twitter_datetime_text);
		ImageView logo = (ImageView) rowView.findViewById(R.id.twitter_logo);

		if (item.getThumbnailUrl() != null && item.getThumbnailUrl().length() > 0) {
			background.setVisibility(View.VISIBLE);
			userid.setTextColor(context.getResources().getColor(
					R.color.feed_cover_text_color));
			username.setTextColor(context.getResources().getColor(
					R.color.feed_cover_text_color));
			content.setTextColor(context.getResources().getColor(
					R.color.feed_cover_text_color));
			datetime.setTextColor(context.getResources().getColor(
					R.color.feed_cover_text_color));

			ImageView image = (ImageView) rowView
					.findViewById(R.id.twitter_attached_image);
			image.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, rowHeight));
			image.setScaleType(ScaleType.CENTER_CROP);

			ImageUtils.getInstance().loadImage(context, image, item.getThumbnailUrl(),
					item.getImageLoadingSizeType(), Priority.IMMEDIATE);
		} else {
			background.setVisibility(View.GONE);
			userid.setTextColor(context.getResources().getColor(
					R.color.feed_text_secondary));
			username.setTextColor(context.getResources().getColor(
					R.color.feed_text_main));
			content.setTextColor(context.getResources().getColor(
					R.color.feed_text_content));
			datetime.setTextColor(context.getResources().getColor(
					R.color.feed_text_secondary));
		}
		content.setEllipsize(TextUtils.TruncateAt.END);
		content.setMaxLines(5);
		username.setText(item.getSourceName());
		userid.setText("@" + item.getSourceId());
		content.setText(item.getTitle());
		ViewTreeObserver vto = userid.getViewTreeObserver();
		// Runs once after layout: a user id that had to be ellipsized on its first line is hidden.
		// This runs after the type branch below, so it can hide an id that the Twitter branch had
		// made visible.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = userid.getViewTreeObserver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}
				if (userid.getLayout() != null) {
					int ellipsisCnt = userid.getLayout().getEllipsisCount(0);
					if (ellipsisCnt > 0) {
						userid.setVisibility(View.GONE);
					} else {
						userid.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		if (item.getType() != null
				&& item.getType().equals(NewsItemTypeEnum.TWITTER.getType())) {
			userid.setVisibility(View.VISIBLE);
			logo.setImageDrawable(context.getResources().getDrawable(
					R.drawable.placeholder_feed_twitter_icon));
		} else if (item.getType() != null
				&& item.getType().equals(NewsItemTypeEnum.FACEBOOK.getType())) {
			userid.setVisibility(View.GONE);
			logo.setImageDrawable(context.getResources().getDrawable(
					R.drawable.placeholder_feed_facebook_icon));
		}
		String formatTime = TimeUtils.getRelativeTimeFormat(item.getDateString(),
				context);
		datetime.setText(formatTime);

		FeedButtonUtils.getInstance().setupFeedButton(rowView, item, mFlipView,
				loadingBox, true);
	}

	/**
	 * Recipe cards have no read-state colouring. Text budget example: an 800 px card with 20 px
	 * padding gives (800 − 40) × 3 / 4 − 20 = 550.
	 */
	private void setupRecipePage(View rowView, NewsItem item, int viewHeight,
			int position) {
		FlowTextView flowTextView = (FlowTextView) rowView
				.findViewById(R.id.flow_text_view);

		if (item.getThumbnailUrl() == null) {
			flowTextView.hideImage();
		}
		int h = viewHeight
				- context.getResources().getDimensionPixelOffset(
						R.dimen.feed_item_padding_vertical) * 2;
		h = h * 3 / 4 - 20;
		flowTextView
				.setContents(h, item.getTitle(), item.getDescription(), null);
		if (item.getThumbnailUrl() != null) {
			ImageUtils.getInstance().loadImage(context, flowTextView.getImageView(),
					item.getThumbnailUrl(),
							item.getImageLoadingSizeType(),
							Priority.IMMEDIATE);
			flowTextView.getImageView().setScaleType(ScaleType.CENTER_CROP);
		}

		setupBottomView(rowView, item, position, false);
	}

	private void setupAchievementPage(View rowView, NewsItem item, int position) {
		TextView txtAchievementTitle = (TextView) rowView
				.findViewById(R.id.feed_item_title);
		txtAchievementTitle.setText(item.getTitle());

		TextView txtAchievementDesc = (TextView) rowView
				.findViewById(R.id.feed_item_desc);
		txtAchievementDesc.setText(item.getDescription());
	}

	/**
	 * Shows the topic plus the latest reply. getLastMessage and its user must be non-null here, or
	 * the dereference throws up to getView's catch.
	 */
	private void setupDiscussionPage(View rowView, NewsItem item) {
		ImageView avatar = (ImageView) rowView
				.findViewById(R.id.discussion_avatar_image);
		ImageUtils.getInstance().loadCircleImage(avatar, item.getSourceImage(),
				item.getImageLoadingSizeType(),
				Priority.IMMEDIATE);
		TextView title = (TextView) rowView.findViewById(R.id.discussion_title);
		TextView username = (TextView) rowView
				.findViewById(R.id.discussion_username);
		TextView itemtype = (TextView) rowView
				.findViewById(R.id.discussion_item_type);
		TextView desc = (TextView) rowView
				.findViewById(R.id.discussion_topic_desc);
		if (title != null) {
			title.setText(item.getTitle());
		}
		if (username != null) {
			username.setText(item.getSourceName());
		}
		if (itemtype != null) {
			itemtype.setText(NewsItemTypeEnum.getDisplayText(context,
					item.getType()));
		}
		if (desc != null) {
			desc.setText(item.getDescription());
		}

		FeedButtonUtils.getInstance().setupFeedButton(rowView, item, mFlipView,
				loadingBox, false);

		ImageView replyAvatar = (ImageView) rowView
				.findViewById(R.id.discussion_reply_avatar_image);
		ImageUtils
				.getInstance()
				.loadCircleImage(
						replyAvatar,
						item.getLastMessage().user.avatarUrl,
						ImageUtils.IMAGE_SIZE_MID,
						Priority.IMMEDIATE);
		TextView replyText = (TextView) rowView
				.findViewById(R.id.discussion_reply_content_text);
		if (replyText != null) {
			replyText.setText(item.getLastMessage().message);
		}
	}

	/**
	 * Formats seconds as minutes:seconds with two-digit seconds and no hour field. 125 gives
	 * "2:05" and 3725 gives "62:05".
	 */
	private String getDurationString(int duration) {
		int sec = duration % 60;
		String secStr;
		if (sec < 10) {
			secStr = "0" + sec;
		} else {
			secStr = sec + "";
		}
		int min = duration / 60;
		return min + ":" + secStr;
	}

	// setup views
	private void setupOneRowView(View rowView, NewsItem item, int rowHeight) {

		// Adds a square thumbnail to the left container. Its side is one row minus two vertical
		// paddings, for example 400 − 40 = 360.
		if (item.getThumbnailUrl() != null && item.getThumbnailUrl().length() > 0) {

			ImageView imageView = new ImageView(context);

			if (item.getThumbnailUrl() == null) {
				imageView.setVisibility(View.GONE);
			} else {
				int imgHeight = rowHeight
						- context.getResources().getDimensionPixelOffset(
								R.dimen.feed_item_padding_vertical) * 2;
				imageView.setLayoutParams(new RelativeLayout.LayoutParams(
						imgHeight, imgHeight));
				imageView.setScaleType(ScaleType.CENTER_CROP);
				imageView.setBackgroundColor(context.getResources().getColor(
						R.color.feed_image_view_bg));

				RelativeLayout holder = (RelativeLayout) rowView
						.findViewById(R.id.feed_item_left_container);
				int paddingRight = SizeUtils.convertDipToPixels(context, 10);
				holder.setPadding(0, 0, paddingRight, 0);
				holder.addView(imageView);
				ImageUtils.getInstance().loadImage(context, imageView, item.getThumbnailUrl(),
						item.getImageLoadingSizeType(),
						Priority.IMMEDIATE);
			}
		}
	}

	/**
	 * In two rows a news card gets a left thumbnail and one row of description. A video's image is
	 * one row high.
	 */
	private void setupTwoRowView(View rowView, NewsItem item, int rowHeight,
			int position) {
		if (item.getType().equals(NewsItemTypeEnum.NEWS.getType())) {
			setupNewsView(rowView, item, rowHeight, 2);
		} else if (item.getType().equals(NewsItemTypeEnum.IMAGE_GROUP.getType())) {
			ImageUtils.getInstance().setupImageGroupView(rowView, item, rowHeight, 2);
		} else if (item.getType().equals(NewsItemTypeEnum.VIDEO.getType())) {
			setupVideoFeedView(rowView, item, rowHeight);
		}
	}

	/**
	 * In four rows a news card gets a two-row top image. A video's image is three rows high.
	 */
	private void setupFourRowView(View rowView, NewsItem item, int rowHeight,
			int position) {
		if (item.getType().equals(NewsItemTypeEnum.NEWS.getType())) {
			setupNewsView(rowView, item, rowHeight, 4);
		} else if (item.getType().equals(NewsItemTypeEnum.IMAGE_GROUP.getType())) {
			ImageUtils.getInstance().setupImageGroupView(rowView, item, rowHeight, 4);
		} else if (item.getType().equals(NewsItemTypeEnum.VIDEO.getType())) {
			setupVideoFeedView(rowView, item, rowHeight * 3);
		}
	}

	/**
	 * Three-row cards handle only image groups and video. Other types keep just the common title
	 * and source line.
	 */
	private void setupThreeRowView(View rowView, NewsItem item, int rowHeight,
			int position) {
		if (item.getType().equals(NewsItemTypeEnum.IMAGE_GROUP.getType())) {
			ImageUtils.getInstance().setupImageGroupView(rowView, item, rowHeight, 3);
		} else if (item.getType().equals(NewsItemTypeEnum.VIDEO.getType())) {
			setupVideoFeedView(rowView, item, rowHeight * 2);
		}
	}

	/**
	 * Shared by the two-row and four-row news layouts. The description always takes one row in the
	 * bottom container, below the thumbnail or top image.
	 */
	private void setupNewsView(View rowView, NewsItem item, int rowHeight,
			int rowsToOccupy) {
		if (rowsToOccupy == 2) {
			setupOneRowView(rowView, item, rowHeight);
		} else if (rowsToOccupy == 4) {
			ImageView imageView = new ImageView(context);
			if (item.getThumbnailUrl() == null) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, rowHeight * 2));
				imageView.setScaleType(ScaleType.CENTER_CROP);
				imageView.setBackgroundColor(context.getResources().getColor(
						R.color.feed_image_view_bg));

				RelativeLayout holder = (RelativeLayout) rowView
						.findViewById(R.id.feed_item_top_container);
				holder.addView(imageView);
				ImageUtils.getInstance().loadImage(context, imageView, item.getThumbnailUrl(),
						item.getImageLoadingSizeType(),
						Priority.IMMEDIATE);
			}
		}
		SansSerifTextView contentText = new SansSerifTextView(context);
		contentText.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, rowHeight));

		contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
				.getResources()
				.getDimension(R.dimen.feed_item_desc_text_size));
		contentText.setTextColor(context.getResources().getColor(
				R.color.feed_text_content));
		if (item.getDescription() != null) {
			contentText
					.setText(Html.fromHtml(item.getDescription()));
		}
		contentText
				.setPadding(
						0,
						context.getResources()
								.getDimensionPixelOffset(
										R.dimen.feed_item_padding_vertical), 0,
						0);
		LinearLayout bottomHolder = (LinearLayout) rowView
				.findViewById(R.id.feed_item_bottom_container);
		bottomHolder.addView(contentText);
	}

	/**
	 * Stacks a centered 100×100 px play icon over the video thumbnail in the middle container.
	 */
	private void setupVideoFeedView(View rowView, NewsItem item, int imageHeight) {

		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, imageHeight));
		imageView.setScaleType(ScaleType.CENTER_CROP);
		imageView.setBackgroundColor(context.getResources().getColor(
				R.color.feed_image_view_bg));
		ImageView overlay = new ImageView(context);
		overlay.setImageResource(R.drawable.overlay__play);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,
				RelativeLayout.TRUE);
		overlay.setLayoutParams(layoutParams);

		RelativeLayout holder = (RelativeLayout) rowView
				.findViewById(R.id.feed_item_middle_container);
		holder.addView(imageView);
		holder.addView(overlay);
		ImageUtils.getInstance().loadImage(context, imageView, item.getThumbnailUrl(),
				item.getImageLoadingSizeType(),
				Priority.IMMEDIATE);
	}

	/**
	 * Deal card: image on the top half, then a title trimmed to fit, current, normal and saved
	 * prices, a discount rate and a time-left notice.
	 */
	private void setupMerchandiseFullPage(View rowView, final NewsItem item,
			final int viewHeight, final int position) {
		ImageView imageView = (ImageView) rowView
				.findViewById(R.id.feed_image);
		final int verticalPadding = context.getResources()
				.getDimensionPixelOffset(R.dimen.feed_item_padding_vertical);
		if (item.getThumbnailUrl() == null) {
			imageView.setVisibility(View.GONE);
		} else {
			int imgHeight = viewHeight / 2 - verticalPadding;
			imageView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, imgHeight, 1));
			ImageUtils.getInstance().loadImage(context, imageView, item.getThumbnailUrl(),
					item.getImageLoadingSizeType(),
					Priority.IMMEDIATE);
		}

		final TextView title = (TextView) rowView.findViewById(R.id.title_text);
		if (item.getTitle() != null && title != null) {
			title.setText(Html.fromHtml(item.getTitle()));
		}

		ViewTreeObserver vto = title.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				try {
					ViewTreeObserver obs = title.getViewTreeObserver();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						obs.removeOnGlobalLayoutListener(this);
					} else {
						obs.removeGlobalOnLayoutListener(this);
					}
					// Title budget is two thirds of the half card minus one padding. For a 1600 px
					// card with 20 px padding, 800 × 2 / 3 − 20 = 513 px; with 40 px lines that
					// fits 12 lines.
					int h = viewHeight / 2;
					h = h * 2 / 3
							- context
									.getResources()
									.getDimensionPixelOffset(
											R.dimen.feed_item_padding_vertical);
					int titleLines = h / title.getLineHeight();
					if (title.getLineCount() > titleLines) {
						int lineEndIndex = title.getLayout().getLineEnd(titleLines - 1);
						String text = title.getText().subSequence(0, lineEndIndex - "...".length())
								+ "...";
						if (text != null) {
							title.setText(Html.fromHtml(text));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		TextView currency = (TextView) rowView
				.findViewById(R.id.feed_item_text_currency);
		TextView price = (TextView) rowView
				.findViewById(R.id.feed_item_text_price);
		TextView currencyNormal = (TextView) rowView
				.findViewById(R.id.feed_item_text_currency_normal);
		TextView priceNormal = (TextView) rowView
				.findViewById(R.id.feed_item_text_price_normal);
		TextView currencySave = (TextView) rowView
				.findViewById(R.id.feed_item_text_currency_save);
		TextView priceSave = (TextView) rowView
				.findViewById(R.id.feed_item_text_price_save);
		if (currency != null) {
			currency.setText(item.getCurrency());
		}
		if (currencyNormal != null) {
			currencyNormal.setText(item.getCurrency());
		}
		if (currencySave != null) {
			currencySave.setText(item.getCurrency());
		}

		DecimalFormat df = new DecimalFormat("0.00");
		// Both prices must parse as numbers. A NumberFormatException goes up to getView's catch
		// and leaves the card partly filled.
		float normalPrice = Float.parseFloat(item.getNormalPrice());
		float nowPrice = Float.parseFloat(item.getPrice());

		if (price != null) {
			price.setText(String.valueOf(df.format(nowPrice)));
		}
		if (priceNormal != null) {
			priceNormal.setText(String.valueOf(df.format(normalPrice)));
		}
		Paint paint = priceNormal.getPaint();
		// setFlags replaces the whole flag set, so anti-aliasing has to be turned back on after
		// the strike-through is applied.
		paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		paint.setAntiAlias(true);

		df.setMaximumFractionDigits(2);
		// Example: 30.00 normal and 19.99 now show a saving of "10.01" in the two-decimal format.
		float savePrice = normalPrice - nowPrice;

		if (priceSave != null) {
			priceSave.setText(String.valueOf(df.format(savePrice)));
		}

		TextView discountRate = (TextView) rowView
				.findViewById(R.id.feed_item_discount_rate);
		if (discountRate != null) {
			discountRate.setText(item.getDiscountRate() + "%");
		}
		setupMerchandiseNotice(rowView, item);

		setupBottomView(rowView, item, position, false);
	}

	/**
	 * Picks one notice: days left when the deal ends within a week, otherwise the number already
	 * sold.
	 */
	private void setupMerchandiseNotice(View rowView, NewsItem item) {
		TextView noticeText = (TextView) rowView
				.findViewById(R.id.feed_item_text_notice_text);
		String soldQty = item.getSoldQty();
		String boughtText = String.format(context.getResources().getString(
				R.string.already_bought), soldQty);

		long timeEnd = TimeUtils.dateStringToMilliseconds(item.getTimeEnd());
		long today = TimeUtils.dateStringToMilliseconds(TimeUtils
				.getCurrentDate());
		// Whole days left, with the fraction truncated. Example: 3.5 days gives 3, so "3 days
		// left" is shown. More than 7 days shows the sold count. 1 or less, including a past end
		// date, shows the last-day text.
		int t = (int) ((timeEnd - today) / (1000 * 60 * 60 * 24));

		String timeLeftText = "";
		if (t > 7) {
			timeLeftText = "";
		} else if (t > 1) {
			timeLeftText = t
					+ " "
					+ context.getResources().getString(R.string.days_left);
		} else {
			timeLeftText = context.getResources().getString(R.string.last_day);
		}
		if (!timeLeftText.equals("")) {
			if (noticeText != null) {
				noticeText.setText(timeLeftText);
			}
		} else {
			if (noticeText != null) {
				noticeText.setText(boughtText);
			}
		}
	}

	/**
	 * Title and source line for generic cards. The title gets a fixed height of half a row minus
	 * half a padding (400 px rows with 20 px padding give 190), except for official music videos,
	 * which keep their natural height and allow three lines instead of two.
	 */
	private void setupCommonElements(View rowView, NewsItem item,
			int rowHeight, int position) {

		TextView title = (TextView) rowView
				.findViewById(R.id.feed_item_text_title);
		if (title != null) {
			if (item.getTitle() != null) {
				title.setText(Html.fromHtml(item.getTitle()));
			}
			maxTitleLines = 2;
			if (item.getVideoType() != null
					&& item.getVideoType().equals("official_mv")) {
				maxTitleLines = 3;
			} else {
				title.setHeight(rowHeight / 2
						- context
								.getResources()
								.getDimensionPixelOffset(
										R.dimen.feed_item_padding_vertical) / 2);
			}
			ViewTreeObserver vto = title.getViewTreeObserver();
			// After layout, a title longer than maxTitleLines is cut at the end of that line, and
			// its last three characters are replaced by "...".
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					try {
						ViewTreeObserver obs = title.getViewTreeObserver();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							obs.removeOnGlobalLayoutListener(this);
						} else {
							obs.removeGlobalOnLayoutListener(this);
						}
						if (title.getLineCount() > maxTitleLines) {
							int lineEndIndex = title.getLayout().getLineEnd(
									maxTitleLines - 1);
							String text = title.getText().subSequence(0, lineEndIndex - "...".length())
									+ "...";
							title.setText(text);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		setupBottomView(rowView, item, position, false);
	}

	/**
	 * Fills the source, section and time line and colours it for cover or plain cards. Official
	 * music videos show their duration in place of the time and hide the section.
	 */
	private void setupBottomView(final View rowView, final NewsItem item,
			int position, boolean isCover) {
		LinearLayout sourceLayout = (LinearLayout) rowView
				.findViewById(R.id.feed_item_source_layout);
		View separator = rowView.findViewById(R.id.feed_item_text_separator);
		TextView source = (TextView) rowView
				.findViewById(R.id.feed_item_text_source);
		TextView section = (TextView) rowView
				.findViewById(R.id.feed_item_text_section);
		TextView ago = (TextView) rowView.findViewById(R.id.feed_item_text_ago);

		if (item.getVideoType() != null
				&& item.getVideoType().equals("official_mv")) {
			ago.setText(getDurationString(item.getDuration()));
			section.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		} else {
			if (item.getSourceName() != null) {
				String sourceName = item.getSourceName();
				try {
					// Keeps the part before the first "-": "Site - Extra" shows "Site".
					sourceName = item.getSourceName().split("-")[0].trim();
					source.setText(sourceName);
				} catch (Exception e) {
					source.setText(sourceName);
				}
			}

			// Section names appear only in the "top-stories" feed. The category id becomes a
			// string resource name, so "k-pop" looks up "category_k_pop". getIdentifier returns 0
			// when no such resource exists, and the raw category id is then shown.
			if (item.getItemCategory() != null && category.equals("top-stories")) {
				String postfix = "_"
						+ item.getItemCategory().replace("-", "_");
				String stringResName = "category" + postfix;
				int nameResId = context.getResources().getIdentifier(
						stringResName, "string",
						context.getApplicationInfo().packageName);

				String sectionName = nameResId != 0 ? context.getString(nameResId) : item.getItemCategory();
				section.setText(sectionName);
				section.setVisibility(View.VISIBLE);
				separator.setVisibility(View.VISIBLE);
				section.setTextColor(context.getResources().getColor(
						R.color.feed_text_color_colorful));
			} else {
				if (section.getVisibility() == View.VISIBLE) {
					section.setVisibility(View.GONE);
				}
				if (separator.getVisibility() == View.VISIBLE) {
					separator.setVisibility(View.GONE);
				}
			}

			// Sponsored items hide the section and separator and show the sponsored label in place
			// of the relative time.
			if (item.getExtraSponsored()) {
				if (separator.getVisibility() == View.VISIBLE) {
					separator.setVisibility(View.GONE);
				}
				if (section.getVisibility() == View.VISIBLE) {
					section.setVisibility(View.GONE);
				}
				ago.setText(R.string.feed_item_sponsored);
			} else {
				String udt = TimeUtils.getRelativeTimeFormat(item.getDateString(),
						context);
				ago.setText(udt);
			}
		}
		// Only in the "top-stories" feed does tapping the source line switch to the item's
		// section.
		if (sourceLayout != null && category.equals("top-stories")) {
			sourceLayout.setClickable(true);
			sourceLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (CategoryActivity.getInstance() != null) {
						CategoryActivity.getInstance().goToSection(
								item.getItemCategory(), true);
					}
				}
			});
		}

		if (isCover) {
			separator.setBackgroundColor(context.getResources().getColor(
					R.color.feed_text_color_white));
			source.setTextColor(context.getResources().getColor(
					R.color.feed_text_color_white));
			section.setTextColor(context.getResources().getColor(
					R.color.feed_text_color_white));
			ago.setTextColor(context.getResources().getColor(
					R.color.feed_text_color_white));
		} else {
			separator.setBackgroundColor(context.getResources().getColor(
					R.color.feed_text_secondary));
			source.setTextColor(context.getResources().getColor(
					R.color.feed_text_secondary));
			section.setTextColor(context.getResources().getColor(
					R.color.feed_text_secondary));
			ago.setTextColor(context.getResources().getColor(
					R.color.feed_text_secondary));
		}
		FeedButtonUtils.getInstance().setContext(context).setupFeedButton(rowView, item,
				mFlipView, loadingBox, isCover);
	}

	/**
	 * Click action by type. Covers do nothing here. Ads, widgets and merchandise share, invite or
	 * open their URL in a browser. All other types open the content viewer at their overall
	 * position. View tracking for social and merchandise items runs after the action.
	 */
	private void setupItemOnClick(NewsItem item, int itemPos) {
		if (!item.getType().equals(NewsItemTypeEnum.COVER.getType())) {
			if (item.getType().equals(NewsItemTypeEnum.AD.getType())
					|| item.getType().equals(NewsItemTypeEnum.WIDGET.getType())
					|| item.getType().equals(
							NewsItemTypeEnum.MERCHANDISE.getType())) {
				if (item.getExtraActionType() != null
						&& item.getExtraActionType().equals(
								ExtraFeedTypeEnum.APP_SHARE.getString())) {
					ShareUtils.share(item, context,
							"feed advertisement");
				} else if (item.getExtraActionType() != null
						&& item.getExtraActionType().equals(
								ExtraFeedTypeEnum.INVITE_CONTACT.getString())) {
					try {
						// Strips the dots from the version name and reads the rest as a number, so
						// "1.7.7" becomes 177. Above 176 the invite flow is used; otherwise, or if
						// the parse fails, a share of the app's store link is sent.
						int appVersion = Integer.parseInt(EumakhApplication.getContext()
								.getPackageManager()
								.getPackageInfo(EumakhApplication.getContext().getPackageName(), 0).versionName.replace(".", ""));
						if (appVersion > 176) {
							InviteFriendUtils.SharedApp("feed advertisement", "contact",
									item.getContentId());
						} else {
							NewsItem adItem = new NewsItem();
							adItem.setTitle(context.getResources().getString(
									R.string.share_app_text));
							adItem.setUrl(context.getString(R.string.kpop_app_store_link_prefix)
									+ context.getString(R.string.app_id));
							adItem.setExtraActionType(ExtraFeedTypeEnum.APP_SHARE
									.getString());
							adItem.setContentId(null);
							ShareUtils.share(adItem, context,
									"feed advertisement");
						}
					} catch (Exception e) {
						NewsItem adItem = new NewsItem();
						adItem.setTitle(context.getResources().getString(
								R.string.share_app_text));
						adItem.setUrl(context.getString(R.string.kpop_app_store_link_prefix)
								+ context.getString(R.string.app_id));
						adItem.setExtraActionType(ExtraFeedTypeEnum.APP_SHARE
								.getString());
						adItem.setContentId(null);
						ShareUtils.share(adItem, context,
								"feed advertisement");
						e.printStackTrace();
						Mint.logException(e);
					}
				} else {
					openInBrowser(item);
				}
				if (item.getType() != null
						&& item.getType().equals(NewsItemTypeEnum.AD.getType())) {
					// Popularity tracking for AD items.
					new PopularityProvider().popularityTrackAdClick(item
							.getContentId());
					Properties props = new Properties();
					props.put("adId", item.getContentId());
					TrackingProvider.track("Clicked ad", props);
				} else if (item.getType() != null
						&& item.getType().equals(
								NewsItemTypeEnum.MERCHANDISE.getType())) {
					Properties props = new Properties();
					props.put("merchandiseId", item.getContentId());
					TrackingProvider
							.track("Clicked merchandise", props);
				}
			} else {
				Intent intent = new Intent();
				intent.setClass(context, ContentViewActivity.class);
				intent.putExtra("EXTRA_LAUNCHER_TYPE", ContentViewActivity.CONTENT_LAUNCHER_TYPE_FEEDS);
				intent.putExtra("EXTRA_SELECTED_POSITION",
						itemPos);
				intent.putExtra("EXTRA_SELECTED_CONTENT_ID",
						item.getContentId());
				intent.putExtra("EXTRA_SELECTED_ITEM", item);
				intent.putExtra("EXTRA_SELECTED_CATEGORY_ID",
						category);
				context.startActivity(intent);
				if (item.getExtraSponsored()) {
					Properties props = new Properties();
					props.put("adId", item.getContentId());
					TrackingProvider.track("Clicked sponsored news",
							props);
				}
			}
		}

		if (item.getType().equals(NewsItemTypeEnum.TWITTER.getType())) {
			Properties props = new Properties();
			props.put("contentId", item.getContentId());
			TrackingProvider.track("Viewed Official Twitter feed item",
					props);
		} else if (item.getType().equals(NewsItemTypeEnum.FACEBOOK.getType())) {
			Properties props = new Properties();
			props.put("contentId", item.getContentId());
			TrackingProvider.track("Viewed Facebook feed item", props);
		} else if (item.getType().equals(
				NewsItemTypeEnum.MERCHANDISE.getType())) {
			Properties props = new Properties();
			props.put("contentId", item.getContentId());
			TrackingProvider.track("Viewed Merchandise feed item",
					props);
		}
	}

	/**
	 * Hands the item's URL to whatever app handles a VIEW intent for it.
	 */
	private void openInBrowser(NewsItem item) {
		String url = item.getUrl();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}

	/**
	 * Reuses a pooled separator when there is one. Otherwise it builds a 1 dp line with horizontal
	 * margins, tagged so recycleViews pools it.
	 */
	private LinearLayout generateSeparator() {
		LinearLayout separator = (LinearLayout) mRecycledViews.poll("separator");
		LinearLayout separatorView;
		if (separator != null) {
			separatorView = separator;
		} else {
			LinearLayout newSeparator = new LinearLayout(context);
			int sh = SizeUtils.convertDipToPixels(context, 1);
			int padding = context.getResources().getDimensionPixelOffset(
					R.dimen.feed_item_padding_horizontal);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, sh);
			layoutParams.setMargins(padding, 0, padding, 0);
			newSeparator.setLayoutParams(layoutParams);
			newSeparator.setBackgroundColor(context.getResources().getColor(
					R.color.feed_separator_bg));
			newSeparator.setTag("separator");
			separatorView = newSeparator;
		}
		return separatorView;
	}

	/**
	 * A stored read value of 1 dims the title, description and flow text. Cover cards use their
	 * own read and unread colours. Views missing from the layout are skipped.
	 */
	private void checkItemRead(View rowView, NewsItem item, boolean isCover) {
		int readState = database.getReadValue(item.getContentId());
		FlowTextView flowTextView = (FlowTextView) rowView
				.findViewById(R.id.flow_text_view);
		TextView titleText = (TextView) rowView.findViewById(R.id.title_text);
		TextView descText = (TextView) rowView.findViewById(R.id.desc_text);
		if (isCover) {
			if (readState == 1) {
				if (titleText != null) {
					titleText.setTextColor(context.getResources().getColor(
							R.color.feed_text_cover_read));
				}
				if (descText != null) {
					descText.setTextColor(context.getResources().getColor(
							R.color.feed_text_cover_read));
				}
				if (flowTextView != null) {
					flowTextView.setItemReaded();
				}
			} else {
				if (titleText != null) {
					titleText.setTextColor(context.getResources().getColor(
							R.color.feed_cover_text_color));
				}
				if (descText != null) {
					descText.setTextColor(context.getResources().getColor(
							R.color.feed_cover_text_color));
				}
				if (flowTextView != null) {
					flowTextView.setItemUnReaded();
				}
			}
		} else {
			if (readState == 1) {
				if (titleText != null) {
					titleText.setTextColor(context.getResources().getColor(
							R.color.feed_text_main_read));
				}
				if (descText != null) {
					descText.setTextColor(context.getResources().getColor(
							R.color.feed_text_main_read));
				}
				if (flowTextView != null) {
					flowTextView.setItemReaded();
				}
			} else {
				if (titleText != null) {
					titleText.setTextColor(context.getResources().getColor(
							R.color.feed_text_main));
				}
				if (descText != null) {
					descText.setTextColor(context.getResources().getColor(
							R.color.feed_text_main));
				}
				if (flowTextView != null) {
					flowTextView.setItemUnReaded();
				}
			}
		}
	}

	/**
	 * Binds one item and its overall position to a card. The click runs the action first, then
	 * records the read state on the item and in the database.
	 */
	private class RowViewOnClickListener implements View.OnClickListener {
		private View view;
		private NewsItem item;
		private int itemPos;

		public RowViewOnClickListener(NewsItem item, int itemPos) {
			this.item = item;
			this.itemPos = itemPos;
		}

		@Override
		public void onClick(View view) {
			Date startTime = new Date();
			Log.d(TAG, "view content onclick");
			setupItemOnClick(item, itemPos);
			Date endTime = new Date();
			long timeElapsed = endTime.getTime() - startTime.getTime();
			Log.d(TAG, "view content onclick done, timeElapsed="
					+ timeElapsed);

			item.setReadState(1);
			database.setReadValue(item.getContentId());
			// Uses the cover flag set at bind time, so the clicked card is recoloured with the
			// same scheme it was drawn in.
			if (item.getCoverFlag()) {
				checkItemRead(view, item, true);
			} else {
				checkItemRead(view, item, false);
			}
		}
	}
}
