/*
 * start() records the source and a pending request, and the surface callback records whether the
 * surface exists. startIfReady opens the camera only when both hold, whichever comes last.
 * onLayout stretches every child, the SurfaceView and any overlay from the layout, over the whole
 * view.
 */
package com.jd.jdsports.util.barcode.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.jd.jdsports.util.DeviceUtil;

import java.io.IOException;

/**
 * Shows the camera preview of a CameraSource in a SurfaceView; the camera starts once both start()
 * was called and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    // This runs a start() that came before the surface existed.
                    startIfReady();
                } catch (IOException e) {
                    DeviceUtil.logException(e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // This does not stop the camera; stop() must be called for that.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            // The request is cleared only after a successful start. If start throws, the request
            // stays and the next surfaceCreated retries it. After a success, a recreated surface
            // needs a new start() call.
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The surface and any overlay given in the layout fill the view.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
