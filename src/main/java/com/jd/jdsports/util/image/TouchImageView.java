package com.jd.jdsports.util.image;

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
 * An ImageView that fits its image to the view and lets the user zoom in by pinching (up to four
 * times) and move the zoomed image by dragging. While zoomed in, a drag that does not push past the
 * image's edge is kept from the parent (e.g. a ViewPager).
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private Matrix imageMatrix;
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /** True while the image's left (right) edge is in view, so a swipe may change the page. */
    public boolean atLeftEdge = true;
    public boolean atRightEdge = true;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        imageMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fitToView();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!isZoomedOut()) {
                    // A drag past the edge in view goes to the parent again.
                    boolean pastEdge = (distanceX < 0 && atLeftEdge) || (distanceX > 0 && atRightEdge);
                    if (pastEdge && e2.getPointerCount() == 1 && getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    imageMatrix.postTranslate(-distanceX, -distanceY);
                    fitToView();
                }
                return true;
            }
        });
        resetZoom();
    }

    public boolean isZoomedOut() {
        return zoom <= 1f;
    }

    /**
     * The part of the image in view, as fractions (0 to 1) of the image's width and height.
     */
    public RectF getZoomedRect() {
        Drawable drawable = getDrawable();
        RectF rect = new RectF(0, 0, 1, 1);
        Matrix inverse = new Matrix();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || getWidth() == 0 || !imageMatrix.invert(inverse)) {
            return rect;
        }
        RectF visible = new RectF(0, 0, getWidth(), getHeight());
        inverse.mapRect(visible);
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        rect.set(Math.max(0, visible.left / width), Math.max(0, visible.top / height),
                Math.min(1, visible.right / width), Math.min(1, visible.bottom / height));
        return rect;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set a drawable before init has run.
        if (imageMatrix != null) {
            resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getParent() != null && (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getPointerCount() > 1)) {
            getParent().requestDisallowInterceptTouchEvent(!isZoomedOut() || event.getPointerCount() > 1);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Back to the whole image, centred and scaled to fit the view.
     */
    private void resetZoom() {
        zoom = 1f;
        imageMatrix.reset();
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            imageMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        fitToView();
    }

    /**
     * Keeps the image centred where it is smaller than the view and its edges outside the view
     * where it is larger, then updates the edge flags.
     */
    private void fitToView() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            imageMatrix.mapRect(rect);
            imageMatrix.postTranslate(correction(rect.left, rect.right, getWidth()),
                    correction(rect.top, rect.bottom, getHeight()));
            rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            imageMatrix.mapRect(rect);
            atLeftEdge = rect.left >= -1;
            atRightEdge = rect.right <= getWidth() + 1;
        }
        setImageMatrix(imageMatrix);
    }

    private static float correction(float start, float end, int viewSize) {
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
