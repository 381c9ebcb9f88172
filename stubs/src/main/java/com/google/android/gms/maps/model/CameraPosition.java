// Stand-in for the Maps SDK's CameraPosition: a target, b zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng a;
    public final float b;

    public CameraPosition(LatLng target, float zoom) {
        this.a = target;
        this.b = zoom;
    }
}
