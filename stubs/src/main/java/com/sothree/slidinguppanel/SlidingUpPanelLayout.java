// Stand-in for the SlidingUpPanelLayout library (not served by any registry): a small layout of
// two children, the main content and a panel below it. Collapsed, the panel's top 48dp show
// under the content; expanded, the whole panel covers the content from the bottom. The listener
// hears each change: onPanelSlide, then onPanelCollapsed or onPanelExpanded (anchored and hidden
// belong to states the app does not use).
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED, COLLAPSED
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    private final int collapsedHeight;
    private PanelState state = PanelState.COLLAPSED;
    private PanelSlideListener listener;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        collapsedHeight = (int) (48 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.listener = listener;
    }

    public PanelState getPanelState() {
        return state;
    }

    public void setPanelState(PanelState newState) {
        if (newState == null || newState == state) {
            return;
        }
        state = newState;
        requestLayout();
        if (listener != null && getChildCount() > 1) {
            View panel = getChildAt(1);
            boolean expanded = newState == PanelState.EXPANDED;
            listener.onPanelSlide(panel, expanded ? 1f : 0f);
            if (expanded) {
                listener.onPanelExpanded(panel);
            } else {
                listener.onPanelCollapsed(panel);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            int childHeight = i == 0 ? Math.max(0, height - collapsedHeight) : height;
            measureChild(getChildAt(i), MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            content.layout(0, 0, width, content.getMeasuredHeight());
        }
        if (getChildCount() > 1) {
            View panel = getChildAt(1);
            int panelHeight = panel.getMeasuredHeight();
            int top = state == PanelState.EXPANDED ? height - panelHeight : height - collapsedHeight;
            panel.layout(0, top, width, top + panelHeight);
        }
    }
}
