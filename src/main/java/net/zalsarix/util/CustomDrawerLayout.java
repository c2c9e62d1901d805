/*
 * Makes a DrawerLayout that stops the drawer from taking vertical drags in a strip along the left
 * edge, as wide as left_menu_width. Touches in that strip are intercepted only when DrawerLayout
 * wants them and the gesture detector sees a mostly horizontal scroll. Touch handling returns
 * false instead of passing on anything thrown. Only the two-argument constructor, used when
 * inflating from XML, builds the gesture detector.
 */
package net.zalsarix.util;

import android.content.Context;
import androidx.drawerlayout.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import net.zalsarix.app.R;

public class CustomDrawerLayout extends DrawerLayout {

    private GestureDetector gestureDetector;

    public CustomDrawerLayout(Context context) {
        super(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.gestureDetector = new GestureDetector(context, new ScrollGestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getX() < getResources().getDimensionPixelSize(R.dimen.left_menu_width)) {
            // The non-short-circuit & feeds the detector every event, the down event that onScroll
            // needs included; the drawer intercepts only when it wants to and the drag is horizontal.
            return super.onInterceptTouchEvent(motionEvent) & gestureDetector.onTouchEvent(motionEvent);
        } else {
            return super.onInterceptTouchEvent(motionEvent);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Any Throwable from DrawerLayout is printed and the event is reported as not handled.
        try {
            return super.onTouchEvent(motionEvent);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Example: distanceX 12 and distanceY 3 gives true (horizontal); equal distances give
            // false.
            boolean result = Math.abs(distanceY) < Math.abs(distanceX);
            net.zalsarix.app.util.Log.v("CustomDrawerLayout", "onScroll result: " + result);
            return result;
        }
    }
}
