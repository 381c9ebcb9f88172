package com.jd.jdsports.util.barcode.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view laid over the camera preview of the barcode screen.
 */
public class GraphicOverlay extends View {

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
