/*
 * Reads the device's last known position and measures great-circle distances in miles.
 * getLastLatLng wraps getLastLocation, which asks the GPS provider first and falls back to the
 * network provider, each through getLocationFromProvider. None of these request a fresh fix, so
 * the result is null when neither provider has a cached location. getInstance creates one shared
 * instance on first use.
 */
package com.jd.jdsports.ui.storelocator;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

public class LocationHelper {
    private static LocationHelper instance = null;

    protected LocationHelper() {
        // Exists only to defeat instantiation.
    }

    public static LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    public LatLng getLastLatLng(Context context) {
        // Last known location as LatLng, or null if none is available
        LatLng center = null;
        Location location = getLastLocation(context);
        if (location != null) {
            // Coordinates are narrowed from double to float before the LatLng is built.
            float lat = (float) location.getLatitude();
            float lng = (float) location.getLongitude();
            center = new LatLng(lat, lng);
        }
        return center;
    }

    public Location getLastLocation(Context context) {
        Location location = getLocationFromProvider(context, LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = getLocationFromProvider(context, LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    private Location getLocationFromProvider(Context context, String provider) {
        Location location = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // A disabled provider is skipped, and an IllegalArgumentException from the manager is
            // logged and treated as no location.
            if (manager.isProviderEnabled(provider)) {
                location = manager.getLastKnownLocation(provider);
            }
        } catch(IllegalArgumentException ex) {
            Log.d("location", "Cannot access Provider " + provider);
        }
        return location;
    }

    /**
     * Haversine formula with an Earth radius of 3958.75 miles. For example, (0,0) to (1,0) gives
     * dLat ≈ 0.01745 rad, a ≈ 7.6e-5, c ≈ 0.01745 and a result of about 69.1 miles.
     */
    public float distanceMiles(float lat1, float lng1, float lat2, float lng2) {
        double earthRadius = 3958.75;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double a = sindLat * sindLat + sindLng * (Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sindLng);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        float dist = (float) (earthRadius * c);

        return dist;
    }


}
