package com.jd.jdsports.ui.adapters;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces a grid so every column keeps the same content width. Requires a GridLayoutManager and
 * items that each take one span.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    /**
     * Carried between calls; the column offsets are worked out from the position alone.
     */
    private boolean firstInRow = false;

    public GridSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)  {
        int numberColumns = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        // For example, width 1080, 3 columns, spacing 30: sec = 60, itemWidth = 340, viewWidth =
        // 360, extraSpacing = 20. The edge columns get 20 on their inner side and the middle
        // column 10 on each side, leaving 340 for each and a gap of 30 between columns.
        float sec = (float) spacing * (numberColumns - 1);
        int itemWidth = (int) ((parent.getWidth() - sec) / numberColumns);
        int viewWidth = parent.getWidth() / numberColumns;
        int extraSpacing = viewWidth - itemWidth;

        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();

        // Top margin only for the first row to avoid double space between rows
        if (position + 1 <= numberColumns) {
            outRect.top = spacing;
        }

        // Check the column position
        if (position % numberColumns == 0) {
            // Left column
            outRect.left = 0;
            outRect.right = extraSpacing;
            firstInRow = true;
        } else if ((position + 1) % numberColumns == 0) {
            // Right column
            firstInRow = false;
            outRect.right = 0;
            outRect.left = extraSpacing;
        } else if (position % numberColumns == 1) {
            firstInRow = false;
            outRect.left = spacing - extraSpacing;
            if ((position + 2) % numberColumns == 0) {
                // Column just before the right column
                outRect.right = spacing - extraSpacing;
            } else {
                // Middle column
                outRect.right = spacing / 2;
            }
        } else {
            if ((position + 2) % numberColumns == 0) {
                // Column just before the right column
                firstInRow = false;
                outRect.left = spacing / 2;
                outRect.right = spacing - extraSpacing;
            } else {
                // Middle column
                firstInRow = false;
                outRect.left = spacing / 2;
                outRect.right = spacing / 2;
            }
        }
        // Every row gets spacing below and only the first row gets it above, so rows are separated
        // once.
        outRect.bottom = spacing;
    }
}
