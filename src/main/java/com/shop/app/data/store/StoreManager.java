/*
 * Singleton that fetches shop locations through StoresAPI and receives the replies on itself as
 * ResponseListener. Each request method stores the caller's MessageCallback in one shared field.
 * onResponse reports to that callback and then clears it, so a second request made before the
 * first reply replaces the callback. List requests reset the stores list before they call the API,
 * and list replies append the parsed stores to it. Single-store replies build a Store with opening
 * hours and pass it to the callback without keeping it.
 */
package com.shop.app.data.store;

import com.d.a.api.StoresAPI;
import com.d.a.callback.MessageCallback;
import com.d.a.callback.ResponseListener;
import com.d.a.request.ApiResponse;
import com.d.a.request.JsonResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreManager implements ResponseListener {

    private static StoreManager instance = null;

    private MessageCallback callback;

    private List<Store> stores;

    protected StoreManager(){}

    /**
     * Creates the instance lazily on first use; the check and the creation are not synchronized.
     */
    public static StoreManager getInstance(){
        if(instance==null){
            instance = new StoreManager();
        }
        return instance;
    }

    /**
     * Leaves stores untouched; the reply arrives as a single-store response and goes to
     * onMessageDetails.
     */
    public void fetchStore(MessageCallback callback, String storeId){
        this.callback = callback;
        StoresAPI.getInstance().requestStore(this, storeId);
    }

    public void loadStores(MessageCallback callback){
        this.callback = callback;
        // The list is replaced before the request, so getStores returns an empty list until the
        // reply appends to it.
        stores = new ArrayList<>();
        StoresAPI.getInstance().requestStoreLocations(this);
    }

    public void searchStores(MessageCallback callback, String searchStr){
        this.callback = callback;
        stores = new ArrayList<>();
        // Only spaces are encoded, so "king street" becomes "king%20street" and every other
        // character is passed to searchStoreLocations as it is.
        searchStr = searchStr.replaceAll(" ", "%20");
        StoresAPI.getInstance().searchStoreLocations(this, searchStr);
    }

    @Override
    public void onResponse(ApiResponse apiResponse) {
        if(apiResponse.error == null) {
            // The cast assumes every error-free reply is a JsonResponse.
            JsonResponse resp = (JsonResponse) apiResponse;
            try {
                JSONObject jsonObj = resp.getJsonObject();
                // 47: store list, 46: single store with opening hours
                if(apiResponse.code == 47) {
                    // When the reply has no non-null "stores" key, neither branch below runs, so
                    // the callback gets no message before it is cleared.
                    if(!jsonObj.isNull("stores")) {
                        JSONArray storesJsonArray = jsonObj.getJSONArray("stores");
                        if (storesJsonArray != null) {
                            for (int i = 0; i < storesJsonArray.length(); i++) {
                                JSONObject storeJson = storesJsonArray.getJSONObject(i);
                                // If clearStores ran after the request was made, stores is null
                                // and the parsed entries are dropped, but success is still
                                // reported.
                                if (stores != null)
                                    stores.add(new Store(storeJson));
                            }
                            if(callback!=null) callback.onMessage(true, null);
                        } else {
                            if (callback != null) callback.onMessage(false, null);
                        }
                    }
                }
                else if(apiResponse.code == 46) {
                    if(jsonObj != null) {
                        // The constructor fills the common fields, and the opening hours are read
                        // here because the constructor skips them.
                        Store store = new Store(jsonObj);
                        if(store!=null){
                            if(!jsonObj.isNull("openMon"))
                                store.setOpenMon(jsonObj.getString("openMon"));

                            if(!jsonObj.isNull("openTues"))
                                store.setOpenTues(jsonObj.getString("openTues"));

                            if(!jsonObj.isNull("openWed"))
                                store.setOpenWed(jsonObj.getString("openWed"));

                            if(!jsonObj.isNull("openThurs"))
                                store.setOpenThurs(jsonObj.getString("openThurs"));

                            if(!jsonObj.isNull("openFri"))
                                store.setOpenFri(jsonObj.getString("openFri"));

                            if(!jsonObj.isNull("openSat"))
                                store.setOpenSat(jsonObj.getString("openSat"));

                            if(!jsonObj.isNull("openSun"))
                                store.setOpenSun(jsonObj.getString("openSun"));

                            if(callback!=null)
                                callback.onMessageDetails(true, null, store);
                        }
                        else{
                            if(callback!=null) callback.onMessageDetails(false, null, null);
                        }
                    }
                    else{
                        if(callback!=null)  callback.onMessageDetails(false, null, null);
                    }
                }
            } catch (JSONException e) {
                // A JSONException here is reported as a failure before the callback is cleared
                // below.
                e.printStackTrace();
                if(apiResponse.code == 47) {
                    if(callback!=null) callback.onMessage(false, null);
                } else if(apiResponse.code == 46) {
                    if(callback!=null) callback.onMessageDetails(false, null, null);
                }
            }
        } else {
            // On error both list requests and single-store fetches are reported.
            if(apiResponse.code == 47) {
                if(callback!=null) callback.onMessage(false, null);
            } else if(apiResponse.code == 46) {
                if(callback!=null) callback.onMessageDetails(false, null, null);
            }
        }

        // Cleared after every reply, including codes not handled above, so a later reply reaches a
        // callback only if a new request set one.
        this.callback = null;
    }

    public List<Store> getStores(){
        return stores;
    }

    public void setStores(List<Store> stores){
        this.stores = stores;
    }

    /**
     * For each element's "storeID", every store in allStores with an equal id is added, in the
     * order of the ids. Example: ids "2","1" against stores 1,2,3 give [store 2, store 1]. An
     * element without "storeID" throws, and the exception is caught for that element alone, so
     * only that element is skipped. The result holds the same Store objects, not copies.
     */
    public List<Store> findStoresByIds(JSONArray jsonStoreIds, List<Store> allStores){
        List<Store> recentStores = new ArrayList<Store>();
        for (int i = 0; i < jsonStoreIds.length(); i++) {
            try {
                String id = jsonStoreIds.getJSONObject(i).getString("storeID");
                for (int j = 0; j < allStores.size(); j++) {
                    Store s = allStores.get(j);
                    if (id.equals(s.getId())) {
                        recentStores.add(s);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return recentStores;
    }

    /**
     * Keeps the order. Each Store is a new shallow copy, so changing a field such as distance on a
     * copy leaves the original unchanged.
     */
    public List<Store> copyStores(List<Store> list){
        List<Store> copy = new ArrayList<Store>(list.size());
        for(Store item: list){
            try {
                copy.add(item.copy());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return copy;
    }

    /**
     * After this, getStores and getStoreById return null until a new list request runs.
     */
    public void clearStores(){
        stores = null;
    }

    /**
     * Returns the first store in list order whose id equals storeId, or null when stores is null
     * or nothing matches.
     */
    public Store getStoreById(String storeId){
        if(stores!=null){
            for(Store store : stores){
                if(store.getId().equals(storeId)){
                    return store;
                }
            }
        }
        return null;
    }
}
