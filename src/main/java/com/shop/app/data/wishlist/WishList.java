/*
 * Represents one wish list, built either locally from a label and a visibility flag or from a
 * server JSON object. The raw "products" JSONArray is kept next to a list of WishListItem that
 * setProducts builds from it. addProduct appends the new entry to that held array in place, while
 * removeProduct builds a filtered copy. Both send the whole body through
 * WishListAPI.updateWishList. items is rebuilt only when setProducts is called again, for example
 * with the server's updated products.
 */
package com.shop.app.data.wishlist;

import com.d.a.api.WishListAPI;
import com.d.a.callback.ResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishList {

    private String id;
    private String label;
    private boolean isPublic;
    private String shareUrl;
    private List<WishListItem> items;
    private JSONArray products;

    /**
     * Leaves id, shareUrl, products and items null, so addProduct and removeProduct send nothing
     * for a list made here.
     */
    public WishList(String l, boolean pub){
        setLabel(l);
        setPublic(pub);
    }

    /**
     * Each key is read only when present and non-null. A JSONException ends parsing silently and
     * keeps the fields set before it.
     */
    public WishList(JSONObject jsonObj){
        try {
            if(!jsonObj.isNull("ID"))
                id = jsonObj.getString("ID");
            if(!jsonObj.isNull("label"))
                setLabel(jsonObj.getString("label"));
            if(!jsonObj.isNull("public"))
                setPublic(jsonObj.getBoolean("public"));
            if(!jsonObj.isNull("shareURL"))
                setShareUrl(jsonObj.getString("shareURL"));
            if(!jsonObj.isNull("products")){
                products = jsonObj.getJSONArray("products");
                setProducts(products);
            }
        }
        catch (JSONException e){}
    }

    public void setLabel(String name){
        label = name;
    }

    public void setPublic(boolean pub){
        isPublic = pub;
    }

    public void setShareUrl(String str){
        shareUrl = str;
    }

    public String getLabel(){
        return label;
    }

    public boolean isPublic(){
        return isPublic;
    }

    public List<WishListItem> getItems(){
        return items;
    }

    public String getId(){
        return id;
    }

    public String getShareUrl(){
        return shareUrl;
    }

    /**
     * Reuses the existing items list after clearing it, so a list already returned by getItems
     * sees the new contents. Each element must hold a "product" object. An element that throws is
     * skipped silently, and the rest are still parsed.
     */
    public void setProducts(JSONArray products){
        this.products = products;
        if(items==null) items = new ArrayList<>();
        else items.clear();
        for(int i = 0; i<products.length();i++){
            try {
                JSONObject product = products.getJSONObject(i).getJSONObject("product");
                String sku = null;
                String name = null;
                String size = null;
                String price = null;
                String currency = null;
                JSONObject imageObject = null;
                if(!product.isNull("SKU")) sku = product.getString("SKU");
                if(!product.isNull("name")) name = product.getString("name");
                if(!product.isNull("optionValue1")) size = product.getString("optionValue1");
                // A price object such as {"amount":"10.00","currency":"GBP"} gives price "10.00"
                // and currency "GBP". If either key is missing the item is skipped.
                if(!product.isNull("price")) {
                    JSONObject priceObject = product.getJSONObject("price");
                    price = priceObject.getString("amount");
                    currency = priceObject.getString("currency");
                }
                if(!product.isNull("resizedMainImage"))
                    imageObject = product.getJSONObject("resizedMainImage");

                // Fields whose keys were absent are passed as null.
                WishListItem item = new WishListItem(sku, name, size, currency, price, imageObject);
                items.add(item);
            }
            catch (JSONException e){}
        }
    }

    public void setItems(List<WishListItem> items){
        this.items = items;
    }

    /**
     * Acts only when products came from JSON. The body has the form
     * {"public":flag,"products":[...,{"product":{"SKU":sku}}]}, and the label is not sent. Because
     * products.put changes the held array, the added entry stays in products whatever the reply
     * is.
     */
    public void addProduct(ResponseListener callback, String tokenId, String sku){
        try {
            if (products != null) {
                JSONObject object = new JSONObject();
                object.put("public", isPublic);

                JSONObject obj = new JSONObject();
                JSONObject obj2 = new JSONObject();
                obj2.put("SKU", sku);
                obj.put("product", obj2);
                products.put(obj);

                object.put("products", products);
                WishListAPI.getInstance().updateWishList(callback, tokenId, id, object.toString());
            }
        }
        catch (JSONException e){

        }
    }

    /**
     * Every entry whose SKU equals sku is left out, and so are entries with no "product" or no
     * "SKU". For example, SKUs A,B,A with A removed send [B]. The held products array is not
     * changed.
     */
    public void removeProduct(ResponseListener callback, String tokenId, String sku){
        try {
            JSONArray tempProducts = new JSONArray();
            if (products != null) {
                for (int i = 0; i < products.length(); i++) {
                    JSONObject obj = products.getJSONObject(i);
                    if(!obj.isNull("product")) {
                        JSONObject obj2 = obj.getJSONObject("product");
                        if (!obj2.isNull("SKU")) {
                            String s = obj2.getString("SKU");
                            if (!s.equals(sku)) {
                                tempProducts.put(obj);
                            }
                        }
                    }
                }
                JSONObject object = new JSONObject();
                object.put("public", isPublic);
                object.put("products", tempProducts);
                WishListAPI.getInstance().updateWishList(callback, tokenId, id, object.toString());
            }
        }
        catch (JSONException e){

        }
    }
}
