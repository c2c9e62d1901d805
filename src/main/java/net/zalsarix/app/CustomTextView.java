/*
 * Text view that draws its text in the font file at CUSTOM_FONT_ASSET. Every constructor applies
 * it, and the loaded typeface is held in a static field, so the asset is read once per process and
 * shared by all instances.
 */
package net.zalsarix.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextView extends
        AppCompatTextView {

    public static final String CUSTOM_FONT_ASSET = "font/roboto-slab-v6-latin-regular.ttf";

    private static Typeface customTypeface;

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

    protected void setCustomTypeface(Context context) {
        if (customTypeface == null) {
            // load once from assets and reuse for all instances
            customTypeface = Typeface.createFromAsset(context.getAssets(), CUSTOM_FONT_ASSET);
        }
        // Runs after the super constructor, so this typeface replaces any set through XML
        // attributes.
        setTypeface(customTypeface);
    }
}
