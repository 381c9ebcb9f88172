package com.jd.jdsports.util;

import android.os.Handler;
import android.support.v4.view.ViewCompat;

public class AutoScrollRunnable implements Runnable {
	
	private ImageViewPager pager;
	private int currentPage = 0;
    private int pageCount;
    private final Handler handler = new Handler();
    private boolean firstRun = true;
    
    public AutoScrollRunnable(ImageViewPager pager, int pageCount) {
        this.pager = pager;
        this.pageCount = pageCount;
    }
    
    /**
     * The first run only schedules the next one, so page one stays a full 5 seconds. Later runs
     * wrap from the last page to 0.
     */
    public void run() {
        if (firstRun) {
            firstRun = false;
        } else {
            // A pager that has left its window belongs to a closed screen: stop, and let it go.
            if (!ViewCompat.isAttachedToWindow(pager)) {
                return;
            }
            currentPage = pager.getCurrentItem();
            // The adapter may show several items per page, so it bounds the count too.
            if(currentPage >= Math.min(pageCount, pager.getAdapter().getCount()) - 1){
            	currentPage = 0;
            } else {
            	currentPage++;
            }
            pager.setCurrentItem(currentPage);
        }
        // Reschedules every 5000 ms while the pager is on screen.
        handler.postDelayed(this, 5000);
    }
}
