/*
 * Fetches feed data by assigning the request settings to inherited fields and then calling get,
 * unwrapping the "result" object of the reply.
 */
package com.melmevel.api;

import com.melmevel.R;
import com.melmevel.utils.ABTestUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedProvider extends EumakhApi {


    /**
     * Fetches the feed and returns its result object.
     *
     * @return result JSONObject of the feed, or null if the request failed
     * @throws java.io.IOException
     */
    public JSONObject getFeeds(String itemType, String mode, int offset, String min_date, String max_date, String happyCardType, String groupedType, String selectedCategories, String suggestSubscribes) throws IOException, JSONException {
        // These three are reset on every call, while SELECTED_CATEGORIES, SUGGEST_SUBSCRIBE and
        // FEED_VARIATION change only when their condition holds and otherwise keep an earlier
        // call's value.
        MIN_DATE = "";
        MAX_DATE = "";
        GROUPED_TYPE = "";
        MODE = mode;
        OFFSET = offset;
        HAPPYCARD_TYPE = happyCardType;

        // min_date and max_date must be non-null, since equals is called on them.
        if (!min_date.equals("")) {
            MIN_DATE = min_date;
        }
        if (!max_date.equals("")) {
            MAX_DATE = max_date;
        }
        if (groupedType != null) {
            GROUPED_TYPE = groupedType;
        }
        if (selectedCategories != null) {
            SELECTED_CATEGORIES = selectedCategories;
        }
        // Values of five characters or fewer are ignored, so "abc" keeps the previous
        // SUGGEST_SUBSCRIBE.
        if (suggestSubscribes != null && suggestSubscribes.length() > 5) {
            SUGGEST_SUBSCRIBE = suggestSubscribes;
        }
        if (ABTestUtils.getVariationByKey(R.string.test_feed_variation_key) != null) {
            FEED_VARIATION = ABTestUtils.getVariationByKey(R.string.test_feed_variation_key);
        }
        VIDEO_FILTER = itemType;
        JSONObject jsonObject = get("feed");

        // A null reply gives null, but a reply without "result" makes getJSONObject throw
        // JSONException.
        return jsonObject == null ? null : jsonObject.getJSONObject("result");

    }
    public JSONObject getFeeds(String itemType, String mode, int offset, String max_date, String groupedType) throws IOException, JSONException{

        // The "" passed for selectedCategories is non-null, so it clears SELECTED_CATEGORIES;
        // happyCardType becomes null.
        return getFeeds(itemType, mode, offset, "", max_date, null, groupedType, "", null);

    }

    /**
     * Fetch feed item by content id
     *
     * @param contentId
     * @throws java.io.IOException
     */
    public JSONObject getFeedItem(String contentId) throws IOException, JSONException {
        JSONObject jsonObject = get("feed/item/" + contentId);
        JSONObject jsonResult = jsonObject == null ? null : jsonObject.getJSONObject("result");
        // Both "result" and its nested "feed" must be present, or getJSONObject throws
        // JSONException.
        return jsonResult == null ? null : jsonResult.getJSONObject("feed");
    }
}
