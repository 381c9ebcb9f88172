/*
 * Draws one circle per page of the attached ViewPager: hollow grey for the other pages and filled
 * dark grey for the current one. It listens to the pager for selection changes and redraws. The
 * page count is read from the pager's adapter at each measure and draw. After the adapter changes,
 * notifyDataSetChanged must be called so the view resizes.
 */
package com.jd.jdsports.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page, with the current page filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Four density-independent pixels, e.g. 8 px at density 2, which makes the outline 8/3, about
     * 2.7 px, wide.
     */
    private final float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * context.getResources().getDisplayMetrics().density;
        pagePaint.setStyle(Paint.Style.STROKE);
        pagePaint.setStrokeWidth(radius / 3);
        pagePaint.setColor(Color.GRAY);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.DKGRAY);
    }

    public void setViewPager(ViewPager pager) {
        // Detaching from the old pager stops its page changes from reaching this indicator.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        // The pager must not be null, since a listener is added to it directly.
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        notifyDataSetChanged();
    }

    /**
     * Re-reads the page count and the current page after the pager's adapter changed.
     */
    public void notifyDataSetChanged() {
        if (viewPager != null) {
            currentPage = viewPager.getCurrentItem();
        }
        // requestLayout is needed because the page count sets the width; invalidate redraws the
        // filled dot.
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        // No pager or no adapter counts as zero pages. The view then measures to its padding plus
        // one pixel and draws nothing.
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // The width fits count dots and count-1 gaps of one diameter each. E.g. 3 pages with an 8
        // px radius and no padding give 48 + 32 + 1 = 81 px wide and 17 px high. resolveSize then
        // applies the parent's limits.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius * 2 + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // Dots are centred horizontally, one diameter apart.
        float spacing = radius * 4;
        float rowWidth = (count - 1) * spacing;
        // left is the centre of the first dot: with a width of 81 and a rowWidth of 64 it is 8.5,
        // about one radius in.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
        float cy = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, cy, radius, i == currentPage ? fillPaint : pagePaint);
        }
    }

    /**
     * Dragging does not move the filled dot; it jumps only when a page is selected.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only a redraw is needed, since the page count, and so the size, is unchanged.
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
