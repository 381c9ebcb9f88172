// Stand-in for the Maps SDK's CameraUpdateFactory: zoomTo, newLatLngZoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Needs no map initialization first, unlike the Maps SDK.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {}

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
