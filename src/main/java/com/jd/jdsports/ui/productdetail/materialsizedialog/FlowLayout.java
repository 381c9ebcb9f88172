/*
 * Lays children out left to right in rows, wrapping when the next child plus its horizontal
 * margins would pass the width. onMeasure measures each visible child with AT_MOST the inner width
 * and keeps the tallest child, margins included, as one row height stored in the lineHeight field.
 * It reports the first row's width as the measured width. onLayout must run after onMeasure
 * because it reuses that single row height for every row. It centres all children when they fit on
 * one row; otherwise each row starts at the left padding. Children must carry MarginLayoutParams,
 * since both passes cast to it.
 */
package com.jd.jdsports.ui.productdetail.materialsizedialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {
	
	/**
	 * Written by onMeasure and read by onLayout; one value for all rows, the maximum over every
	 * visible child rather than a per-row height.
	 */
	private int lineHeight;

    public FlowLayout(Context context) {
       super(context);
    }
    
    public FlowLayout(Context context, AttributeSet attrs){
    	super(context, attrs);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        assert MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;

        int width = 0;
        int height = 0;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        int lineHeight = 0;

        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();

        int childHeightMeasureSpec;
        // Under AT_MOST, children are limited to the inner height; under EXACTLY or UNSPECIFIED,
        // they choose their own height.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
        } else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        boolean wrapped = false;
        
        int childCount = getChildCount();
        
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), childHeightMeasureSpec);
                int childw = child.getMeasuredWidth();
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int rightMargin = lp.rightMargin;
				int leftMargin = lp.leftMargin;
                int topMargin = lp.topMargin;
				int bottomMargin = lp.bottomMargin;
                // Example: children 40 and 60 tall with 4 px top and bottom margins give a row
                // height of 68 for every row.
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + topMargin + bottomMargin);
                // Example with zero padding and width 300, and children 120 wide with 2 px side
                // margins: xpos goes 0 to 124 to 248, then 248+124=372 exceeds 300, so the third
                // child wraps.
                if (xpos + childw + leftMargin + rightMargin > widthSize) {
                    xpos = getPaddingLeft();
                    ypos += lineHeight;
                    wrapped = true;
                }else if(!wrapped){
                	// Only children placed before the first wrap add to the width, so in the
                	// example above the measured width is 248.
                	width += childw + leftMargin + rightMargin;
                }
                xpos = xpos + childw + leftMargin + rightMargin;
            }
        }

        this.lineHeight = lineHeight;
        
        
        // EXACTLY keeps the inner height, which excludes vertical padding.
        height = heightSize;

        // For UNSPECIFIED the height is the last row's top plus one row height; for AT_MOST that
        // sum is capped at heightSize.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = ypos + lineHeight;
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            if (ypos + lineHeight < heightSize) {
                height = ypos + lineHeight;
            } else {
                height = heightSize;
            }
        }
        setMeasuredDimension(width, height);  
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	
    	int childCount = getChildCount();
    	
    	// The full width, padding included, is compared against xpos values that start at the left
    	// padding.
    	int w = r - l;
    	
    	int xpos = getPaddingLeft();
        int ypos = getPaddingTop();
        
        boolean wrapped = false;
        int totalWidth = 0;
        
        
        // First pass: sums the widths with margins to decide whether every child fits on one row.
        for(int i = 0; i < childCount; i++){
        	View child = getChildAt(i);
        	if(child.getVisibility() != GONE){
        		int childw = child.getMeasuredWidth();
				MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
				int rightMargin = lp.rightMargin;
				int leftMargin = lp.leftMargin;
              
                xpos += childw + leftMargin + rightMargin;
                totalWidth += childw + leftMargin + rightMargin;
                
                if(xpos > w){
                	wrapped = true;
                }
        	}
        }
        
        xpos = getPaddingLeft();
		
		
		// Wrapped case: rows start at the left padding and step down by the stored row height.
		if(wrapped){
            
            for(int i = 0; i < childCount; i++){
        		View child = getChildAt(i);
        		
        		if(child.getVisibility() != GONE){
        			int childWidth = child.getMeasuredWidth();
					int childHeight = child.getMeasuredHeight();
					MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
					int rightMargin = lp.rightMargin;
					int leftMargin = lp.leftMargin;
                    int topMargin = lp.topMargin;
					int bottomMargin = lp.bottomMargin;
                    
                    boolean isNewLine = false;
                    
                    if(xpos + childWidth  + leftMargin + rightMargin> w){
                    	xpos = getPaddingLeft();
                    	ypos += lineHeight;
                    	isNewLine = true;
                    }
                    
                    if(i==0||isNewLine){
                    	// The first child overall and the first child of each row sit at xpos plus
                    	// the left margin; later children are shifted by both margins. The top
                    	// edge adds both the top and the bottom margins.
                    	child.layout(leftMargin + xpos, topMargin + ypos + bottomMargin, xpos + childWidth + rightMargin, topMargin + ypos + childHeight + bottomMargin);	
                        xpos = xpos + childWidth + rightMargin;
                    }else{
                    	child.layout(leftMargin + xpos + rightMargin, topMargin + ypos + bottomMargin, leftMargin + xpos + childWidth + rightMargin, topMargin + ypos + childHeight + bottomMargin);	
                        xpos = xpos + childWidth + leftMargin + rightMargin;
                    }
                    
        		}	
        	}
        	
        }else{
        	
        	// Single-row case: the row is centred by starting at half the leftover width; for
        	// example, w 300 and totalWidth 248 give xpos 26, ignoring padding.
        	xpos = (w - totalWidth)/2;
            
            for(int i = 0; i < childCount; i++){
        		View child = getChildAt(i);
        		
        		if(child.getVisibility() != GONE){
        			int childWidth = child.getMeasuredWidth();
					int childHeight = child.getMeasuredHeight();
					MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
					int rightMargin = lp.rightMargin;
					int leftMargin = lp.leftMargin;
                    
                    boolean isNewLine = false;
                    
                    // The wrap check still runs here because centring changes the starting x used
                    // by the first pass.
                    if(xpos + leftMargin + childWidth + rightMargin > w){
                    	xpos = getPaddingLeft();
                    	ypos += lineHeight;
                    	isNewLine = true;
                    }
                    
                    if(isNewLine){
                    	// In this branch, children are placed at ypos with no vertical margins.
                    	child.layout(leftMargin + xpos, ypos, leftMargin + xpos + childWidth + rightMargin, ypos + childHeight);	
                        xpos = xpos + childWidth + leftMargin + rightMargin;
                    }else{
                    	child.layout(leftMargin + rightMargin + xpos, ypos, leftMargin + xpos + childWidth + rightMargin, ypos + childHeight);	
                        xpos = xpos + childWidth + leftMargin + rightMargin;
                    }
                    
        		}	
        	}
        }
        
    }
}
