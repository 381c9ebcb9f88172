/*
 * Indeterminate progress spinner tinted through a colour filter. All three constructors call
 * initSpinner, so inflated and code-created instances look the same.
 */
package com.jd.jdsports.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class ProgressSpinnerGrey extends ProgressBar {

    public ProgressSpinnerGrey(Context context) {
        super(context);
        initSpinner();
    }

    public ProgressSpinnerGrey(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSpinner();
    }

    public ProgressSpinnerGrey(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSpinner();
    }

    private void initSpinner() {
        this.setIndeterminate(true);
        // MULTIPLY scales the drawable's colour and alpha channels by this ARGB value, which
        // darkens and dims the spinner rather than replacing its colour.
        this.getIndeterminateDrawable().setColorFilter(0x66000000, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }
}
