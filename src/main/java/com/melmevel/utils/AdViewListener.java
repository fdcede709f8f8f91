package com.melmevel.utils;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

/**
 * Ad view listener to catch ad events.
 * 
 * 
 */
public class AdViewListener extends AdListener {

	private Context context;

	/**
	 * No AdListener callbacks are overridden, so every ad event keeps the default behaviour.
	 */
	public AdViewListener(Context ctx) {
		this.context = ctx;
	}
	
}
