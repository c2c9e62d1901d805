package net.zalsarix.app.util.slidingmenu;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;

import net.zalsarix.app.util.Log;
import net.zalsarix.util.CustomDrawerLayout;

/**
 * The left menu container: a drawer layout that takes over the activity's content view as its main
 * child and holds the menu view as its drawer.
 */
public class SlidingMenu extends CustomDrawerLayout {
    private static final String TAG = "SlidingMenu";
    private int gravity = GravityCompat.START;
    private int behindWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private View menu;
    private float lastOffset;
    private OnOpenListener openListener;
    private OnOpenedListener openedListener;
    private OnCloseListener closeListener;
    private OnClosedListener closedListener;
    private OnOpeningListener openingListener;

    public interface OnOpenListener { void onOpen(); }
    public interface OnOpenedListener { void onOpened(); }
    public interface OnCloseListener { void onClose(); }
    public interface OnClosedListener { void onClosed(); }
    public interface OnOpeningListener { void onOpening(float percentOpened); }

    public SlidingMenu(Activity activity) {
        // null attrs: the one-argument constructor would leave the gesture detector unset
        super(activity, null);
        addDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // leaving fully closed means opening starts, leaving fully open means closing
                if (lastOffset == 0f && slideOffset > 0f && openListener != null) openListener.onOpen();
                if (lastOffset == 1f && slideOffset < 1f && closeListener != null) closeListener.onClose();
                lastOffset = slideOffset;
                if (openingListener != null) openingListener.onOpening(slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (openedListener != null) openedListener.onOpened();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (closedListener != null) closedListener.onClosed();
            }
        });
    }

    /**
     * 0: menu on the left (start), 1: on the right (end). Takes effect in setMenu.
     */
    public void setMode(int mode) {
        gravity = mode == 1 ? GravityCompat.END : GravityCompat.START;
    }

    /**
     * The drawer opens by a drag from the screen edge (mode 0, the margin); no other mode is offered.
     */
    public void setTouchModeAbove(int mode) {
        Log.v(TAG, "setTouchModeAbove: " + mode);
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        if (menu != null) {
            menu.getLayoutParams().width = width;
            menu.requestLayout();
        }
    }

    /**
     * The width of content left visible beside the open menu: the menu gets the rest of the screen.
     */
    public void setBehindOffset(int offset) {
        setBehindWidth(getResources().getDisplayMetrics().widthPixels - offset);
    }

    /**
     * How much the content darkens under the open menu, from 0 to 1.
     */
    public void setFadeDegree(float degree) {
        setScrimColor(Color.argb((int) (255 * degree), 0, 0, 0));
    }

    /**
     * Moves the activity's content view into this layout and puts this layout in its place.
     * Only the content mode (1) is offered: the window decor stays as it is.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View main = content.getChildAt(0);
        content.removeView(main);
        addView(main, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        content.addView(this);
    }

    public void setMenu(View view) {
        menu = view;
        addView(view, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT, gravity));
    }

    /**
     * The shadow beside the open menu: drawn from the menu's elevation (API 21+).
     */
    public void setShadowWidthRes(int resId) {
        setDrawerElevation(getResources().getDimension(resId));
    }

    /**
     * The shadow drawable, used only below API 21 (above, the elevation draws the shadow).
     */
    public void setShadowDrawable(int resId) {
        setDrawerShadow(resId, gravity);
    }

    /**
     * false keeps the menu closed against drags; toggle still opens it.
     */
    public void setSlidingEnabled(boolean enabled) {
        setDrawerLockMode(enabled ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED);
    }

    public boolean isMenuShowing() {
        return isDrawerOpen(gravity);
    }

    /**
     * Opens the menu when closed, closes it when open, at once (without the slide animation), so
     * the state and the listeners follow right away.
     */
    public void toggle() {
        if (isMenuShowing()) {
            closeDrawer(gravity, false);
        } else {
            openDrawer(gravity, false);
        }
    }

    public void setOnOpenListener(OnOpenListener listener) { openListener = listener; }
    public void setOnOpenedListener(OnOpenedListener listener) { openedListener = listener; }
    public void setOnCloseListener(OnCloseListener listener) { closeListener = listener; }
    public void setOnClosedListener(OnClosedListener listener) { closedListener = listener; }
    public void setOnOpeningListener(OnOpeningListener listener) { openingListener = listener; }
}
