/*
 * Collects SizePickerDialog's arguments through chained setters, each storing one value and
 * returning this. build() passes them all to the constructor, which creates the dialog
 * immediately. Unset fields keep Java defaults: mode 0, coordinates 0 and null references. A null
 * enabledFlags enables every size, and a null sizeOptions leaves the mode 1 spinner hidden.
 */
package com.jd.jdsports.ui.productdetail.materialsizedialog;

import android.content.Context;
import android.graphics.Bitmap;

import com.shop.app.data.wishlist.WishList;

import java.util.List;

public class SizePickerDialogBuilder {

	private Context context;
	private int mode;
	private int centerX;
	private int centerY;
	private int revealX;
	private int revealY;
	/**
	 * Must be set before build, since the dialog iterates it to create the buttons.
	 */
	private String[] sizeLabels;
	private boolean[] enabledFlags = null;
	private String productTitle;
	private String titleSuffix;
	private String titleExtra;
	private Bitmap bitmap;
	private SizePickerDialog.OnSizeSelectedListener listener;
    private List<WishList> sizeOptions = null;

	public SizePickerDialogBuilder setContext(Context context) {
		this.context = context;
		return this;
	}

	public SizePickerDialogBuilder setMode(int mode) {
		this.mode = mode;
		return this;
	}

	public SizePickerDialogBuilder setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		return this;
	}
	
	public SizePickerDialogBuilder setCenterX(int centerX) {
		this.centerX = centerX;
		return this;
	}
	
	public SizePickerDialogBuilder setCenterY(int centerY) {
		this.centerY = centerY;
		return this;
	}
	
	public SizePickerDialogBuilder setRevealX(int revealX) {
		this.revealX = revealX;
		return this;
	}
	
	public SizePickerDialogBuilder setRevealY(int revealY) {
		this.revealY = revealY;
		return this;
	}

	public SizePickerDialogBuilder setSizeLabels(String[] sizeLabels) {
		this.sizeLabels = sizeLabels;
		return this;
	}

	public SizePickerDialogBuilder setProductTitle(String productTitle) {
		this.productTitle = productTitle;
		return this;
	}

	public SizePickerDialogBuilder setTitleSuffix(String titleSuffix) {
		this.titleSuffix = titleSuffix;
		return this;
	}

    public SizePickerDialogBuilder setTitleExtra(String titleExtra) {
        this.titleExtra = titleExtra;
        return this;
    }

	public SizePickerDialogBuilder setEnabledFlags(boolean[] enabledFlags) {
		this.enabledFlags = enabledFlags;
		return this;
	}

	public SizePickerDialogBuilder setListener(SizePickerDialog.OnSizeSelectedListener listener) {
		this.listener = listener;
		return this;
	}

    public SizePickerDialogBuilder setSizeOptions(List<WishList> sizeOptions) {
        this.sizeOptions = sizeOptions;
        return this;
    }

	/**
	 * Each call creates a new, fully set-up dialog; context must already be set because setup
	 * inflates the layouts with it.
	 */
	public SizePickerDialog build() {
		return new SizePickerDialog(context, mode, centerX, centerY, revealX, revealY,
                sizeLabels, enabledFlags, bitmap, productTitle, titleSuffix, titleExtra,
                listener, sizeOptions);
	}
	
}
