/*
 * Shows a drawable through an image matrix that pinch gestures scale between 1 and MAX_SCALE and
 * that one-finger moves shift while zoomed. fit() resets the matrix to a centered fit whenever the
 * drawable or the view size changes. Each gesture step edits the matrix and then apply() shifts
 * it, so the image stays centered or flush with the view's edges. The scale field tracks the zoom
 * against the fitted state and must change together with the matrix, and lastX/lastY hold the
 * previous touch point for drag distances.
 */
package net.zalsarix.app.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that zooms with a pinch (up to MAX_SCALE) and, while zoomed, moves with one finger
 * and keeps the drag from its parent (the gallery pager). A tap reaches the OnClickListener.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;
    private final Matrix matrix = new Matrix();
    /**
     * Zoom relative to the fitted image; 1 means not zoomed, and fit() resets it together with the
     * matrix.
     */
    private float scale = 1f;
    /**
     * Touch position of the previous event, so each move shifts the image by the distance since
     * then.
     */
    private float lastX, lastY;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With the MATRIX scale type the view draws through setImageMatrix, which fit and apply
        // set.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new total scale to the range 1 to MAX_SCALE and turns it into a step
                // relative to the current scale: at scale 3 with a detector factor of 2, the total
                // of 6 clamps to 4, giving a step of 4/3.
                float factor = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // performClick delivers the tap to the OnClickListener.
                return performClick();
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        if (scale > 1f) {
            // While zoomed, the parent may not take over the gesture, so a drag pans the image
            // instead of paging.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Only a one-finger move outside a pinch pans; during a pinch the scale listener moves
            // the image.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                apply();
            }
        }
        // Stored after the pan, and on every event including DOWN, so a new touch starts from its
        // own point instead of jumping.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /**
     * Fits the image centered into the view, without zoom.
     */
    private void fit() {
        Drawable d = getDrawable();
        // Returns before layout (width 0) or for drawables without an intrinsic size;
        // onSizeChanged calls again once the view has a size.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) return;
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        scale = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Centers a side smaller than the view and closes gaps at the edges of a larger one.
     */
    private void apply() {
        Drawable d = getDrawable();
        if (d == null) return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Maps the drawable's bounds through the current matrix to find where the image lies on
        // screen.
        matrix.mapRect(r);
        matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        // A side that fits is centered: start 10 and end 110 in a size of 200 gives (200-10-110)/2
        // = 40, which moves it to 50..150. A larger side with a gap at the start moves back by
        // start, one with a gap at the end moves forward by size-end, and otherwise it stays.
        if (end - start <= size) return (size - start - end) / 2;
        if (start > 0) return -start;
        return end < size ? size - end : 0;
    }
}
