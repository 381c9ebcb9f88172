/*
 * Toggle button for the quick refine row that can carry a FilterValue and restyles itself when it
 * is built. Each constructor swaps the default typeface for the FasciaConfig font and sets a
 * background. The two attribute-set constructors use the quick_toggle_button_background drawable
 * plus the text colour list. The two code-only constructors use the quick_toggle_button drawable
 * and also set LinearLayout params, padding and the same text colours. Callers read the
 * FilterValue back with getFacetValue.
 */
package com.jd.jdsports.ui;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.shop.app.model.content.FilterValue;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.womens.R;

/**
 * This is a Custom ToggleButton for use in the Quick Refine Panel (Product List Screen)
 * that applies the fascia Typeface to the View.
 */

public class QuickToggleButton extends ToggleButton {

    /**
     * Null unless it is passed to the FilterValue constructor or set later with setFacetValue.
     */
    private FilterValue facetValue;
    /**
     * Only the three-argument constructor stores this, so it is null for every other constructor.
     */
    private Context context;

    public QuickToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        applyTypeface();
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.quick_toggle_button_background));
        setTextColor(ContextCompat.getColorStateList(context, R.color.quick_refine_toggle_text_color));
    }

    public QuickToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.quick_toggle_button_background));
        setTextColor(ContextCompat.getColorStateList(context, R.color.quick_refine_toggle_text_color));
    }

    public QuickToggleButton(Context context) {
        super(context);
        applyTypeface();
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.quick_toggle_button));
        setPadding(context);
    }

    public QuickToggleButton(Context context, FilterValue value) {
        super(context);
        this.facetValue = value;
        applyTypeface();
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.quick_toggle_button));
        setPadding(context);
    }

    public void setFacetValue(FilterValue value) {
        facetValue = value;
    }

    public FilterValue getFacetValue() {
        return facetValue;
    }

    /**
     * Besides padding, this sets the text colour and layout params. The params assume a
     * LinearLayout parent, take their height from a dimension resource and add a 25 px right
     * margin, with 5 px of horizontal padding.
     */
    private void setPadding(Context context) {
        setTextColor(ContextCompat.getColorStateList(context, R.color.quick_refine_toggle_text_color));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, context.getResources().getDimensionPixelSize(R.dimen.product_list_quick_refine_button_height));
        params.setMargins(0, 0, 25, 0);
        setPadding(5, 0, 5, 0);
        setLayoutParams(params);
    }

    private void applyTypeface() {
        // When no typeface is set yet, nothing changes. Otherwise the current bold state picks the
        // bold or regular fascia font.
        if (getTypeface() != null) {
            if (getTypeface().isBold()){
                super.setTypeface(FasciaConfig.getInstance().getBoldFont());
            } else {
                super.setTypeface(FasciaConfig.getInstance().getFont());
            }
            // OR-ing the flag adds subpixel text positioning and keeps the other paint flags.
            setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
