/*
 * The detector asks this factory for one Tracker per barcode it starts following. Each tracker
 * passes only the first sighting of its barcode to the listener, posted to the main thread because
 * detection runs on CameraSource's frame thread.
 */
package com.jd.jdsports.util.barcode;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.jd.jdsports.callbacks.BarcodeListener;
import com.jd.jdsports.util.barcode.camera.GraphicOverlay;

/**
 * Makes a tracker for each barcode the detector finds; a new barcode is handed to the listener on
 * the main thread.
 */
public class BarcodeProcessor implements MultiProcessor.Factory<Barcode> {

    private final BarcodeListener listener;
    private final Handler mainHandler;

    public BarcodeProcessor(GraphicOverlay overlay, BarcodeListener listener, Context context) {
        this.listener = listener;
        // The handler is bound to the main looper, so listener code may touch views.
        this.mainHandler = new Handler(context.getMainLooper());
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new Tracker<Barcode>() {
            @Override
            public void onNewItem(int id, final Barcode item) {
                // Updates and losses are not overridden, so a barcode held in view is reported
                // once.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBarcodeScanned(item);
                    }
                });
            }
        };
    }
}
