// Stand-in for the Maps SDK's VisibleRegion; latLngBounds is the bounds of what the map shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds bounds) {
        this.latLngBounds = bounds;
    }
}
