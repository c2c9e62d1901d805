/*
 * Makes a TextView that shows one font from the app assets. Each constructor applies it. The
 * Typeface is cached in a static field after the first load, so all instances share one object and
 * the asset is read once per process.
 */
package de.seltatia.app;

import android.content.Context;
import android.graphics.Typeface;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CustomTextView extends AppCompatTextView {

    /**
     * Simple class for using custom font for android.widget.TextView. At the moment only works
     * with one custom font.
     */
    private static Typeface typeface;

    public CustomTextView(Context context) {
        super(context);
        setCustomTypeface(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomTypeface(context);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomTypeface(context);
    }

    /**
     * The first call loads the font with this context's assets; later calls reuse the cached
     * Typeface and ignore the context.
     */
    protected void setCustomTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "font/roboto-slab-v6-latin-regular.ttf");
        }

        setTypeface(typeface);
    }
}
