package com.melmevel.api;

import android.util.Log;

import com.melmevel.utils.NewsItemTypeEnum;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsProvider extends EumakhApi {

    /**
     * Fetches all the news.
     *
     * @return  JSONArray of the news
     * @throws IOException
     */
    public JSONArray getNewsList() throws IOException, JSONException {
        JSONObject jsonObject = get("news");

        // This is null only when the request failed. Missing "result" or "news" keys throw
        // JSONException.
        JSONObject jsonResult = jsonObject == null ? null : jsonObject.getJSONObject("result");
        return jsonResult == null ? null : jsonResult.getJSONArray("news");
    }

    /**
     * Fetch news item by UID
     *
     * @param newsId
     * @throws IOException
     */
    public JSONObject getNewsItem(String newsId) throws IOException, JSONException {
        JSONObject jsonObject = get("news/" + newsId);

        JSONObject jsonResult = jsonObject == null ? null : jsonObject.getJSONObject("result");
        return jsonResult == null ? null : jsonResult.getJSONObject("news");
    }

    /**
     * Fetch news item by URL
     *
     * @param url  url of the news item
     * @throws IOException
     */
    public JSONObject getNewsItemByUrl(String url, String typeRaw) throws IOException, JSONException {
        Log.d("EumakhApi", "Getting news by URL, url=" + url);
        JSONObject jsonObject;

        // The URL is stored on this instance and stays set for later requests made through it.
        super.newsUrl = url;
        String endpoint = "news";

        // typeRaw must be non-null. Both endpoints answer with the entry under "news".
        if (typeRaw.equals(NewsItemTypeEnum.RECIPE.getType())) {
            endpoint = "recipe";
        }

        jsonObject = get(endpoint);

        JSONObject jsonResult = jsonObject == null ? null : jsonObject.getJSONObject("result");
        return jsonResult == null ? null : jsonResult.getJSONObject("news");

    }

}
