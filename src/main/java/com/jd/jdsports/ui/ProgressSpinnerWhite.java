package com.jd.jdsports.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * This matches ProgressSpinnerGrey except for the filter colour and mode. Each constructor calls
 * initSpinner, so inflation and code creation give the same result.
 */
public class ProgressSpinnerWhite extends ProgressBar {

    public ProgressSpinnerWhite(Context context) {
        super(context);
        initSpinner();
    }

    public ProgressSpinnerWhite(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSpinner();
    }

    public ProgressSpinnerWhite(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSpinner();
    }

    private void initSpinner() {
        this.setIndeterminate(true);
        this.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }
}
