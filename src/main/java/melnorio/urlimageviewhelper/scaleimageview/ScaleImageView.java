/*
 * Shows a drawable fitted and centred in the view, and lets touch gestures zoom and pan it through
 * one Matrix applied with setImageMatrix. Pinches go through a ScaleGestureDetector and drags and
 * double taps through a GestureDetector. Both lead to zoomBy or a translation, and each change
 * ends in keepInside, which centres the image or closes a gap against the view's edges. mZoom is
 * the zoom relative to the fitted image, held between 1 and MAX_ZOOM. fit() resets both the zoom
 * and the matrix whenever the drawable or the view's frame changes.
 */
package melnorio.urlimageviewhelper.scaleimageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image fits the view and can be zoomed with a pinch (up to 4 times) or a
 * double tap, and moved with a drag while zoomed.
 */
public class ScaleImageView extends ImageView {

    private static final float MAX_ZOOM = 4.0f;

    private final Matrix mMatrix = new Matrix();
    /**
     * Zoom relative to the fitted scale, so 1 means fitted; drags move the image only while this
     * is above 1.
     */
    private float mZoom = 1.0f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ScaleImageView(Context context) {
        super(context);
        init(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // With the MATRIX scale type, ImageView draws with whatever matrix setImageMatrix receives
        // instead of scaling by itself.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is the change since the previous onScale call, so zoomBy
                // multiplies it into the running mZoom.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mZoom > 1.0f) {
                    // distanceX and distanceY are the old position minus the new one, so they are
                    // negated to make the image follow the finger.
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    keepInside();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles between states: when zoomed it returns to the fitted image,
                // and when fitted it doubles the zoom around the tapped point.
                if (mZoom > 1.0f)
                    fit();
                else
                    zoomBy(2.0f, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // Refits only on a real change of frame, because the width and height are 0 before the
        // first layout and fit leaves the identity matrix then.
        if (changed)
            fit();
        return changed;
    }

    /** Back to the whole image, centred in the view. */
    private void fit() {
        // setImageDrawable may run from ImageView's constructor, before the fields are set
        if (mMatrix == null)
            return;
        Drawable d = getDrawable();
        mZoom = 1.0f;
        mMatrix.reset();
        // Every size must be positive; before layout, or for a drawable without an intrinsic size,
        // the matrix stays at identity.
        if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0)
            mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(mMatrix);
    }

    private void zoomBy(float factor, float x, float y) {
        // Example: at mZoom 3 a pinch factor of 2 gives 6, clamped to 4, and a product below 1 is
        // raised to 1.
        float zoom = Math.max(1.0f, Math.min(MAX_ZOOM, mZoom * factor));
        // The matrix already holds the old zoom, so only the ratio is applied around the focus
        // point; going from 3 to 4 scales by 4/3.
        mMatrix.postScale(zoom / mZoom, zoom / mZoom, x, y);
        mZoom = zoom;
        keepInside();
    }

    /** Keeps the image over the view: no gap on a side while it is larger than the view. */
    private void keepInside() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mMatrix.mapRect(r);
            // On each axis an image no larger than the view is centred; otherwise a gap on the
            // left or right is closed. Example: with width 1000 and the image mapped to 1200 wide
            // with left at 50, dx is -50.
            float dx = r.width() <= getWidth() ? getWidth() / 2f - r.centerX() : r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
            float dy = r.height() <= getHeight() ? getHeight() / 2f - r.centerY() : r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
            mMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // while zoomed, the drag moves the image, not the pager around it
        getParent().requestDisallowInterceptTouchEvent(mZoom > 1.0f);
        // Returning true keeps this view receiving the rest of each gesture after ACTION_DOWN.
        return true;
    }
}
