package com.melmevel.api;

import android.util.Log;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.ABTestUtils;
import com.melmevel.utils.FeatureUtils;
import com.melmevel.utils.ProxyUtils;
import com.melmevel.utils.SettingsUtils;
import com.melmevel.utils.UserAccount;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API wrapper for the content, user and chat endpoints. Allows the following:
 *	- Access to images data via /images endpoint
 * 	- Access to video data via /channel/[channelId] endpoint 
 * 
 * Usage:
 * EumakhApi api = new EumakhApi().setOffset(20).setLimit(20);
 * JSONArray videos = api.getVideos();
 *
 */
public class EumakhApi {
	
	public static final String CHAT_ENDPOINT = "chat";
	public static final String CHAT_USER_ENDPOINT = "user";
	private static final String POST_USER_PARAMS_AVATAR_KEY_NAME = "image";
	
	private static final String TOP_SHARED_YESTERDAY_ENDPOINT = "feed/yesterday";
	
	public static String API_URL = EumakhApplication.getApiEndpoint();
	public static String API_KEY = EumakhApplication.getContext().getResources().getString(R.string.api_key);
	/**
	 * Unlike API_KEY, the channel is per instance and read from resources when the instance is
	 * built, so setChannel affects only this object.
	 */
	private String CHANNEL = EumakhApplication.getContext().getResources().getString(R.string.eumakh_channel_id);
    private final String APP_ID = EumakhApplication.getContext().getResources().getString(R.string.app_id);

	protected String FEED_FILTER = null;
	
	public final String USER_SECTION_ENDPOINT = "user/section";
	
	public final String INVITE_USER_ENDPOINT = "user/invite";
	
	public final String USER_CONTACT_ENDPOINT = "user/contacts";
	
	protected String MODE = "popular";

	protected String TIME = "all";

	protected String VIDEO_FILTER = "all";
	
	protected int OFFSET = 0;
	
	protected int LIMIT = 0;
	
	protected int PAGE_INDEX = 0;
	
	protected String newsUrl = null;
	
	protected String MIN_DATE = "";

	protected String MAX_DATE = "";
	
	protected String DURATION = "all";
	
	protected boolean SUBTITLES = false;
	
	protected boolean CLEAR_CACHE = false;

	protected int pageNum = 0;

	protected String GROUPED_TYPE = null;

	protected String SELECTED_CATEGORIES = null;
	
	protected String HAPPYCARD_TYPE = null;

	protected boolean GET_EXTRAS = true;
	
	protected boolean RETURN_HTML = false;
	
	protected String FEED_VARIATION;
	
	protected String SUGGEST_SUBSCRIBE="";
	
	private static final String MERCHANDISE_ENDPOINT = "merchandise";
	private static final String REPORT_ENDPOINT = "feed/item";
	/**
	 * Instantiate api wrapper
	 */
	public EumakhApi() {
		
	}
	
	/**
	 * API_KEY is static, so this changes the key for every EumakhApi instance, not just this one.
	 */
	public EumakhApi setApiKey(String api_key) {
		API_KEY = api_key;
		return this;
	}
	
	/**
	 * Sets the channel used in requests
	 * @param channel
	 * @return
	 */
	public EumakhApi setChannel(String channel) {
		CHANNEL = channel;
		return this;
	}

	/**
	 * Plain concatenation with no separator, so API_URL must end with "/" for endpoints such as
	 * "chat" or "feed/item" to form a valid path.
	 */
	public String createBaseUrl(String endpoint){
		return API_URL + endpoint;
	}
	
