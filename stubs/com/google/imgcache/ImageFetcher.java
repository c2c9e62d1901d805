// Stand-in for the image fetcher of the imgcache sample library (com.google.imgcache), which no
// registry serves: downloads an image by URL and decodes it scaled down to about the given size.
package com.google.imgcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageFetcher extends ImageWorker {
    private static final String TAG = "ImageFetcher";
    private final int size;

    public ImageFetcher(Context context, int size) {
        this.size = size;
    }

    /**
     * Halves the image while both sides stay at least size; null when the download or decoding fails.
     */
    @Override
    protected Bitmap processBitmap(String uri) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(uri).openStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        } catch (IOException e) {
            Log.e(TAG, "processBitmap " + uri + ": " + e);
            return null;
        }
        byte[] data = out.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
