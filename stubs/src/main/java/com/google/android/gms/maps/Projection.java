// Stand-in for the Maps SDK's Projection: a flat projection around the camera target, 256 px
// for 360 degrees at zoom 0, doubling with each zoom level, over the map view's size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double pixelsPerDegree;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        // Latitude maps linearly here, as longitude does; the Maps SDK projects with Web Mercator,
        // so points away from the camera target land elsewhere than in the SDK.
        this.pixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(width / 2.0 + (location.longitude - camera.target.longitude) * pixelsPerDegree),
                (int) Math.round(height / 2.0 - (location.latitude - camera.target.latitude) * pixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(camera.target.latitude - (point.y - height / 2.0) / pixelsPerDegree,
                camera.target.longitude + (point.x - width / 2.0) / pixelsPerDegree);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }
}
