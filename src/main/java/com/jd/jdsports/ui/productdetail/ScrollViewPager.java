/*
 * Extends ViewPager so it can work alongside a zoom controller. While the controller reports the
 * image as zoomed in, touch and intercept events reach the pager only when the image sits at an
 * edge and the finger moves toward the next page, so a zoomed image can be panned without paging.
 * Both handlers use computeDelta, which stores the ACTION_DOWN point in shared state and measures
 * later moves against it. Without a controller, or once zoomed out, the view behaves as a plain
 * ViewPager.
 */
package com.jd.jdsports.ui.productdetail;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jd.jdsports.util.pagerzoom.view.PagerZoomController;

public class ScrollViewPager extends ViewPager {

    /**
     * May stay null; its edge flags and zoom state gate paging only when it is set.
     */
    public PagerZoomController zoomController;
    /**
     * Where the current gesture started; computeDelta needs it to have been set by an ACTION_DOWN
     * before any MOVE or UP arrives.
     */
    PointF downPoint;

    public ScrollViewPager(Context context) {
        super(context);
    }

    public ScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                // ACTION_UP always reaches the base pager here, even when the zoom checks below
                // would hold the event back.
                super.onTouchEvent(ev);
        }

        float[] movements = computeDelta(ev);

        // While zoomed in, only page once the image has reached the edge in the swipe direction
        if (zoomController != null && !zoomController.isZoomedOut()) {
            // A negative dx means the finger moved left. For example, going down at x=300 and
            // moving to x=220 gives dx=-80, which pages forward only when the image is at its
            // right edge. The next branch mirrors this for the left edge.
            if (movements != null && zoomController.atRightEdge && movements[0] < 0) {
                handled = super.onTouchEvent(ev);
            } else if (movements != null && zoomController.atLeftEdge && movements[0] > 0) {
                handled = super.onTouchEvent(ev);
            } else if (movements == null && (zoomController.atLeftEdge || zoomController.atRightEdge)) {
                handled = super.onTouchEvent(ev);
            }
        } else {
            handled = super.onTouchEvent(ev);
        }

        return handled;
    }

    /**
     * Returns {dx, dy} from the stored down point for MOVE and UP, using only pointer index 0.
     * DOWN, which records the point, and every other action return null.
     */
    private float[] computeDelta(MotionEvent ev) {
        float dx = 0, dy = 0;
        PointF currentPoint;
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_DOWN:
                this.downPoint = new PointF(ev.getX(0), ev.getY(0));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                currentPoint = new PointF(ev.getX(0), ev.getY(0));
                dx = currentPoint.x - downPoint.x;
                dy = currentPoint.y - downPoint.y;
                return new float[]{dx, dy};
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean handled = false;
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                super.onInterceptTouchEvent(ev);
        }
        float[] movements = computeDelta(ev);

        if (zoomController != null && !zoomController.isZoomedOut()) {
            if (movements != null && zoomController.atRightEdge && movements[0] < 0) {
                handled = super.onInterceptTouchEvent(ev);
            } else if (movements != null && zoomController.atLeftEdge && movements[0] > 0) {
                handled = super.onInterceptTouchEvent(ev);
            } else if (movements == null && (zoomController.atLeftEdge || zoomController.atRightEdge)) {
                handled = super.onInterceptTouchEvent(ev);
            }
        } else {
            handled = super.onInterceptTouchEvent(ev);
        }

        return handled;
    }
}
