/*
 * Image view whose height follows its width by a settable ratio; until a positive ratio is set it
 * measures like a plain ImageView.
 */
package com.jd.jdsports.util.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DynamicImageView extends ImageView {

  private double heightRatio;

  public DynamicImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DynamicImageView(Context context) {
    super(context);
  }

  /**
   * set image aspect ratio
   */
  public void setHeightRatio(double ratio) {
    // Skipping an equal value avoids a needless layout pass; a changed ratio calls requestLayout
    // so onMeasure runs again.
    if (ratio != heightRatio) {
      heightRatio = ratio;
      requestLayout();
    }
  }

  public double getHeightRatio() {
    return heightRatio;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    if (heightRatio > 0.0) {

      // A width of 400 with ratio 0.75 gives height 300; the int cast truncates toward zero.
      int width = MeasureSpec.getSize(widthMeasureSpec);
      // set the image views size
      setMeasuredDimension(width, (int) (width * heightRatio));
    }
    else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
