/*
 * BitmapDrawable that counts cache and display holders and recycles its bitmap when both counts
 * fall to zero, but only after it has once been marked in use. Counter changes are synchronized on
 * the instance, and checkState runs after each one.
 */
package com.jd.jdsports.util.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {

	private int cacheCount = 0;
	private int displayCount = 0;
	/**
	 * Stays false until the first setInUse(true), so a drawable that was only ever marked
	 * displayed is never recycled here.
	 */
	private boolean cached;

	public RecyclingBitmapDrawable(
			Resources res, 
			Bitmap bitmap) {
		super(res, bitmap);
	}
	
	public void setInUse(boolean use) {
        synchronized (this) {
            if (use) {
                cacheCount++;
                cached = true;
            } else {
                cacheCount--;
            }
        }
        checkState();
    }
	
	public void setDisplayed(boolean use) {
        synchronized (this) {
            if (use) {
                displayCount++;
            } else {
                displayCount--;
            }
        }
        checkState();
    }
	
	private synchronized void checkState() {
        // Example: setInUse(true) then setInUse(false) takes cacheCount from 1 to 0 with
        // displayCount 0 and cached true, so the bitmap is recycled; isBitmapValid stops a second
        // recycle.
        if (displayCount <= 0 && cacheCount <= 0 && cached && isBitmapValid()) {
            getBitmap().recycle();
        }
    }
	
	private synchronized boolean isBitmapValid() {
        final Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }
}
