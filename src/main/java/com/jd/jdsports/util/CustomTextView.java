package com.jd.jdsports.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jd.jdsports.config.FasciaConfig;

/**
 * A TextView that shows its text in the fascia font. A bold text style maps to the fascia bold
 * font and any other to the regular one; until FasciaConfig has loaded its fonts the platform font
 * stays.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
        applyTypeface(this);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(this);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface(this);
    }

    /**
     * Shared by CustomButton and CustomEditText.
     */
    static void applyTypeface(TextView view) {
        Typeface current = view.getTypeface();
        Typeface fascia = current != null && current.isBold()
                ? FasciaConfig.getInstance().getBoldFont() : FasciaConfig.getInstance().getFont();
        if (fascia != null) {
            view.setTypeface(fascia);
            view.setPaintFlags(view.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
