/*
 * Swaps one static Typeface field, looked up by name through reflection, for a font loaded from
 * the assets, so later uses of that default face get the asset font.
 */
package com.melmevel.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static default faces with a font from the assets.
 */
public class FontsOverride {

	public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
		// This load sits outside the try, so a failure here is not caught below.
		final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
		try {
			final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			staticField.setAccessible(true);
			staticField.set(null, regular);
		} catch (NoSuchFieldException e) {
			// An unknown field name only logs, leaving the default face unchanged.
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
