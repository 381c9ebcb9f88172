package com.jd.jdsports.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of the "get the look" images (pages of InspirationImageView).
 */
public class InspirationViewPager extends ViewPager {

    public InspirationViewPager(Context context) {
        super(context);
    }

    public InspirationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
