/*
 * Each constructor lets Button apply the layout attributes and style, then swaps in the fascia
 * font through CustomTextView.applyTypeface.
 */
package com.jd.jdsports.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button that shows its text in the fascia font (see CustomTextView).
 */
public class CustomButton extends Button {

    public CustomButton(Context context) {
        super(context);
        // This call must follow super, since a bold textStyle from the attributes is what picks
        // the bold fascia font.
        CustomTextView.applyTypeface(this);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomTextView.applyTypeface(this);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CustomTextView.applyTypeface(this);
    }
}
