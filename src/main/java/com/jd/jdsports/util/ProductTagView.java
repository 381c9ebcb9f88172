/*
 * Builds the label for one product tag: a translucent black vertical box holding the product name
 * above a price row. populate fills it from a ProductTag and puts a red struck-through previous
 * price before the current price when the product is discounted. InspirationImageView measures it,
 * draws it into a bitmap and stores its hit rectangle through setRectBounds.
 */
package com.jd.jdsports.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.widget.LinearLayout;

import com.shop.app.model.content.ProductTag;

/**
 * Represents a product tag that is drawn over a Get the look image
 */
@SuppressWarnings("unused")
public class ProductTagView extends LinearLayout {

    /**
     * Set by the code that draws the tag, in that view's coordinates; null until then.
     */
    private RectF rectBounds;
    private Context context;
    /**
     * Holds the tag's link, returned by getTagId.
     */
    private String tagId;


    public ProductTagView(Context context) {
        super(context);
        this.context = context;
        // ARGB black at alpha 0x77, about 47% opaque; the padding below is 5 raw pixels, not dp.
        this.setBackgroundColor(0x77000000);
        this.setOrientation(VERTICAL);
        setPadding(5, 5, 5, 5);
    }

    /**
     * Appends children each time it runs, so calling it twice on one view shows the name and
     * prices twice.
     */
    public void populate(ProductTag productTag, float tagScale) {
        tagId = productTag.getLink();
        CustomTextView tvProductName = new CustomTextView(context);
        tvProductName.setBackgroundColor(Color.TRANSPARENT);
        tvProductName.setSingleLine(false);
        tvProductName.setTextSize(12f);
        tvProductName.setTextColor(Color.WHITE);
        tvProductName.setTypeface(Typeface.DEFAULT);
        this.addView(tvProductName);
        tvProductName.setText(productTag.getName());

        // Fixed name width of 155 px times tagScale, e.g. 232 px at scale 1.5, so long names wrap
        // onto more lines.
        tvProductName.setLayoutParams(new LinearLayout.LayoutParams((int) (155f * tagScale), LayoutParams.WRAP_CONTENT));

        LinearLayout linearPriceLayout = new LinearLayout(context);
        linearPriceLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearPriceLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        CustomTextView productPriceText = new CustomTextView(context);
        productPriceText.setBackgroundColor(Color.TRANSPARENT);
        productPriceText.setTextColor(Color.WHITE);
        productPriceText.setTextSize(12f);
        productPriceText.setTypeface(Typeface.DEFAULT_BOLD);

        // The old price is added first with a 10 px right margin, so the row reads old price, then
        // current price.
        if (productTag.isDiscounted()) {
            CustomTextView oldPriceText = new CustomTextView(context);
            oldPriceText.setBackgroundColor(Color.TRANSPARENT);
            oldPriceText.setTextColor(Color.RED);
            oldPriceText.setPaintFlags(oldPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            oldPriceText.setTextSize(12f);
            LinearLayout.LayoutParams oldPriceParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            oldPriceParams.setMargins(0, 0, 10, 0);
            oldPriceText.setLayoutParams(oldPriceParams);
            oldPriceText.setTypeface(Typeface.DEFAULT_BOLD);
            oldPriceText.setText(DeviceUtil.formatPrice(context, productTag.getPreviousPrice(), productTag.getCurrency(), false));
            linearPriceLayout.addView(oldPriceText);
        }

        linearPriceLayout.addView(productPriceText);
        this.addView(linearPriceLayout);
        // Formatted the same way as the old price, with the tag's currency.
        productPriceText.setText(DeviceUtil.formatPrice(context, productTag.getPrice(), productTag.getCurrency(), false));
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.invalidate();
    }

    public RectF getRectBounds() {
        return rectBounds;
    }

    public void setRectBounds(RectF rectBounds) {
        this.rectBounds = rectBounds;
    }

    public String getTagId() {
        return tagId;
    }

}
