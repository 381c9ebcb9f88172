// Stand-in for the Maps SDK's LatLng under the field names the app reads: a latitude,
// b longitude.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double a;
    public final double b;

    public LatLng(double latitude, double longitude) {
        this.a = latitude;
        this.b = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + a + "," + b + ")";
    }
}
