package com.melmevel.resource.web;

import android.util.Log;

import com.melmevel.EumakhApplication;
import com.melmevel.ResourceInterface;
import com.melmevel.utils.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ResourceService's downloader: fetches an article's rendered page, a thumbnail or an image, one
 * at a time, and reports the bytes through ResourceInterface.itemDownloadComplete.
 */
public class WebManager {
	private static final String TAG = "WebManager";
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_THUMBNAIL = 1;
	public static final int TYPE_HTML = 2;

	private final ResourceInterface listener;
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	public WebManager(ResourceInterface listener) {
		this.listener = listener;
	}

	/**
	 * Queues the download; an article (TYPE_HTML) is fetched as the app server renders it for
	 * contentId, a thumbnail at the small size and an image as it is.
	 */
	public synchronized void loadNow(final String url, final int type, final String contentId, String itemType) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String address;
					if (type == TYPE_HTML) {
						address = EumakhApplication.getApiEndpoint() + "news/" + contentId + "?render=true";
					} else if (type == TYPE_THUMBNAIL) {
						address = ImageUtils.getResizeUrl(EumakhApplication.getContext(), url, ImageUtils.IMAGE_SIZE_SMALL);
					} else {
						address = url;
					}
					listener.itemDownloadComplete(true, contentId, type, download(address));
				} catch (Exception e) {
					Log.e(TAG, "Download of " + contentId + " failed", e);
					listener.reportError(0, "The download failed.", e.toString());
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

	private static byte[] download(String address) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			if (connection.getResponseCode() / 100 != 2) {
				throw new java.io.IOException("HTTP " + connection.getResponseCode() + " for " + address);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
