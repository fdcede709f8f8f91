package com.melmevel.utils;

import android.graphics.Bitmap;

import com.melmevel.EumakhApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves and scales bitmaps.
 */
public class BitmapUtils {

	/**
	 * Writes the bitmap as a JPEG into the app's cache and returns the file's path.
	 */
	public static String saveBitmapToFile(Bitmap bitmap) throws IOException {
		File file = File.createTempFile("image", ".jpg", EumakhApplication.getContext().getCacheDir());
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Returns a new bitmap scaled down, keeping its shape, to fit maxWidth x maxHeight (a copy
	 * when it fits already), so the caller may recycle the original.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= maxWidth && height <= maxHeight) {
			return bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
		float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
				Math.max(1, Math.round(height * scale)), true);
	}
}
