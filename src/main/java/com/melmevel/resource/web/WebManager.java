package com.melmevel.resource.web;

import android.util.Log;

import com.melmevel.EumakhApplication;
import com.melmevel.ResourceInterface;
import com.melmevel.ResourceService;
import com.melmevel.api.EumakhHttp;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ResourceService's downloader: fetches articles' rendered pages, one at a time, and reports the
 * bytes through ResourceInterface.itemDownloadComplete (a failed fetch, a null page, as an error).
 */
public class WebManager {
	private static final String TAG = "WebManager";

	private final ResourceInterface listener;
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	public WebManager(ResourceInterface listener) {
		this.listener = listener;
	}

	/**
	 * Queues the download of the article that the app server renders for contentId; ResourceService
	 * asks only for articles (type 2).
	 */
	public synchronized void loadNow(final String url, final int type, final String contentId, String itemType) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String html = EumakhHttp.getString(new URL(EumakhApplication.getApiEndpoint() + "news/" + contentId + "?render=true"));
					listener.itemDownloadComplete(true, contentId, type, html.getBytes());
				} catch (Exception e) {
					Log.e(TAG, "Download of " + contentId + " failed", e);
					listener.reportError(ResourceService.ERROR_TYPE_GENERAL, "The download failed.", e.toString());
				}
			}
		});
	}

	/**
	 * Drops the downloads still queued and interrupts the running one.
	 */
	public synchronized void stopDownload() {
		executor.shutdownNow();
		executor = Executors.newSingleThreadExecutor();
	}
}
