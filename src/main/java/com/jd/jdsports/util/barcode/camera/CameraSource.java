/*
 * Builder sets the facing, focus mode and frame rate on a new CameraSource. start() opens the
 * first matching camera, applies those settings where the camera supports them and installs a
 * preview callback. Each preview frame is wrapped as an NV21 Frame and passed to the detector on a
 * single worker thread, and the busy flag lets at most one frame be queued or in detection at a
 * time. stop() frees the camera but keeps the worker and detector, while release() ends both.
 */
package com.jd.jdsports.util.barcode.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.jd.jdsports.util.DeviceUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the camera and hands its preview frames to a detector, one at a time on a background
 * thread; frames that arrive while one is being detected are dropped.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private final Detector<?> detector;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private String focusMode;
    private float requestedFps = 30f;

    private Camera camera;
    private final ExecutorService processor = Executors.newSingleThreadExecutor();
    /**
     * The preview callback sets this when it hands off a frame, and the worker clears it once
     * detection ends.
     */
    private final AtomicBoolean busy = new AtomicBoolean();

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /**
     * Opens the camera and starts the preview on the holder's surface; IOException when there is
     * no camera of the chosen facing or it cannot be opened.
     */
    void start(SurfaceHolder holder) throws IOException {
        // When the camera is already running, a second start keeps the open camera and ignores the
        // new holder.
        if (camera != null) {
            return;
        }
        camera = openCamera();
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // An unsupported or unset focus mode leaves the camera's default.
        if (focusMode != null && focusModes != null && focusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        int[] fpsRange = chooseFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        // This matches the format given to Frame.Builder below, which reads the bytes as NV21.
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);

        // The size is read once here, and the callback uses it for every frame.
        final Camera.Size size = parameters.getPreviewSize();
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, Camera c) {
                // compareAndSet lets one frame through and drops the rest until the worker clears
                // busy.
                if (data == null || size == null || !busy.compareAndSet(false, true)) {
                    return;
                }
                processor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            detector.receiveFrame(new Frame.Builder()
                                    .setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21)
                                    .build());
                        } catch (RuntimeException e) {
                            DeviceUtil.logException(e);
                        } finally {
                            // Busy is cleared in finally so that a detector exception does not
                            // block every later frame.
                            busy.set(false);
                        }
                    }
                });
            }
        });
        camera.startPreview();
    }

    /**
     * Stops the preview and frees the camera; start() may open it again.
     */
    void stop() {
        if (camera != null) {
            camera.stopPreview();
            // Removing the callback stops frames from reaching the detector.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Stops the camera and frees the detector and the frame thread for good.
     */
    public void release() {
        stop();
        // This task is queued behind any frame in flight on the single worker, so the detector is
        // released only after that frame is done.
        processor.execute(new Runnable() {
            @Override
            public void run() {
                detector.release();
            }
        });
        processor.shutdown();
    }

    private Camera openCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The lowest camera id with the wanted facing is taken, and later cameras of the same
        // facing are never tried.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                try {
                    return Camera.open(id);
                } catch (RuntimeException e) {
                    throw new IOException("Could not open camera " + id, e);
                }
            }
        }
        throw new IOException("No camera with facing " + facing);
    }

    /**
     * The supported range (in fps * 1000) whose ends are nearest the requested rate.
     */
    private int[] chooseFpsRange(List<int[]> ranges) {
        if (ranges == null) {
            return null;
        }
        // Example: 30 fps gives a target of 30000. Range [15000, 30000] scores 15000 and [30000,
        // 30000] scores 0, so the latter wins. Ties keep the earlier range, and an empty list
        // gives null, which leaves the camera's own range.
        int target = (int) (requestedFps * 1000);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(detector);
        }

        /**
         * A Camera.CameraInfo facing: 0 back, 1 front.
         */
        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public Builder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }
}
