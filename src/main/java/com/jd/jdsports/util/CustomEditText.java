/*
 * Each constructor lets EditText apply its attributes and style first, then hands the view to
 * CustomTextView.applyTypeface, which keeps the platform font until FasciaConfig has loaded one.
 */
package com.jd.jdsports.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that shows its text in the fascia font (see CustomTextView).
 */
public class CustomEditText extends EditText {

    public CustomEditText(Context context) {
        super(context);
        CustomTextView.applyTypeface(this);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The order matches the other constructors, because the style's typeface must already be
        // set for the bold check.
        CustomTextView.applyTypeface(this);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CustomTextView.applyTypeface(this);
    }
}
