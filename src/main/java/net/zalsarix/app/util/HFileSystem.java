package net.zalsarix.app.util;

import android.net.http.HttpResponseCache;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * File helpers: the HTTP response cache, .nomedia files and readable sizes.
 */
public class HFileSystem {
    private static final String TAG = "HFileSystem";

    /**
     * Installs a response cache of the given size for HttpURLConnection in the app's cache dir.
     */
    public static void installHttpResponseCache(int megabytes) {
        try {
            File dir = new File(AppBase.getAppContext().getCacheDir(), "http");
            HttpResponseCache.install(dir, megabytes * 1024L * 1024L);
        } catch (IOException e) {
            Log.e(TAG, "installHttpResponseCache: " + e);
        }
    }

    /**
     * Writes the installed cache's pending entries to disk; does nothing when none is installed.
     */
    public static void flushHttpResponseCache() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }

    /**
     * Creates an empty .nomedia file in dir, which keeps media scanners out of it.
     */
    public static void createNomediaFile(String dir) {
        try {
            new File(dir, ".nomedia").createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "createNomediaFile: " + e);
        }
    }

    /**
     * For example 1536 gives "1.5 kB".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0 B";
        String[] units = {"B", "kB", "MB", "GB", "TB"};
        int group = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }
}
