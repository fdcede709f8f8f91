/*
 * Builds one flat feed item from a server JSON object, from a push message's Bundle, or, through
 * the two factory methods, from an ad, a sponsored item or a product. The JSON constructor fills
 * most fields and falls back across alternative keys through firstOf. The factories run that
 * constructor first and then add or override their own fields. setDateString keeps the text date
 * and its millisecond value in step for every path. Parsing leaves the layout fields at their
 * defaults for the feed to set, and randomizeThumbnail later replaces thumbnailUrl with one of an
 * ad's images.
 */
package com.melmevel;

import android.content.res.Configuration;
import android.os.Bundle;

import com.melmevel.model.ChatThreadMessageItem;
import com.melmevel.model.TopStoryItem;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.utils.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One feed item: news, video, image, image group, social post, discussion, merchandise, ad and
 * the other types of NewsItemTypeEnum. Besides the server's data it carries the layout state the
 * feed gives it, and it is kept in the feed cache through Gson, so it holds no JSON objects.
 */
public class NewsItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * -1 until setId is called; no constructor sets it, and it is separate from the server's
	 * contentId.
	 */
	private int id = -1;
	private String contentId;
	private String type;
	private String title;
	private String description;
	private String url;
	/**
	 * Milliseconds parsed from dateString; stays 0 while no non-empty date string has been set.
	 */
	private long date;
	private String dateString;
	private String thumbnailUrl;
	private int imageWidth;
	private int imageHeight;
	private String category;
	private String itemCategory;
	private String sourceId;
	private String sourceUrl;
	private String sourceImage;
	private String sourceName;
	private String videoId;
	private String videoSource;
	private String videoType;
	private int duration;
	private String flag;
	private String html;
	private int readState;
	private int reportFlag;
	private int viewedState;
	private int clickCnt;
	private int shareCnt;
	private int favCnt;
	/**
	 * -1 both for a new empty item and for JSON without "random_cnt", so -1 means the server gave
	 * no count.
	 */
	private int randomCnt = -1;
	private boolean webViewDefault;
	private ChatThreadMessageItem lastMessage;
	private ArrayList<TopStoryItem> topStoryItems;

	// extra feed items (ads and sponsored news)
	private String extraActionType;
	private boolean extraSponsored;
	private boolean imageShouldFuzz;
	/**
	 * Both image lists stay null unless fromExtraJSON finds a "thumbnails" object; if that object
	 * lacks an orientation's array, that list is empty rather than null.
	 */
	private List<String> portraitThumbnails;
	private List<String> landscapeThumbnails;

	// merchandise
	private String currency;
	private String price;
	private String normalPrice;
	private String discountRate;
	private String soldQty;
	private String timeEnd;

	// layout state given by the feed
	private int numRowsInPage = 1;
	private int imageLoadingSizeType;
	/**
	 * -1 until the feed assigns a layout.
	 */
	private int layoutIdx = -1;
	private String layoutKey;
	private boolean coverFlag;

	public NewsItem() {
	}

	/**
	 * Reads an item of the server's feed, search, top shared, channel and single-item replies.
	 */
	public NewsItem(JSONObject json) throws JSONException {
		// Keys missing from the reply leave these fields null, or the given number or false, so
		// any of them may be null for a given item type.
		contentId = json.optString("id", null);
		type = json.optString("item_type", null);
		// Falls back in order; for example, an item with no "title" but {"message": "hi"} gets the
		// title "hi", and one with none of the three keys gets null.
		title = firstOf(json, "title", "message", "source_name");
		description = firstOf(json, "summary", "description", "source_name");
		// A video without a "url" uses its "video_id" as the url.
		url = firstOf(json, "url", "video_id");
		// The big cover wins over "image", and "image" wins over "images"; with none of the three,
		// thumbnailUrl stays null. getJSONArray throws JSONException if "images" is not an array.
		if (json.has("big_cover")) {
			thumbnailUrl = json.getString("big_cover");
		} else if (json.has("image")) {
			thumbnailUrl = json.getString("image");
		} else if (json.has("images")) {
			// an image group keeps its images as JSON text
			thumbnailUrl = json.getJSONArray("images").toString();
		}
		// The date comes from "published_at", else from "datetime"; if both are absent, date stays
		// 0.
		setDateString(firstOf(json, "published_at", "datetime"));
		imageWidth = json.optInt("image_width", 0);
		imageHeight = json.optInt("image_height", 0);
		itemCategory = json.optString("category", null);
		sourceId = json.optString("source_id", null);
		// "embed_url" is preferred over "source_url".
		sourceUrl = firstOf(json, "embed_url", "source_url");
		sourceImage = json.optString("source_image", null);
		sourceName = json.optString("source_name", null);
		videoId = json.optString("video_id", null);
		videoSource = json.optString("video_source", null);
		videoType = json.optString("video_type", null);
		duration = json.optInt("duration", 0);
		flag = json.optString("flag", null);
		html = json.optString("html", null);
		clickCnt = json.optInt("click_count", 0);
		shareCnt = json.optInt("share_count", 0);
		favCnt = json.optInt("fav_count", 0);
		// Same -1 as the field's default when the key is missing.
		randomCnt = json.optInt("random_cnt", -1);
		webViewDefault = json.optBoolean("web_view_default", false);
		// a product, in the merchandise list or in the feed
		currency = json.optString("currency", null);
		price = json.optString("price", null);
		normalPrice = json.optString("normal_price", null);
		discountRate = json.optString("discount_rate", null);
		soldQty = json.optString("sold_qty", null);
		timeEnd = json.optString("time_end", null);
		// optJSONObject gives null for a missing or non-object value, so getJSONObject runs only
		// when an object is there.
		if (json.optJSONObject("last_message") != null) {
			lastMessage = new ChatThreadMessageItem(json.getJSONObject("last_message"));
		}
	}

	/**
	 * Reads a push message's payload.
	 */
	public NewsItem(Bundle bundle) {
		// Bundle.getString returns null for absent keys, so a payload gives only the fields it
		// names and leaves the rest at their defaults.
		contentId = bundle.getString("id");
		type = bundle.getString("type");
		title = bundle.getString("title");
		description = bundle.getString("summary");
		url = bundle.getString("url");
		thumbnailUrl = bundle.getString("image");
		videoId = bundle.getString("videoId");
		videoSource = bundle.getString("videoSource");
		// A missing or empty "published_at" leaves date at 0.
		setDateString(bundle.getString("published_at"));
		// a push names no section; the stored item and its article are found under this one
		itemCategory = "";
	}

	/**
	 * Reads an ad or a sponsored news item of the feed's "extra" list.
	 */
	public static NewsItem fromExtraJSON(JSONObject json) throws JSONException {
		// The common fields are read first; the lines below add the extra-only fields, and
		// num_rows overrides the default of 1.
		NewsItem item = new NewsItem(json);
		item.numRowsInPage = json.optInt("num_rows", 2);
		item.extraActionType = json.optString("action_type", null);
		item.extraSponsored = json.optBoolean("sponsored", false);
		item.imageShouldFuzz = json.optBoolean("fuzz", false);
		// With no "thumbnails" object both image lists stay null, and randomizeThumbnail leaves
		// the parsed thumbnail in place.
		JSONObject thumbnails = json.optJSONObject("thumbnails");
		if (thumbnails != null) {
			item.portraitThumbnails = toList(thumbnails.optJSONArray("portrait"));
			item.landscapeThumbnails = toList(thumbnails.optJSONArray("landscape"));
		}
		return item;
	}

	/**
	 * Reads a product of the merchandise list.
	 */
	public static NewsItem fromMerchandiseJSON(JSONObject json) throws JSONException {
		NewsItem item = new NewsItem(json);
		// Overrides whatever "item_type" the JSON held, so a product is always typed as
		// merchandise.
		item.type = NewsItemTypeEnum.MERCHANDISE.getType();
		return item;
	}

	/**
	 * Returns the first key that is present and not JSON null, read through optString, so a number
	 * comes back as its text; for example {"title": null, "message": "hi"} with keys title and
	 * message gives "hi". It returns null if no key qualifies.
	 */
	private static String firstOf(JSONObject json, String... keys) {
		for (String key : keys) {
			if (json.has(key) && !json.isNull(key)) {
				return json.optString(key);
			}
		}
		return null;
	}

	/**
	 * A null array gives an empty list; each entry is read with optString.
	 */
	private static List<String> toList(JSONArray array) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}

	/**
	 * Picks one of the ad's images made for the given orientation, else one of the others.
	 */
	public void randomizeThumbnail(int orientation) {
		// Prefers the list for the given orientation; for any value other than landscape the
		// portrait list is used.
		List<String> thumbnails = orientation == Configuration.ORIENTATION_LANDSCAPE
				? landscapeThumbnails : portraitThumbnails;
		// When the preferred list is null or empty, the other orientation's list is used; for
		// example, landscape with no landscape images but portrait [a, b] picks a or b.
		if (thumbnails == null || thumbnails.isEmpty()) {
			thumbnails = orientation == Configuration.ORIENTATION_LANDSCAPE
					? portraitThumbnails : landscapeThumbnails;
		}
		// If both lists are null or empty, thumbnailUrl keeps its earlier value. Each call may
		// pick a different image.
		if (thumbnails != null && !thumbnails.isEmpty()) {
			thumbnailUrl = thumbnails.get(new Random().nextInt(thumbnails.size()));
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getDateString() {
		return dateString;
	}

	/**
	 * Also sets the date in milliseconds that the string gives.
	 */
	public void setDateString(String dateString) {
		this.dateString = dateString;
		// A null or empty string still replaces dateString but leaves date as it was, so date can
		// keep an older value while the text is cleared.
		if (dateString != null && dateString.length() > 0) {
			this.date = TimeUtils.dateStringToMilliseconds(dateString);
		}
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getItemCategory() {
		return itemCategory;
	}

	public void setItemCategory(String itemCategory) {
		this.itemCategory = itemCategory;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public String getSourceImage() {
		return sourceImage;
	}

	public void setSourceImage(String sourceImage) {
		this.sourceImage = sourceImage;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getVideoSource() {
		return videoSource;
	}

	public void setVideoSource(String videoSource) {
		this.videoSource = videoSource;
	}

	public String getVideoType() {
		return videoType;
	}

	public void setVideoType(String videoType) {
		this.videoType = videoType;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public int getReadState() {
		return readState;
	}

	public void setReadState(int readState) {
		this.readState = readState;
	}

	public int getReportFlag() {
		return reportFlag;
	}

	public void setReportFlag(int reportFlag) {
		this.reportFlag = reportFlag;
	}

	public int getViewedState() {
		return viewedState;
	}

	public void setViewedState(int viewedState) {
		this.viewedState = viewedState;
	}

	public int getClickCnt() {
		return clickCnt;
	}

	public int getShareCnt() {
		return shareCnt;
	}

	public int getFavCnt() {
		return favCnt;
	}

	public void setFavCnt(int favCnt) {
		this.favCnt = favCnt;
	}

	public int getRandomCnt() {
		return randomCnt;
	}

	public boolean isWebViewDefault() {
		return webViewDefault;
	}

	public ChatThreadMessageItem getLastMessage() {
		return lastMessage;
	}

	public ArrayList<TopStoryItem> getTopStoryItems() {
		return topStoryItems;
	}

	public void setTopStoryItems(ArrayList<TopStoryItem> topStoryItems) {
		this.topStoryItems = topStoryItems;
	}

	public String getExtraActionType() {
		return extraActionType;
	}

	public void setExtraActionType(String extraActionType) {
		this.extraActionType = extraActionType;
	}

	public boolean getExtraSponsored() {
		return extraSponsored;
	}

	public boolean getImageShouldFuzz() {
		return imageShouldFuzz;
	}

	public String getCurrency() {
		return currency;
	}

	public String getPrice() {
		return price;
	}

	public String getNormalPrice() {
		return normalPrice;
	}

	public String getDiscountRate() {
		return discountRate;
	}

	public String getSoldQty() {
		return soldQty;
	}

	public String getTimeEnd() {
		return timeEnd;
	}

	public int getNumRowsInPage() {
		return numRowsInPage;
	}

	public void setNumRowsInPage(int numRowsInPage) {
		this.numRowsInPage = numRowsInPage;
	}

	public int getImageLoadingSizeType() {
		return imageLoadingSizeType;
	}

	public void setImageLoadingSizeType(int imageLoadingSizeType) {
		this.imageLoadingSizeType = imageLoadingSizeType;
	}

	public int getLayoutIdx() {
		return layoutIdx;
	}

	public void setLayoutIdx(int layoutIdx) {
		this.layoutIdx = layoutIdx;
	}

	public String getLayoutKey() {
		return layoutKey;
	}

	public void setLayoutKey(String layoutKey) {
		this.layoutKey = layoutKey;
	}

	public boolean getCoverFlag() {
		return coverFlag;
	}

	public void setCoverFlag(boolean coverFlag) {
		this.coverFlag = coverFlag;
	}
}
