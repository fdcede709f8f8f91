/*
 * Wraps two shared OkHttp clients: one whose interceptor re-sends failed requests and serves get,
 * getString and post, and one without that interceptor for downloadFile. get and getString turn a
 * failed status into a null result, while post and downloadFile throw IOException. Both clients
 * are static and set up once in the static block, so every caller shares their settings.
 */
package com.melmevel.api;

import android.content.Context;
import android.util.Log;

import com.melmevel.EumakhApplication;
import com.melmevel.utils.UserAccount;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EumakhHttp {

	private final static String TAG = "EumakhHttp";

	private static OkHttpClient okHttpClient = new OkHttpClient();
	private static OkHttpClient okHttpDownloaderClient;

    static {

        okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
		okHttpClient.setWriteTimeout(30, TimeUnit.SECONDS);
		okHttpClient.setRetryOnConnectionFailure(true);
		// Added as an application interceptor, so a non-2xx response is re-sent up to three more
		// times (tryCount 0, 1 and 2 re-send, the loop stops at 3), which is four calls in all,
		// and the last failed response goes back to the caller.
		okHttpClient.interceptors().add(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request request = chain.request();
				Response response = chain.proceed(request);
				int tryCount = 0;
				while (!response.isSuccessful() && tryCount < 3) {
					Log.d(TAG, "Request is not successful - " + tryCount);

					tryCount++;

					// retry the request, releasing the failed response's connection first
					response.body().close();
					response = chain.proceed(request);
				}
				return response;
			}
		});

		// Read and write timeouts are 20 s instead of 30 s, and there is no status-based retry
		// interceptor, so a failed download status is seen after one attempt.
		okHttpDownloaderClient = new OkHttpClient();
		okHttpDownloaderClient.setConnectTimeout(10, TimeUnit.SECONDS);
		okHttpDownloaderClient.setReadTimeout(20, TimeUnit.SECONDS);
		okHttpDownloaderClient.setWriteTimeout(20, TimeUnit.SECONDS);
		okHttpDownloaderClient.setRetryOnConnectionFailure(true);

    }

	/**
	 * Bodies from post use this form-urlencoded type, so the json argument has to be an encoded
	 * parameter string like the one PopularityProvider builds.
	 */
	public final static MediaType JSON = MediaType.parse("application/x-www-form-urlencoded");




    /**
     * Returns an empty string instead of throwing when no token can be obtained, because every
     * exception is caught and printed.
     */
    private static String getGoogleAuthToken() {
        String token = "";
        try {
            Context context = EumakhApplication.getContext();
            String accountName =  UserAccount.getInstance().getUserEmail();
            String scope = "audience:server:client_id:" + "YOUR_CLIENT_ID.apps.googleusercontent.com";
            token = GoogleAuthUtil.getToken(context, accountName, scope);
        } catch (Exception e) {
			e.printStackTrace();
        }
		return token;
    }

    /*
	 * Perform HTTP GET and return JSONObject for caller to process
	 * 
	 * @param url
	 * URL to get data
	 */
    public static JSONObject get(URL url) throws IOException {
        JSONObject object = null;
		try {
            String urlString = url.toString();
			Log.d(TAG, "HTTP GET JSON data start, url=" + urlString);
			Request request = new Request.Builder()
					.url(urlString)
					.build();

			// An IOException from execute, including a timeout, is not caught here and reaches the
			// caller; only a non-success status or unparsable JSON yields null.
			Response response = okHttpClient.newCall(request).execute();
			if (response != null && response.isSuccessful()) {
				String res = response.body().string();
				object = new JSONObject(res);
			}
			else {
				if (response != null) {
					// Closing the unread body releases the connection.
					response.body().close();
				}
				Log.e(TAG, "An error occurred, try again in a while");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "An error occurred, try again in a while");
		}
		
		return object;
	}

	/*
	 * Perform HTTP GET and return the raw string
	 *
	 * @param url
	 * URL to get data string
	 */
	public static String getString(URL url) throws IOException, JSONException {
		String urlString;
		String result = null;

		// Unlike get, the catch below takes every exception, including IOException from execute,
		// so this method returns null instead of throwing.
		try {
			urlString = url.toString();

			Request request = new Request.Builder()
					.url(urlString)
					.build();

			Response response = okHttpClient.newCall(request).execute();
			if (response != null && response.isSuccessful()) {
				result = response.body().string();
			}
			else {
				if (response != null) {
					response.body().close();
				}
				Log.e(TAG, "An error occurred, try again in a while");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "An error occurred, try again in a while");
		}

		return result;
	}


	public static JSONObject post(String uri, String json) throws IOException, JSONException {
		RequestBody body = RequestBody.create(JSON, json);
		Request request = new Request.Builder().url(uri).post(body).build();
		Response response = okHttpClient.newCall(request).execute();
		if (response == null || !response.isSuccessful()) {
			if (response != null) {
				response.body().close();
			}
			throw new IOException("Unexpected code " + response);
		}

		return new JSONObject(response.body().string());
	}

    public static void downloadFile(String url, File fileDest) throws IOException{

		Date startTime = new Date();
		Request request = new Request.Builder().url(url).build();
		Response response = okHttpDownloaderClient.newCall(request).execute();
		if (response != null && !response.isSuccessful()) {
			response.body().close();
			throw new IOException("Unexpected code " + response);
		}

		if (!fileDest.exists()){
			fileDest.createNewFile();
		}

		FileWriter fw = new FileWriter(fileDest.getAbsoluteFile());
		BufferedWriter bw = new BufferedWriter(fw);
		// The whole body is read into memory as a string and written as text; FileWriter replaces
		// any earlier content of the file.
		bw.write(response.body().string());
		bw.close();

		Date endTime = new Date();
		long timeUsed = endTime.getTime() - startTime.getTime();
		Log.d(TAG, "HTTP download file completed, time used=" + timeUsed + "ms url=" + url);

    }

	public static String getUrlFromShortUrl(String shortUrlStr) throws IOException{

		URL url = new URL(shortUrlStr);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		// With redirects off, the first response is kept, so a 3xx reply yields its Location
		// header, or null when there is none.
		con.setInstanceFollowRedirects(false);

		return con.getHeaderField("Location");
	}

}
