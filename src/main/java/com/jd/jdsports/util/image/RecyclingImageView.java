/*
 * ImageView that reports a promotion to AnalyticsTracker on each attach once setImageSource has
 * bound it, and tells RecyclingBitmapDrawables, including those nested in layers, when they start
 * and stop being shown through setInUse. Detaching clears the drawable so its count is released.
 */
package com.jd.jdsports.util.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import com.jd.jdsports.analytics.AnalyticsTracker;

public class RecyclingImageView extends ImageView {
	
	private String url;
	private String category;
	private String label;
	private int size;
	/**
	 * Becomes true only in setImageSource; before that, attaching reports nothing.
	 */
	private boolean bound = false;
	
	public RecyclingImageView(Context context) {
		super(context);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(bound) {
			// Runs on every attach, so a view detached and attached again reports again.
			AnalyticsTracker.getInstance().addLandingPromotion(url, category, label, size);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clearing the drawable releases its count so the bitmap can be recycled if nothing else
		// holds it.
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
	    // Keep hold of previous Drawable
	    final Drawable previousDrawable = getDrawable();

	    // Call super to set new Drawable
	    super.setImageDrawable(drawable);

	    // Notify new Drawable that it is being displayed
	    // Notify old Drawable so it is no longer being displayed
	    updateRecycleState(drawable, true);
	    // The new drawable is marked before the old is released, so setting the same drawable
	    // again moves its count 1 to 2 to 1 and never reaches zero.
	    updateRecycleState(previousDrawable, false);
	} 

	private static void updateRecycleState(final Drawable drawable, final boolean displayed) {
	    if (drawable instanceof RecyclingBitmapDrawable) {
	        ((RecyclingBitmapDrawable) drawable).setInUse(displayed);
	    } else if (drawable instanceof LayerDrawable) {
	        // Loop through LayerDrawable children
	        final LayerDrawable layerDrawable = (LayerDrawable) drawable;
	        // Layers are walked recursively so each RecyclingBitmapDrawable inside any
	        // LayerDrawable is counted.
	        for (int i = 0, z = layerDrawable.getNumberOfLayers(); i < z; i++) {
	            updateRecycleState(layerDrawable.getDrawable(i), displayed);
	        }
	    }
	}
	
	public void setImageSource(
			final String url, 
			final String category, 
			final String label, 
			final int size) {
		this.url = url;
		this.size = size;
		this.category = category;
		this.label = label;
		bound = true;
	}
	
}
