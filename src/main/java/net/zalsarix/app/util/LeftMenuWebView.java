package net.zalsarix.app.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The left menu's WebView (inflated from layout sliding_menu).
 */
public class LeftMenuWebView extends AppWebView {

    public LeftMenuWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
