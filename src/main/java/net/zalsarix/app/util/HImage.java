package net.zalsarix.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads images scaled to a given size.
 */
public class HImage {
    private static final String TAG = "HImage";

    public enum ScalingLogic { FIT }

    /**
     * Loads an http(s) URI over the network, any other (content, file) through the ContentResolver,
     * and scales it to fit into width x height keeping its ratio. When onlyScaleDown is true, an
     * image already smaller than that stays as it is. Returns null on failure.
     */
    public static Bitmap getResizedBitmapFromUri(Context ctx, Uri uri, int width, int height, ScalingLogic scalingLogic, boolean onlyScaleDown) {
        try {
            String scheme = uri.getScheme();
            InputStream in = ("http".equals(scheme) || "https".equals(scheme))
                    ? new URL(uri.toString()).openStream()
                    : ctx.getContentResolver().openInputStream(uri);
            Bitmap src;
            try {
                src = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (src == null) return null;
            float scale = Math.min((float) width / src.getWidth(), (float) height / src.getHeight());
            if (onlyScaleDown && scale >= 1f) return src;
            return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)), Math.max(1, Math.round(src.getHeight() * scale)), true);
        } catch (Exception e) {
            Log.e(TAG, "getResizedBitmapFromUri: " + uri + ", " + e);
            return null;
        }
    }
}
