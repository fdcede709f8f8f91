/*
 * Stand-in for Android-BitmapCache's BitmapLruCache (uk.co.senab.bitmapcache), which is not
 * served: a memory cache of bitmaps, an eighth of the heap in size, with its disk folder.
 */
package uk.co.senab.bitmapcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

/**
 * Keeps an LRU map of bitmaps, weighed in kilobytes, limited to an eighth of the heap, plus a disk
 * folder that the builder only creates. The library stores bitmaps in that folder; nothing here
 * reads or writes it.
 */
public class BitmapLruCache {
    private final LruCache<String, Bitmap> memoryCache;
    private final File diskCacheLocation;

    BitmapLruCache(LruCache<String, Bitmap> memoryCache, File diskCacheLocation) {
        this.memoryCache = memoryCache;
        this.diskCacheLocation = diskCacheLocation;
    }

    /** Drops the bitmaps held in memory; the disk folder stays. */
    public void trimMemory() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    public static class Builder {
        private boolean memoryCacheEnabled;
        private boolean diskCacheEnabled;
        private File diskCacheLocation;

        public Builder(Context context) {
        }

        public Builder setMemoryCacheEnabled(boolean enabled) {
            memoryCacheEnabled = enabled;
            return this;
        }

        public Builder setDiskCacheEnabled(boolean enabled) {
            diskCacheEnabled = enabled;
            return this;
        }

        public Builder setDiskCacheLocation(File location) {
            diskCacheLocation = location;
            return this;
        }

        public BitmapLruCache build() {
            LruCache<String, Bitmap> memory = null;
            if (memoryCacheEnabled) {
                int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
                memory = new LruCache<String, Bitmap>(maxKb) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        return value.getByteCount() / 1024;
                    }
                };
            }
            if (diskCacheEnabled && diskCacheLocation != null) {
                diskCacheLocation.mkdirs();
            }
            return new BitmapLruCache(memory, diskCacheEnabled ? diskCacheLocation : null);
        }
    }
}
