/*
 * Singleton that holds the user's wish lists: a default list kept on the device in
 * SharedPreferences, plus lists fetched from the server through WishListAPI. init must run first,
 * because it creates wishLists and loads the default list into the first position. Server
 * operations store the LoadCallback in one shared field. onResponse updates wishLists according to
 * the response code and reports to that callback without clearing it. The local item methods
 * change the static items list, which the default WishList shares, and write it back to
 * preferences.
 */
package com.shop.app.data.wishlist;

import android.content.Context;
import android.content.SharedPreferences;

import com.d.a.api.WishListAPI;
import com.app.sdk.error.ApiResult;
import com.app.sdk.error.HttpStatusError;
import com.d.a.callback.LoadCallback;
import com.d.a.callback.ResponseListener;
import com.d.a.request.ApiResponse;
import com.d.a.request.JsonResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishListManager implements ResponseListener {

    private static WishListManager instance = null;

    /**
     * A new request replaces this callback, and onResponse never clears it, so a late reply goes
     * to the most recent caller.
     */
    private LoadCallback callback;

    private List<WishList> wishLists;
    private WishList defaultWishList;

    /**
     * Remembers which list to remove when the delete reply arrives; a second delete sent before
     * that reply overwrites it.
     */
    private String pendingId;

    // items of the locally stored default wish list
    private static List<WishListItem> items;

    protected WishListManager(){}

    public static WishListManager getInstance(){
        if(instance==null){
            instance = new WishListManager();
        }
        return instance;
    }

    /**
     * Calling this again creates a new wishLists holding only a fresh default list and reloads
     * items from preferences.
     */
    public void init(Context context, String defaultWishListName){
        wishLists = new ArrayList<WishList>();
        loadFromPrefs(context, defaultWishListName);
    }

    /**
     * A successful reply (code 87) replaces every server list and keeps the default list first.
     */
    public void fetchWishLists(LoadCallback callback, String id){
        this.callback = callback;
        WishListAPI.getInstance().requestWishList(this, id);
    }

    public List<WishList> getWishLists(){
        return wishLists;
    }

    /**
     * Only the label and public flag are sent. On success the returned object becomes a new
     * WishList appended to wishLists.
     */
    public void createWishList(LoadCallback callback, String tokenId, String label, boolean aPublic){
        this.callback = callback;
        try {
            JSONObject object = new JSONObject();
            object.put("label", label);
            object.put("public", aPublic);
            WishListAPI.getInstance().createWishList(this, tokenId, object.toString());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * On success the list whose ID matches the reply is updated in place from the fields the reply
     * carries.
     */
    public void updateWishList(LoadCallback callback, String tokenId, String wishListId, String label, boolean isPublic){
        this.callback = callback;
        try {
            JSONObject object = new JSONObject();
            object.put("label", label);
            object.put("public", isPublic);
            WishListAPI.getInstance().updateWishList(this, tokenId, wishListId, object.toString());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void deleteWishList(LoadCallback callback, String tokenId, String wishListId){
        this.callback = callback;
        this.pendingId = wishListId;
        WishListAPI.getInstance().deleteWishList(this, tokenId, wishListId);
    }

    /**
     * A null wishListId selects the default list, which has no products, so nothing is sent. An
     * unknown id yields null, the resulting exception is caught here, no request goes out and the
     * callback is not called.
     */
    public void addProduct(LoadCallback callback, String wishListId, String sku, String tokenId){
        this.callback = callback;
        try {
            WishList wl = getWishList(wishListId);
            wl.addProduct(this, tokenId, sku);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Uses the same lookup as addProduct and sends the SKU-filtered product array.
     */
    public void removeProduct(LoadCallback callback, String wishListId, String sku, String tokenId){
        this.callback = callback;
        try {
            WishList wl = getWishList(wishListId);
            wl.removeProduct(this, tokenId, sku);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the items of the last list with this id, or null for a null id or no match.
     */
    public List<WishListItem> getItemsFor(Context context, String wishListId){
        List<WishListItem> items = null;
        if(wishListId!=null) {
            for (int i = 0; i < wishLists.size(); i++) {
                WishList wl = wishLists.get(i);
                if (wishListId.equals(wl.getId()))
                    items = wl.getItems();
            }
        }
        return items;
    }

    /**
     * Reads a JSON array string stored under "wishList" in the "WishListPrefsFile" preferences. A
     * missing value gives "" and nothing is parsed. A parse error stops the loop and keeps the
     * items added before it.
     */
    private void loadFromPrefs(Context context, String defaultWishListName){
        items = new ArrayList<WishListItem>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("WishListPrefsFile", Context.MODE_PRIVATE);
        String itemsStr = sharedPreferences.getString("wishList", "");

        if(!itemsStr.isEmpty() && itemsStr!=null){
            try {
                JSONArray jsonArray = new JSONArray(itemsStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = (JSONObject) jsonArray.get(i);

                    String sku = null;
                    String name = null;
                    String size = null;
                    String price = null;
                    String currency = null;
                    JSONObject image = null;

                    if (!object.isNull("sku")) sku = object.getString("sku");
                    if (!object.isNull("name")) name = object.getString("name");
                    if (!object.isNull("size")) size = object.getString("size");
                    if (!object.isNull("currency")) currency = object.getString("currency");
                    if (!object.isNull("price")) price = object.getString("price");
                    if (!object.isNull("imageURL")) image = object.getJSONObject("imageURL");

                    // only add items with size, currency and price
                    if(size!=null && price!=null && currency!=null) {
                        WishListItem item = new WishListItem(sku, name, size, currency, price, image);
                        items.add(item);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The default list has no id, so getWishList(null) and index 0 are the ways to reach it.
        defaultWishList = new WishList(defaultWishListName, false);
        // Shares the static items list itself, so addItem and removeItem changes appear in
        // defaultWishList.getItems.
        defaultWishList.setItems(items);
        wishLists.add(defaultWishList);
    }

    /**
     * Duplicates are not checked here; containsItem can be used first.
     */
    public void addItem(Context context, WishListItem item){
        items.add(item);
        saveToPrefs(context);
    }

    /**
     * Matches by identity or by an equal non-null SKU, and the last match wins, so only one entry
     * is removed. For example, SKUs [A,B,A] with A removed leave [A,B]. Preferences are rewritten
     * even when nothing matched.
     */
    public void removeItem(Context context, WishListItem item){
        int ix = -1;
        for(int i = 0 ; i < items.size() ; i++){
            WishListItem wli = items.get(i);
            if(item == wli || (item.getSku() != null && item.getSku().equals(wli.getSku()))){
                ix = i;
            }
        }

        if(ix != -1) {
            items.remove(ix);
        }
        saveToPrefs(context);
    }

    /**
     * True when any stored non-null SKU equals the item's SKU, so an item with a null SKU never
     * matches.
     */
    public boolean containsItem(WishListItem item){
        boolean contains = false;
        for(int i = 0 ; i < items.size() ; i++){
            if(items.get(i).getSku() != null && items.get(i).getSku().equals(item.getSku())) contains = true;
        }
        return contains;
    }

    /**
     * Searches every list, the default one included. A stored SKU "123456XL" matches sku "123456".
     */
    public boolean hasSku(String sku){
        for(WishList wishList : wishLists) {
            List<WishListItem> items = wishList.getItems();
            for (int i = 0; i < items.size(); i++) {
                String s = items.get(i).getSku();
                if(s == null) continue;
                // compares the first six characters of the stored SKU
                if (s.substring(0, 6).equals(sku))
                    return true;
            }
        }
        return false;
    }

    /**
     * Writes the same keys that loadFromPrefs reads, and commit writes synchronously. Items
     * lacking size, price or currency are saved but dropped on the next load.
     */
    public void saveToPrefs(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("WishListPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i<items.size();i++){
            WishListItem item = items.get(i);
            JSONObject obj = new JSONObject();
            try {
                obj.put("sku", item.getSku());
                obj.put("name", item.getName());
                obj.put("size", item.getSize());
                obj.put("currency", item.getCurrency());
                obj.put("price", item.getPrice());
                obj.put("imageURL", item.getImage());
                jsonArray.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        editor.putString("wishList", jsonArray.toString());
        editor.commit();
    }

    /**
     * Counts only the local default-list items, not the server lists.
     */
    public int getItemCount(){
        return items.size();
    }

    /**
     * A null id returns the first entry, which is the default list after init. Otherwise it
     * returns the last list with an equal id, or null.
     */
    public WishList getWishList(String wishListId){
        WishList wishList = null;
        if(wishListId != null) {
            for (WishList wl : wishLists) {
                if (wl.getId() != null && wl.getId().equals(wishListId)) {
                    wishList = wl;
                }
            }
        }
        else{
            wishList = wishLists.get(0);
        }
        return wishList;
    }

    @Override
    public void onResponse(ApiResponse apiResponse) {

        if(apiResponse.error==null){

            switch (apiResponse.code){
                case 87: // wish lists loaded
                    try {
                        JSONObject object = ((JsonResponse) apiResponse).getJsonObject();
                        if(object!=null){
                            JSONArray jsonArray = null;
                            if(!object.isNull("wishlists")) {
                                jsonArray = object.getJSONArray("wishlists");
                                // Clears and re-adds the default list so it stays at index 0. When
                                // "wishlists" is absent the lists are left unchanged, yet success
                                // is still reported.
                                wishLists.clear();
                                wishLists.add(defaultWishList);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject wlObj = jsonArray.getJSONObject(i);
                                    WishList wl = new WishList(wlObj);
                                    wishLists.add(wl);
                                }
                            }
                            if(callback!=null) callback.onWishListsLoaded(true, null);
                        }
                        else{
                            if(callback!=null) callback.onWishListsLoaded(false, null);
                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                        if(callback!=null) callback.onWishListsLoaded(false, null);
                    }
                    break;

                case 89: // wish list created
                    try {
                        JSONObject object = ((JsonResponse) apiResponse).getJsonObject();
                        if(object!=null){
                            WishList wl = new WishList(object);
                            // New server lists are appended after the existing ones.
                            wishLists.add(wl);
                            if(callback!=null) callback.onWishListCreated(true, null);
                        }
                        else{
                            if(callback!=null) callback.onWishListCreated(false, null);
                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                        if(callback!=null) callback.onWishListCreated(false, null);
                    }
                    break;

                case 86: // wish list updated
                    try {
                        JSONObject object = ((JsonResponse) apiResponse).getJsonObject();
                        if(object!=null){

                            for(int i = 0; i < wishLists.size(); i++){
                                String id = null;

                                if(!object.isNull("ID")) id = object.getString("ID");

                                WishList wl = wishLists.get(i);
                                // Only the fields present in the reply are applied, and "products"
                                // rebuilds that list's items through setProducts.
                                if(id.equals(wl.getId())){

                                    if(!object.isNull("label")) wl.setLabel(object.getString("label"));
                                    if(!object.isNull("public")) wl.setPublic(object.getBoolean("public"));
                                    if(!object.isNull("shareURL")) wl.setShareUrl(object.getString("shareURL"));
                                    if(!object.isNull("products")) wl.setProducts(object.getJSONArray("products"));
                                }
                            }
                            if(callback!=null) callback.onWishListUpdated(true, null);
                        }
                        else{
                            if(callback!=null) callback.onWishListUpdated(false, null);
                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                        if(callback!=null) callback.onWishListUpdated(false, null);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        if(callback!=null) callback.onWishListUpdated(false, null);
                    }
                    break;

                case 88: // wish list deleted
                    // The list is removed only when a callback is set; otherwise wishLists and
                    // pendingId stay as they are.
                    if(callback!=null){
                        int index=-1;
                        for(int i = 0; i < wishLists.size(); i++){
                            WishList wl = wishLists.get(i);
                            if(wl.getId()!=null && wl.getId().equals(pendingId)) {
                                index = i;
                                break;
                            }
                        }
                        if(index != -1) wishLists.remove(index);
                        pendingId = null;
                        callback.onWishListDeleted(true, null);
                    }
                    break;


            }
        }
        else{
            // A network error reports status 0. Codes not listed below send no callback.
            int status = apiResponse.error instanceof HttpStatusError ? ((HttpStatusError) apiResponse.error).getStatusCode() : 0;

            if(callback!=null) switch (apiResponse.code) {
                case 87:
                    // ApiResult carries the HTTP status, or 0, together with the response message.
                    callback.onWishListsLoaded(false, new ApiResult(status, apiResponse.getMessage()));
                    break;
                case 88:
                    callback.onWishListDeleted(false, new ApiResult(status, apiResponse.getMessage()));
                    break;
                case 86:
                    callback.onWishListUpdated(false, new ApiResult(status, apiResponse.getMessage()));
                    break;
                case 89:
                    callback.onWishListCreated(false, new ApiResult(status, apiResponse.getMessage()));
                    break;
            }
        }
    }
}
