/*
 * Callback receiving raw touch events, plus a separate tap notification.
 */
package com.jd.jdsports.callbacks;

import android.view.MotionEvent;

public interface TouchListener  {

    void onTouch(MotionEvent event);

    void onTap();
    
}
