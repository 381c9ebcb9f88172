/*
 * Lets a VideoView take whatever size its parent offers, without keeping the video's aspect ratio.
 */
package com.jd.jdsports.ui.productdetail.materialvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * This class fills the entire parent container.
 */
public class StretchVideoView extends VideoView {

    public StretchVideoView(Context context) {
        super(context);
    }

    public StretchVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StretchVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // getDefaultSize returns the offered size for exact and at-most specs, and 0 when the spec
        // is unspecified.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
