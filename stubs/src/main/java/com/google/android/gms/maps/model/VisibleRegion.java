// Stand-in for the Maps SDK's VisibleRegion; e is the bounds of what the map shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds e;

    public VisibleRegion(LatLngBounds bounds) {
        this.e = bounds;
    }
}
