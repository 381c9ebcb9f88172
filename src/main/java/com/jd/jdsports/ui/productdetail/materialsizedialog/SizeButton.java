package com.jd.jdsports.ui.productdetail.materialsizedialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.womens.R;

/**
 * Custom button, extending to style associated with sizing buttons in the size picker dialog.
 * This can be used to track our button index to show a 'Selected' state
 */
public class SizeButton extends CustomButton {

    /**
     * Position of this button among the size options, handed back by getIndex so a tapped button
     * can be matched to its size.
     */
    private final int index;

    public SizeButton(Context context, String text, int index) {
        super(context);
        this.index = index;

        // 65dp in pixels for the current screen density, e.g. 130px at density 2.0. It sets the
        // height always and the width for short labels.
        final int defaultDimensionPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65.0F, getResources().getDisplayMetrics());

        setText(text);
        setTextColor(Color.WHITE);
        setTypeface(null, Typeface.BOLD);

        setHeight(defaultDimensionPx);
        // Labels of four characters or fewer get a fixed 65dp square. Longer labels keep their
        // natural width so the text fits.
        if (text.length() < 5) {
            setMinimumWidth(defaultDimensionPx);
            setWidth(defaultDimensionPx);
        }

        setBackgroundResource(R.drawable.size_button);
    }

    public int getIndex() {
        return index;
    }

    public void setInactive(Context context) {
        // With the listener cleared, taps on an inactive size do nothing.
        setOnClickListener(null);
        setDrawingCacheBackgroundColor(Color.parseColor("#00000000"));
        setBackgroundResource(R.drawable.size_button_inactive);
        setTextColor(ContextCompat.getColor(context, R.color.size_picker_inactive));
    }
}
