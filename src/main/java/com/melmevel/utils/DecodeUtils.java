package com.melmevel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Decodes picked images at a bounded size, and hashes text.
 */
public class DecodeUtils {

	/**
	 * Decodes the image at uri scaled down by powers of two to fit maxWidth x maxHeight. Returns
	 * null when it cannot be read.
	 */
	public static Bitmap decode(Context context, Uri uri, int maxWidth, int maxHeight) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth
					|| bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
				options.inSampleSize *= 2;
			}
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (bitmap != null && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
				bitmap = BitmapUtils.resizeBitmap(bitmap, maxWidth, maxHeight);
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the lower-case hex MD5 digest of the text
	 */
	public static String MD5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.trim().toLowerCase().getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
