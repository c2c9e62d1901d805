// Stand-in for the image cache of the imgcache sample library (com.google.imgcache), which no
// registry serves: a memory cache of decoded bitmaps by URL (the disk side is the HTTP response cache).
package com.google.imgcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache extends LruCache<String, Bitmap> {

    ImageCache(ImageCacheParams params) {
        super(params.memCacheSize);
    }

    /** Sizes in kilobytes. */
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }

    /**
     * What a cache is made with; the context and name would place a disk cache, which is left out.
     */
    public static class ImageCacheParams {
        int memCacheSize = 4096;

        public ImageCacheParams(Context context, String uniqueName) {
        }

        /** Sets the memory cache to the given share of the app's heap. */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
