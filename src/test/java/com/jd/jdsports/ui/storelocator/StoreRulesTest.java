/*
 * Builds Store objects from small JSON objects and checks two StoreManager rules. The first is
 * that updateDistances fills each store's distance from a given point and sortByDistance then
 * orders the stores. The second is that a favourite added through this package's StoreManager is
 * found by the data-side StoreManager's findStoresByIds until it is removed. The two StoreManager
 * classes are different types with the same simple name, so the data-side one is written out in
 * full.
 */
package com.jd.jdsports.ui.storelocator;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.shop.app.data.store.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the store lists rest on: distances in miles from the user's location with the nearest
 * store first, and favourites kept in preferences and matched back against the store list.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

    /**
     * Latitude and longitude are put in only when lat is not null, so a null lat gives a store
     * with no position; lng is not checked on its own.
     */
    private static Store store(String id, String name, String lat, String lng) throws Exception {
        JSONObject json = new JSONObject().put("id", id).put("name", name);
        if (lat != null) {
            json.put("latitude", lat).put("longitude", lng);
        }
        return new Store(json);
    }

    @Test
    public void distancesAreMilesAndSortNearestFirst() throws Exception {
        Store london = store("L", "London", "51.5074", "-0.1278");
        Store leeds = store("D", "Leeds", "53.7997", "-1.5492");
        Store bolton = store("B", "Bolton", "53.5769", "-2.4282");
        List<Store> stores = new ArrayList<>(Arrays.asList(london, leeds, bolton));

        // the user stands in Manchester
        StoreManager manager = StoreManager.getInstance();
        // The result of updateDistances goes straight to sortByDistance, and the assertions read
        // `stores`, so the order is expected to change in that same list.
        manager.sortByDistance(manager.updateDistances(new LatLng(53.4808, -2.2426), stores));

        // From Manchester, Bolton is about 10 miles away, Leeds about 36 and London about 163,
        // which gives this order.
        assertEquals(Arrays.asList(bolton, leeds, london), stores);
        // The 155 to 170 window leaves room for the distance formula, while kilometres (about 262)
        // would fall outside it and fail.
        assertTrue("Manchester to London is about 163 miles, got " + london.getDistance(),
                london.getDistance() > 155 && london.getDistance() < 170);
        assertTrue(bolton.getDistance() > 5 && bolton.getDistance() < 20);
    }

    @Test
    public void starredStoreIsFoundAgainAndUnstarredIsGone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Store london = store("http://127.0.0.1:18080/stores/teststore/storelocations/1", "London", "51.5", "-0.1");
        Store leeds = store("http://127.0.0.1:18080/stores/teststore/storelocations/2", "Leeds", "53.8", "-1.5");
        List<Store> all = Arrays.asList(london, leeds);
        com.shop.app.data.store.StoreManager stores = com.shop.app.data.store.StoreManager.getInstance();

        StoreManager.getInstance().addFavoriteStore(context, leeds);
        // The favourites read back from preferences are matched against `all`, so only Leeds
        // should come back.
        assertEquals(Arrays.asList(leeds), stores.findStoresByIds(StoreManager.getInstance().getFavoriteStores(context), all));

        StoreManager.getInstance().removeFavoriteStore(context, leeds);
        // Once Leeds is removed, the match against the same list is empty, not just missing Leeds.
        assertEquals(0, stores.findStoresByIds(StoreManager.getInstance().getFavoriteStores(context), all).size());
    }
}
