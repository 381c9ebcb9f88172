package com.jd.jdsports.util;

import android.os.Handler;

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
            currentPage = pager.getCurrentItem();
            // The adapter may show several items per page, so it bounds the count too.
            if(currentPage >= Math.min(pageCount, pager.getAdapter().getCount()) - 1){
            	currentPage = 0;
            } else {
            	currentPage++;
            }
            pager.setCurrentItem(currentPage);
        }
        // Reschedules every 5000 ms with no stop condition here.
        handler.postDelayed(this, 5000);
    }
}
