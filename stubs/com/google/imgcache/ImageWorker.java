// Stand-in for the image worker of the imgcache sample library (com.google.imgcache), which no
// registry serves: loads images into views in the background through a memory cache.
package com.google.imgcache;

import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class ImageWorker {
    /** The pending load of each view; used on the main thread only. */
    private static final Map<ImageView, LoadTask> TASKS = new WeakHashMap<>();
    private ImageCache imageCache;
    private boolean fadeIn = true;
    private volatile boolean exitTasksEarly;

    /** The bitmap for uri, or null when it cannot be had; runs in the background. */
    protected abstract Bitmap processBitmap(String uri);

    /** The cache lives as long as this worker, so the fragment manager is not needed to keep it. */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
        imageCache = new ImageCache(params);
    }

    /**
     * Shows the image at uri in view: from the memory cache at once, else once it is loaded. A load
     * pending for the view is cancelled.
     */
    public void loadImage(String uri, ImageView view) {
        cancelWork(view);
        Bitmap bitmap = imageCache.get(uri);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }
        LoadTask task = new LoadTask(uri, view);
        TASKS.put(view, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void cancelWork(ImageView view) {
        LoadTask task = TASKS.remove(view);
        if (task != null)
            task.cancel(true);
    }

    public void setImageFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    /** While true, loads that have not started yet are skipped (the screen is going away). */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
    }

    public void flushCache() {
        // Memory only: nothing to write out.
    }

    public void closeCache() {
        imageCache.evictAll();
    }

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String uri;
        private final ImageView view;

        LoadTask(String uri, ImageView view) {
            this.uri = uri;
            this.view = view;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = exitTasksEarly ? null : processBitmap(uri);
            if (bitmap != null)
                imageCache.put(uri, bitmap);
            return bitmap;
        }

        /** Not called for a cancelled load. */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            TASKS.remove(view);
            if (bitmap == null)
                return;
            if (fadeIn) {
                view.setAlpha(0f);
                view.animate().alpha(1f);
            }
            view.setImageBitmap(bitmap);
        }
    }
}
