package com.melmevel.utils;

import android.webkit.WebView;

/**
 * Tells whether the device has an HTTP proxy set and applies it where the app loads pages.
 */
public class ProxyUtils {

	public static boolean runProxy() {
		String host = getProxyHost();
		return host != null && host.length() > 0 && getProxyPort() > 0;
	}

	public static String getProxyHost() {
		return System.getProperty("http.proxyHost");
	}

	public static int getProxyPort() {
		try {
			return Integer.parseInt(System.getProperty("http.proxyPort", "-1"));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The WebView's network stack reads the process's proxy properties, so secure pages are
	 * pointed at the same proxy before the view loads anything.
	 */
	public static void setProxy(WebView webView) {
		System.setProperty("https.proxyHost", getProxyHost());
		System.setProperty("https.proxyPort", String.valueOf(getProxyPort()));
	}
}
