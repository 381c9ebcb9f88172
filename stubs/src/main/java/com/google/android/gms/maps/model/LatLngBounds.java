// Stand-in for the Maps SDK's LatLngBounds: a south-west corner, b north-east corner.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng a;
    public final LatLng b;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.a = southwest;
        this.b = northeast;
    }
}
