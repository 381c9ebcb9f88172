/*
 * Image view forced square, using the height produced by the normal measure pass as both sides.
 */
package com.jd.jdsports.util.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** for maintaining aspect ratio of 1, sized from the measured height **/

public class HorizontalScrollImageView extends ImageView {

  public HorizontalScrollImageView(Context context) {
    super(context);
  }

  public HorizontalScrollImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // The super call must run first, since getMeasuredHeight only holds a value after it.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
  }
}
