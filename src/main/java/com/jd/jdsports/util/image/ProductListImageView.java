/*
 * Image view forced square from its width: the normal measure runs, then the measured width
 * becomes the height too.
 */
package com.jd.jdsports.util.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** for maintaining aspect ratio of 1 - true square image **/

public class ProductListImageView extends ImageView {

  public ProductListImageView(Context context) {
    super(context);
  }

  public ProductListImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // A width measured as 300 yields a 300 by 300 view, whatever height was asked for.
    setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
  }
}
