package com.jd.jdsports.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView in the fascia font (see CustomTextView) whose suggestion list stays
 * open after a pick while close is false, so a pick can refine the search.
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    private boolean close = true;

    public CustomAutoCompleteTextView(Context context) {
        super(context);
        CustomTextView.applyTypeface(this);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomTextView.applyTypeface(this);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CustomTextView.applyTypeface(this);
    }

    public void setClose(boolean close) {
        this.close = close;
    }

    @Override
    public void dismissDropDown() {
        if (close) {
            super.dismissDropDown();
        }
    }
}
