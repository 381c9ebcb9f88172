// Stand-in for Mobile Vision's Tracker: follows one detected item; the app's tracker overrides
// what it needs.
package com.google.android.gms.vision;

public class Tracker<T> {

    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
