package com.jd.jdsports.util.pagerzoom.gallerywidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the full-screen product gallery. Its pages (GalleryPagerAdapter) are zoomable and
 * keep drags from it while zoomed in.
 */
public class GalleryViewPager extends ViewPager {

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
