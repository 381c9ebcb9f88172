// Stand-in for Mobile Vision's Detector: hands each batch of detections to its processor.
// There is no image decoder here: a camera frame shows nothing, and detections come only from
// a test (see BarcodeDetector.scan).
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    private Processor<T> processor;
    private boolean released;

    public synchronized void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void receiveFrame(Frame frame) {
        deliver(new SparseArray<T>());
    }

    public boolean isOperational() {
        return true;
    }

    public synchronized void release() {
        released = true;
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    protected synchronized void deliver(SparseArray<T> items) {
        if (!released && processor != null) {
            processor.receiveDetections(new Detections<>(items));
        }
    }
}
