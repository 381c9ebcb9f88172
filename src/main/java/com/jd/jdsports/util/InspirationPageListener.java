/*
 * Page-change listener type for inspiration pages, adding no members.
 */
package com.jd.jdsports.util;

import android.support.v4.view.ViewPager;

public interface InspirationPageListener extends ViewPager.OnPageChangeListener { }
