package com.jd.jdsports.ui.storelocator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;

import com.shop.app.data.store.Store;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.jd.jdsports.womens.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class to manage access to favorite stores
 */
public class StoreManager {

    /**
     * Created eagerly, one per process; the cached preferences and the last location are shared by
     * all callers.
     */
    private final static StoreManager instance = new StoreManager();
    private SharedPreferences preferences = null;
    private LatLng location;

    private StoreManager() {
    }

    public static StoreManager getInstance() {
        return instance;
    }

    /**
     * Appends without checking for an existing entry, so adding the same store twice stores it
     * twice.
     */
    public void addFavoriteStore(Context context, Store store) {
        try {
            JSONArray preferences = getFavoriteStores(context);
            preferences.put(new JSONObject().put("storeID", store.getId()));
            getPreferences(context).edit().putString("com.jd.jdsports.PREF_KEY_FAV_STORES", preferences.toString()).apply();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps entries whose storeID differs from the id. An entry without storeID makes getString
     * throw, which abandons the whole removal and leaves the saved list unchanged.
     */
    public void removeFavoriteStore(Context context, Store store) {
        try {
            String storeId = store.getId();
            JSONArray preferences = getFavoriteStores(context);
            JSONArray updatedPreferences = new JSONArray();
            for (int i = 0; i < preferences.length(); i++) {
                JSONObject obj = (JSONObject) preferences.getJSONObject(i);
                if (!obj.getString("storeID").equals(storeId)) {
                    updatedPreferences.put(obj);
                }
            }
            getPreferences(context).edit().putString("com.jd.jdsports.PREF_KEY_FAV_STORES", updatedPreferences.toString()).apply();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A missing key gives an empty array; malformed saved JSON throws JSONException.
     */
    public JSONArray getFavoriteStores(Context context) throws JSONException {
        String json = getPreferences(context).getString("com.jd.jdsports.PREF_KEY_FAV_STORES", null);
        return json != null ? new JSONArray(json) : new JSONArray();
    }

    /**
     * Cached from the first context passed in; later contexts are not used to open the
     * preferences.
     */
    private SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("com.jd.jdsports.SESSION_PREFS", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * Mutates and returns the same list. A store with a null coordinate gets -1. A null
     * userLocation gives 0 for every store that has coordinates.
     */
    public List<Store> updateDistances(LatLng userLocation, List<Store> stores) {
        for (Store store: stores) {
            double distance = -1;
            if (store.getLatitude() != null && store.getLongitude() != null) {
                // Parsed as float and then widened, so the precision is only that of a float.
                double lattitude = Float.parseFloat(store.getLatitude());
                double longitude = Float.parseFloat(store.getLongitude());
                distance = distanceInMiles(userLocation, new LatLng(lattitude, longitude));
            }
            store.setDistance((float) distance);
        }
        return stores;
    }

    /**
     * Sort a list of stores by distance
     * @param stores List of stores to sort
     * @return The sorted list
     */
    public List<Store> sortByDistance(List<Store> stores) {
        // Sorts in place. Float.compare puts -1 distances ahead of every real distance.
        Collections.sort(stores, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareDistance((Store) o1, (Store) o2);
            }

            public int compareDistance(Store store1, Store store2) {
                float d1 = store1.getDistance();
                float d2 = store2.getDistance();
                return Float.compare(d1, d2);
            }
        });

        return stores;
    }

    /**
     * Sort a list of stores by name
     * @param stores List of stores to sort
     * @return The sorted list
     */
    public List<Store> sortByName(List<Store> stores) {
        Collections.sort(stores, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareName((Store) o1, (Store) o2);
            }

            public int compareName(Store store1, Store store2) {
                // A null name throws NullPointerException.
                return store1.getName().compareToIgnoreCase(store2.getName());
            }
        });

        return stores;
    }

    /**
     * Returns the user's current location
     */
    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    // Return the distance in miles between two latlng points
    private float distanceInMiles(LatLng userLocation, LatLng storeLocation) {
        float distanceInMiles = 0.0f;
        if (userLocation != null && storeLocation != null) {
            float[] distanceArray = new float[1];
            Location.distanceBetween(userLocation.latitude, userLocation.longitude, storeLocation.latitude, storeLocation.longitude, distanceArray);
            float distance = distanceArray[0];
            distanceInMiles = metersToMiles(distance);
        }
        return distanceInMiles;
    }

    // Convert a distance in meters to miles
    private float metersToMiles(float meters) {
        // 0.000621371192 miles per metre, so 1609.344 m gives 1.0 mile.
        return (float) (meters * 0.000621371192);
    }

    // Position the store marker in the middle of the visible map above the bottom sheet
    public void moveCameraToStore(Context context, GoogleMap map, Store store, int zoom) {
        if (map.getCameraPosition().zoom != zoom) {
            map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        }
        Projection projection = map.getProjection();

        LatLng storeLatLng = new LatLng(Float.parseFloat(store.getLatitude()),
                Float.parseFloat(store.getLongitude()));

        // Calculate the distance that the store marker should move down the screen
        // to position it in the middle of the section above the bottom sheet.
        float pagerHeight = context.getResources().getDimensionPixelOffset(R.dimen.store_locator_bottom_pager_height);
        // Half of that point's screen y minus the pager height. For example, (1600 − 400) / 2 =
        // 600 px from the top.
        float verticalOffset = (projection.toScreenLocation(projection.getVisibleRegion().latLngBounds.southwest).y - pagerHeight) / 2;

        // Work out the camera position so that the store lies in the middle
        // of visible map above the bottom drawer.
        LatLng mapCenter = map.getCameraPosition().target;
        Point mapCenterPt = projection.toScreenLocation(mapCenter);
        Point markerCenterPt = new Point(mapCenterPt.x, (int) verticalOffset);

        // Find the location for the mapCenter marker point
        LatLng markerCenter = projection.fromScreenLocation(markerCenterPt);

        // Work out the offset vertically between the markerCenter and the storeLatLng
        double offsetLatitude = markerCenter.latitude - mapCenter.latitude;

        // Calculate the camera position based on the store location
        LatLng storePosition = new LatLng(storeLatLng.latitude - offsetLatitude, storeLatLng.longitude);
        // Shifts the store's latitude by the gap between the target screen point and the current
        // centre, so the store lands at that point. Longitude is left unchanged.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(storePosition, zoom));
    }
}