	/**
	 * Builds the URL for calling an API endpoint, modified with the set api variables.
	 * 
	 * @param endpoint - EumakhApi endpoint (ie. /channel/[channel_id])
	 * @return URL of the request
	 * @throws MalformedURLException 
	 */
	private URL createUrl(String endpoint) throws MalformedURLException {
		// Every request built here carries api_key, channel, filter and time, and none of them are
		// encoded, so they must already be URL-safe. With the defaults and endpoint "images" the
		// URL is API_URL + "images?api_key=K&channel=C&filter=all&time=all".
		String url = API_URL + endpoint + "?api_key=" + API_KEY + "&channel=" + CHANNEL + "&filter=" + VIDEO_FILTER + "&time=" + TIME;		
		if(MODE != "popular") url += "&mode=" + MODE;
		if(newsUrl != null){
			try {
				
				// URLEncoder does form encoding, which turns a space into '+'. A literal '+' in
				// the input has already become "%2B", so this replace changes only spaces. For
				// example, "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
				url += "&url=" + URLEncoder.encode(newsUrl, "UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				// If encoding fails, the url parameter is left out and the request is still built.
				e.printStackTrace();
			}
		}
		// Offset and limit are sent only when positive, so 0 means the server's default.
		if(OFFSET > 0) url += "&offset=" + OFFSET;
		if(MIN_DATE != "") url += "&min_date=" + MIN_DATE;
		if(MAX_DATE != "") url += "&max_date=" + MAX_DATE;
		if(LIMIT > 0) url += "&limit=" + LIMIT;
		if(!(DURATION.equals("all"))) url += "&duration=" + DURATION;
		if(SUBTITLES == true) url += "&subs=true";
		if(CLEAR_CACHE == true) url += "&no_caching=1";
		if(RETURN_HTML) url += "&html=1";
		
		// These parameters are added only when the endpoint is exactly "feed".
		if(endpoint.equals("feed")){
			String email = UserAccount.getInstance().getUserEmail();
			if(email != null && VIDEO_FILTER.equals("top-stories")){
				url += "&email=" + email;
			}
			// The page index reaches the server only for the top-stories filter. Elsewhere
			// setPageIndex and nextPageIndex have no effect on the URL.
			if(VIDEO_FILTER.equals("top-stories")){
				url += "&page=" + PAGE_INDEX;
			}
			if(GROUPED_TYPE != null && GROUPED_TYPE.length() > 0){
				url += "&type=" + GROUPED_TYPE;
			}
			if(SELECTED_CATEGORIES != null && SELECTED_CATEGORIES.length() > 0){
				url += "&categories=" + SELECTED_CATEGORIES;
			}
			if(HAPPYCARD_TYPE != null && HAPPYCARD_TYPE.length() > 0) {
				url += "&happycard_type=" + HAPPYCARD_TYPE;
			}
			// GET_EXTRAS starts as true and has no setter here, so feed requests always include
			// extra=1.
			if(GET_EXTRAS){
				url += "&extra=1";
			}
			if(FEED_VARIATION != null){
				url += "&var=" + FEED_VARIATION;	
			}
			
			//request specific language content 
			String lang = SettingsUtils.getInstance().getCurrentContentLanguage();
			if (lang != null) {
				url+="&lang="+lang;	
			}
		}
		
		// The country comes from the device locale. pageNum is whatever the last getMerchandise
		// call stored on this instance.
		if(endpoint.equals("merchandise")){
			String countryCode = EumakhApplication.getContext().getResources().getConfiguration().locale.getCountry();
			url += "&country=" +countryCode;
			url += "&page=" + pageNum;
			Log.d("merchandise url",url);
		}
		// Unlike the block above, this applies to every endpoint built by createUrl, not only
		// "feed".
		if(FEED_FILTER != null){
			url += "&type=" + FEED_FILTER;
			Log.d("EumakhApi", "Popular Feed URL=" + url);
		}
		
		// Recommended sections are sent only when the string is longer than 5 characters. The A/B
		// variation is sent along with them.
		if(SUGGEST_SUBSCRIBE != null && SUGGEST_SUBSCRIBE.length() > 5){
			String variation = ABTestUtils.getVariation(R.string.test_section_reco_widget_key, R.array.test_section_reco_widget);
			url += "&recommended_sections=" + SUGGEST_SUBSCRIBE+"&recommended_sections_var="+variation;	
		}
		
		return new URL(url);
	}

	/** 
	 * Calls get endpoint and returns data if successful.
	 * @param endpoint
     * @return
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public JSONObject get(String endpoint) throws IOException, JSONException {

		//--- Create url connection
		URL url = createUrl(endpoint);
		
		//--- Send get & wait for response
		return EumakhHttp.get(url);
	} 
	
	/**
	 * posts 'data' (in url encoded string format) to the url and returns the response as JSONObject
	 * @param url
	 * @param data
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONObject post(String url, String data) throws IOException, JSONException{
		return EumakhHttp.post(url, data);
	}
	
	
	/**
	 * Fetch images from the API.
	 * 
	 * @return JSONArray of image objects.
	 * 
	 * @throws JSONException 
	 * @throws IOException 
	 */
	public JSONArray getImages() throws IOException, JSONException {
		JSONObject obj = get("images");
		return obj == null ? null : obj.getJSONObject("result").getJSONArray("images");
	}
	
	/**
	 * Fetch videos of the channel from the API.
	 * @throws JSONException 
	 * @throws IOException 
	 */
	public JSONArray getVideos() throws IOException, JSONException {
		JSONObject obj = get("channel/" + CHANNEL);
		return obj == null ? null : obj.getJSONObject("result").getJSONArray("videos");
	}
	
	/**
	 * Fetch merchandise from the API.
	 * @param pageNum 
	 * @throws JSONException 
	 * @throws IOException 
	 */
	public JSONArray getMerchandise(int pageNum) throws IOException, JSONException {
		// The page number is kept on the instance so createUrl can read it. It stays set for any
		// later merchandise request made through this object.
		this.pageNum = pageNum;
		JSONObject obj = get(MERCHANDISE_ENDPOINT);
		
		JSONArray result = null;
		if (obj != null) {
			result = obj.getJSONObject("result").getJSONArray("products");
			Log.d("get_merchandise","products="+result);
		}
		return result;
	}
	
	/**
	 * Fetch the channel's music videos (filter=mv) from the API.
	 * @throws JSONException 
	 * @throws IOException 
	 */
	public JSONArray getOfficialMV(int offset, int limit) throws IOException, JSONException {

		StringBuilder sb = new StringBuilder();
		sb.append(API_URL);
		sb.append("channel/" + CHANNEL + "?api_key=");
		sb.append(API_KEY);
		sb.append("&filter=mv&time=all&sort=popular");

		// Paging is sent only when offset > 0, so a first-page call with offset 0 and limit 20
		// sends neither offset nor limit.
		if(offset > 0) {
			sb.append("&offset=" + offset + "&limit=" + limit);
		}

		URL url = new URL(sb.toString());

		JSONObject obj = EumakhHttp.get(url);
		
		return obj == null ? null : obj.getJSONObject("result").getJSONArray("videos");
	}

	
	/**
	 * Set response video filter.
	 * 
	 * @param videoFilter
	 * @return EumakhApi
	 */
	public EumakhApi setVideoFilter(String videoFilter) {
		VIDEO_FILTER = videoFilter;
		return this;
	}
	
	/**
	 * Set time frame.
	 * 
	 * @param time
	 * @return EumakhApi
	 */
	public EumakhApi setTime(String time) {
		TIME = time;
		return this;
	}

	
	/**
	 * Set offset of returned video array.
	 * 
	 * @param offset
	 * @return EumakhApi
	 */
	public EumakhApi setOffset(int offset) {
		OFFSET = offset;
		return this;
	}
	
	/**
	 * fetch content by page-index. Jump to an arbitrary page.
	 * @return
	 */
	public EumakhApi setPageIndex(int index){
		PAGE_INDEX = index;
		return this;
	}
	
	/**
	 * increase page-index by 1
	 * @return
	 */
	public EumakhApi nextPageIndex() {
		PAGE_INDEX+=1;
		return this;
	}
	
	/**
	 * Set maximum number of videos to pull.
	 * 
	 * @param limit
	 * @return EumakhApi
	 */
	public EumakhApi setLimit(int limit) {
		LIMIT = limit;
		return this;
	}
	
	/**
	 * Set no caching parameter.
	 * 
	 * @param cache
	 * @return EumakhApi
	 */
	public EumakhApi setClearCache(boolean cache) {
		CLEAR_CACHE = cache;
		return this;
	}
	
	/**
	 * Set duration parameter. Sent only when it is not 'all'.
	 * 
	 * @param duration
	 * @return EumakhApi
	 * 
	 */
	public EumakhApi setDuration(String duration) {
		DURATION = duration;
		return this;
	}
	
	/**
	 * Set subtitles parameter.
	 * 
	 * @return EumakhApi
	 * 
	 */
	public EumakhApi setIncludeSubtitles(boolean subtitles) {
		SUBTITLES = subtitles;
		return this;
	}
	
	/**
	 * Sets feed mode
	 * 
	 * @param mode
	 * @return EumakhApi
	 * 
	 */
	public EumakhApi setMode(String mode) {
		MODE = mode;
		return this;
	}
	
	/**
	 * Set html mode. If returnHtml is true, html=1 is sent with the request.
	 * @param returnHtml
	 * @return EumakhApi
	 * 
	 */
	
	public EumakhApi setReturnHtml(Boolean returnHtml) {
		RETURN_HTML = returnHtml;
		return this;
	}
	
	/**
	 * Set feed filter type
	 * @param feed
	 * @return EumakhApi
	 */
	public EumakhApi setFeedFilter(String feed) {
		FEED_FILTER = feed;
		return this;
	}
	
	/**
	 * Given a user email, returns a list of permissions granted for this email.
	 * @param email
	 * @return ArrayList<String> permissions, or null on failure
	 */
	public ArrayList<String> getGrantedAccess(String email) {		
		ArrayList<String> permissions = new ArrayList<String>();
		String access_url = "";
		
		//--- Create api endpoint
		try {
			String app = EumakhApplication.getContext().getPackageName();
			// All three values are URL-encoded here, unlike in createUrl. email must not be null,
			// because URLEncoder.encode throws NullPointerException on null and that exception is
			// not caught below.
			access_url = API_URL + "access?api_key=" + URLEncoder.encode(API_KEY, "UTF-8") + "&app=" + URLEncoder.encode(app, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8");
			JSONObject obj = EumakhHttp.get(new URL(access_url)).getJSONObject("permissions");
			if(obj == null) return null;
			Iterator<String> iterator = obj.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// Only keys whose value is true are kept. A value that is not a boolean throws
				// JSONException, and then the whole call returns null.
				if(obj.getBoolean(key) == true) permissions.add(key);
			}
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("EumakhApi", "The system does not support UTF-8 charset!");
			permissions = null;
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e("EumakhApi", "Malformed URL: "+ access_url);
			permissions = null;
		} 
		catch (IOException e) {
			e.printStackTrace();
			Log.e("EumakhApi", "Unable to connect to server.");
			permissions = null;
		} 
		catch (JSONException e) {
			e.printStackTrace();
			Log.e("EumakhApi", "Unrecognized JSON response from server.");
			permissions = null;
		} 
		// An empty list means nothing is granted, while null means the request or parsing failed.
		return permissions;	
	}
	
	public void sendReport(final String contentId) {
			
		// The report runs on the API thread pool and the caller is not told the outcome. Any
		// exception is only printed.
		Runnable reportAction = new Runnable() {
			
			@Override
			public void run() {
				try {
					
					String endpoint = createBaseUrl(REPORT_ENDPOINT);
						// The content id becomes a path segment, so it is form-encoded, and a
						// space becomes '+'.
						String encodedContentId = URLEncoder.encode(contentId,"UTF-8");
						endpoint+="/"+encodedContentId;
					
					
					String params = "&action=flag"
							+"&api_key="+API_KEY;
	
					JSONObject obj = post(endpoint, params);
					JSONObject meta = obj.getJSONObject("meta");
					
					// Success is the exact meta.msg value "ok". Anything else is logged as an
					// error.
					if(!meta.getString("msg").equals("ok")){
						String errorText = meta.getString("msg");
						Log.d("EumakhApi","report content id="+contentId +" error, result: "+errorText);
					}
					else { //success
						Log.d("EumakhApi","report content id="+contentId +" completed.");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		ThreadPoolManager.startApiRequestTask(reportAction);
	}
	
	/**
	 * 
	 * @param limit
	 * @param daysString
	 * @return
	 */
	public JSONArray getTopSharedDays(int limit,String daysString) {
		
		JSONArray result=null;
		try {
			
			String email = UserAccount.getInstance().getUserEmail();
			// This call lowercases the channel and sends the package name as app_id. The chat
			// calls send the app_id resource instead.
			String urlString = API_URL 
						+ TOP_SHARED_YESTERDAY_ENDPOINT +"/popular?"
						+"api_key="+API_KEY
						+"&limit="+limit
						+"&days="+daysString
						+"&channel="+CHANNEL.toLowerCase()
						+"&app_id="+URLEncoder.encode(EumakhApplication.getContext().getPackageName(),"UTF-8") ;
						
			if(email != null) {
				urlString+="&email="+URLEncoder.encode(email,"UTF-8");
			}
			
			//request specific language content 
			String lang = SettingsUtils.getInstance().getCurrentContentLanguage();
			if (lang != null) {
				urlString+="&lang="+lang;	
			}
			JSONObject obj = EumakhHttp.get(new URL(urlString));
			if(obj != null){
				result = obj.getJSONObject("result").getJSONArray("feed");
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private String appendCommonChatParams(String urlString){
		return appendCommonChatParams(urlString, true);
	}
	
	/**
	 * A separator '&' is added unless the string ends with '?'. So "chat?limit=5" becomes
	 * "chat?limit=5&app_id=…", and "user/7?" becomes "user/7?app_id=…". Null or empty input
	 * becomes "app_id=…" with no leading '&', because lastIndexOf and length-1 are both -1.
	 */
	private String appendCommonChatParams(String urlString, boolean appendHappycardKey){
		if(urlString == null) {
			urlString = "";
		}
		
		if (!(urlString.lastIndexOf("?") == urlString.length()-1)) {
			urlString += "&";
		}
		
		urlString+= "app_id="+APP_ID;//Sent app Id
		
		
		//send the api key
		urlString+="&api_key="+API_KEY;
		
		// Email and app version are sent only when this flag is true and a user email exists.
		// getUser passes false.
		if(appendHappycardKey){
			//attach the user's email
			String email = UserAccount.getInstance().getUserEmail();
			if(email != null) {
				urlString+="&email="+email;
				
				String appVersion = FeatureUtils.getAppVersionCode();
				if (appVersion != "undefined") {
					//send app version if it is provided.
					urlString+="&app_version="+appVersion;
				}
			}

		}
		
		//request specific language content 
		String lang = SettingsUtils.getInstance().getCurrentContentLanguage();
		if (lang != null) {
			urlString+="&lang="+lang;	
		}
		return urlString;
	}
	
	public JSONObject postUser(String data) throws IOException,JSONException{
		String endpoint = createBaseUrl(CHAT_USER_ENDPOINT);
		return post(endpoint, appendCommonChatParams(data)).getJSONObject("result");
	}
	
	/**
	 * gets content config that depends on the current user.
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONObject getUserSection() throws IOException,JSONException{
		String endpoint = API_URL + USER_SECTION_ENDPOINT+"?api_key=" + API_KEY + "&app_id="+URLEncoder.encode(EumakhApplication.getContext().getPackageName(),"UTF-8") ;
		
		// "any" is the default for a missing preference and means no referrer is sent. A stored
		// referrer is appended without encoding.
		String referrer = EumakhApplication.getAppSharedPreferences().getString("install_referrer", "any");
		if(!referrer.equals("any")){
			endpoint+="&referrer="+referrer;
		}
		
		Log.d("get_user_section","url="+endpoint);
		
		JSONObject obj = EumakhHttp.get(new URL(endpoint));
		return obj == null ? null : obj.getJSONObject("result");
	}
	
	public JSONObject postUserInvite(String data) throws IOException,JSONException{
		String endpoint = createBaseUrl(INVITE_USER_ENDPOINT);
		return post(endpoint, appendCommonChatParams(data)).getJSONObject("meta");
	}
	
	public JSONObject postUserContact(String data) throws IOException,JSONException{
		String endpoint = createBaseUrl(USER_CONTACT_ENDPOINT);
		return post(endpoint, appendCommonChatParams(data)).getJSONObject("result");
	}
	
	public void updateUserSettings(){
		// This runs on its own thread, not the pool. Failures are only printed, and the caller
		// gets no result.
		Thread thread = new Thread() {
	    	public void run() {
	    		String notificationTime = SettingsUtils.getCurrentNotificationTime();
	    		String params = "time_of_day="+notificationTime;
	    		// A timezone id such as "Europe/Paris" is appended without encoding, slash
	    		// included.
	    		params += "&timezone="+TimeZone.getDefault().getID();

		    	Log.d("updateNotificationTime","params="+params);
		    	
		    	try{
		    		JSONObject response = postUser(params);
		    		Log.d("updateNotificationTime",""+response);
		    	}catch(Exception e){
		    		e.printStackTrace();
		    	}
			}
	    };
	    thread.start();
	}
	
	public JSONObject updateUserAvatar(String imagePath) {
		String endpoint = createBaseUrl(CHAT_USER_ENDPOINT);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		List<NameValuePair> fileNameValuePair = new ArrayList<NameValuePair>();
		fileNameValuePair.add(new BasicNameValuePair(POST_USER_PARAMS_AVATAR_KEY_NAME, imagePath)); //key is image
		return postWithFileUpload(endpoint, nameValuePairs, fileNameValuePair);
	}
	
	/**
	 * 
	 * @param userId
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONObject getUser(String userId) throws IOException,JSONException{
		
		String endpoint = createBaseUrl(CHAT_USER_ENDPOINT);
		// The trailing '?' makes appendCommonChatParams start with "app_id=" and no leading '&'.
		endpoint+="/"+userId+"?";
		endpoint = appendCommonChatParams(endpoint, false);
		
		JSONObject obj = EumakhHttp.get(new URL(endpoint));
		
		JSONObject user = null;
		if (obj != null) {
			JSONObject result = obj.getJSONObject("result");
			Log.d("get_user","response="+obj);
			user = result.getJSONObject("user");
		}
		return user;
	}
	
	/**
	 * 
	 * @param limit
	 * @param offset
	 * @param filter - type parameter
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONArray getChats(int limit, int offset, String filter) throws IOException,JSONException {
		
		String endpoint = createBaseUrl(CHAT_ENDPOINT);
		// filter is appended as given and is not encoded.
		endpoint += "?limit="+limit+"&offset="+offset+"&type="+filter;
		endpoint = appendCommonChatParams(endpoint);
		Log.d("get_chat","url="+endpoint);
		
		JSONObject obj = EumakhHttp.get(new URL(endpoint));
		JSONArray chats = null;
		if (obj != null){
			Log.d("get_chat","response="+obj);
			chats = obj.getJSONObject("result").getJSONArray("chats");
		}
		return chats;
	}
	/**
	 * 
	 * @param data - post params for opening a chat
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONObject postChat(String data) throws IOException,JSONException{
		String endpoint = createBaseUrl(CHAT_ENDPOINT);
		String params = appendCommonChatParams(data);
		Log.d("create_chat","url="+endpoint+",params="+params);
		JSONObject obj = post(endpoint,params);
		Log.d("create_chat","response="+obj);
		return obj.getJSONObject("result");
	}
	public JSONObject postChat(List<NameValuePair> nameValuePairs, List<NameValuePair> fileNameValuePair) {
		String endpoint = createBaseUrl(CHAT_ENDPOINT);
		return postWithFileUpload(endpoint, nameValuePairs, fileNameValuePair);
	}
	
	
	/**
	 * gets chats that user created
	 * @param limit
	 * @param offset
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONArray getMyChats(int limit, int offset) throws IOException,JSONException {
		
		String userId = UserAccount.getInstance().getUserId();
		
		String endpoint = createBaseUrl(CHAT_USER_ENDPOINT);
		endpoint += "/"+userId+"/chat?limit="+limit+"&offset="+offset;
		endpoint = appendCommonChatParams(endpoint);
		
		JSONObject obj = EumakhHttp.get(new URL(endpoint));
		
		
		Log.d("my_chats_response",""+obj);
		return obj == null ? null : obj.getJSONObject("result").getJSONArray("chats");
	}
	
	/**
	 * gets friend's chats.
	 * @param limit
	 * @param offset
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONArray getFriendsChats(int limit, int offset) throws IOException,JSONException {
		String userId = UserAccount.getInstance().getUserId();
		
		String endpoint = createBaseUrl(CHAT_USER_ENDPOINT);
		endpoint += "/"+userId+"/friend?limit="+limit+"&offset="+offset;
		endpoint = appendCommonChatParams(endpoint);
		
		JSONObject obj = EumakhHttp.get(new URL(endpoint));
		
		JSONArray chats = null;
		if ((obj != null)) {
			Log.d("GET_friend",""+obj);
			chats = obj.getJSONObject("result").getJSONArray("chats");
		}
		
		return chats;
	}
	
	/**
	 * retrieve messages from a specific chat using its id
	 * @param chatId
	 * @param limit
	 * @param offset
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONArray getChatMessages(String chatId, int limit, int offset) throws IOException, JSONException {
		
		String endpoint = createBaseUrl(CHAT_ENDPOINT);
		endpoint += "/"+chatId+"?limit="+limit+"&offset="+offset;
		endpoint = appendCommonChatParams(endpoint);
		
		Log.d("GET_chat_messages","url = "+ endpoint);
		JSONObject obj = EumakhHttp.get(new URL(endpoint));
		JSONArray chats = null;
		
		if ((obj != null)) {
			Log.d("GET_chat_messages","response = "+obj);
			chats = obj.getJSONObject("result").getJSONObject("chat").getJSONArray("messages");
		}
		
		return chats;
	}
	
	public JSONObject postChatMessage(String chatId, List<NameValuePair> nameValuePairs, List<NameValuePair> fileNameValuePair) {
		String endpoint = createBaseUrl(CHAT_ENDPOINT);
		// A char plus a String concatenates, so this gives the same "/chatId" as the string form
		// used elsewhere.
		endpoint+='/'+chatId;
		return postWithFileUpload(endpoint, nameValuePairs, fileNameValuePair);
	}
	
	/**
	 * This adds email, app_id, api_key and lang to the caller's list. The list must be mutable,
	 * and passing the same list again repeats those entries.
	 */
	public JSONObject postWithFileUpload(String endpoint, List<NameValuePair> nameValuePairs, List<NameValuePair> fileNameValuePair) {
		
		String email = UserAccount.getInstance().getUserEmail();
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("app_id", APP_ID));
		nameValuePairs.add(new BasicNameValuePair("api_key", API_KEY));
		
		//request specific language content 
		String lang = SettingsUtils.getInstance().getCurrentContentLanguage();
		if (lang != null) {
			nameValuePairs.add(new BasicNameValuePair("lang", lang));	
		}
		
		HttpClient httpClient = new DefaultHttpClient();
		
		if(ProxyUtils.runProxy()){
			HttpHost proxy = new HttpHost(ProxyUtils.getProxyHost(), ProxyUtils.getProxyPort());

			// The proxy is set only when ProxyUtils.runProxy() is true.
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		
		try {
			MultipartEntityBuilder entity = MultipartEntityBuilder.create();
			for (NameValuePair pair : nameValuePairs) {
				if (pair.getValue() != null) {
					entity.addTextBody(pair.getName(), pair.getValue(), ContentType.create("text/plain", "UTF-8"));
				}
			}
			for (NameValuePair file : fileNameValuePair) {
				entity.addBinaryBody(file.getName(), new File(file.getValue()));
			}
			HttpPost post = new HttpPost(endpoint);
			post.setEntity(entity.build());
			HttpResponse response = httpClient.execute(post, new BasicHttpContext());
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")).getJSONObject("result");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public JSONObject postChatMessageReport(final String chatId, final String messageId, String data) throws IOException,JSONException{
		
		String endpoint = createBaseUrl(CHAT_ENDPOINT);
		endpoint+="/"+chatId;
		// With a null messageId the report targets the chat itself ("chat/{id}/report"). Otherwise
		// it targets one message ("chat/{id}/{msg}/report").
		if(messageId != null){
			endpoint+="/"+messageId;
		}
		endpoint+="/report";
		String params = appendCommonChatParams(data);
		
		Log.d("post_report","url="+endpoint+",params="+params);
		
		JSONObject obj = post(endpoint, params);
		Log.d("post_report","response="+obj);
		return obj;
	}
	
	public JSONObject postChatDeleteMessage(final String chatId, final String messageId, String data) throws IOException,JSONException{
		
		String endpoint = createBaseUrl(CHAT_ENDPOINT);
		endpoint+="/"+chatId;
		// As with reports, a null messageId gives "chat/{id}/delete" instead of a per-message
		// path.
		if(messageId != null){
			endpoint+="/"+messageId;
		}
		endpoint+="/delete";
		String params = appendCommonChatParams(data);
		
		Log.d("post_delete","url="+endpoint+",params="+params);
		
		JSONObject obj = post(endpoint, params);
		Log.d("post_delete","response="+obj);
		return obj;
	}
}
