package com.jd.jdsports.util.pagerzoom.view;

import android.content.Context;

import com.jd.jdsports.util.image.TouchImageView;

/**
 * A zoomable pager page: the TouchImageView that a ScrollViewPager asks whether it is zoomed in and
 * which of its edges are in view.
 */
public class PagerZoomController extends TouchImageView {

    public PagerZoomController(Context context) {
        super(context);
    }
}
