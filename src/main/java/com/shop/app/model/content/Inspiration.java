/*
 * Loads and holds either one tagged image with its products or a named collection of such items.
 * loadInspiration or loadCollection stores a FlagCallback and passes this object to ProductAPI as
 * the response listener. onResponse parses the reply by its code: 43 fills this object and reports
 * through onFlag, while 44 fills a list and reports through onDone. It then drops the callback.
 * buildTags turns the tags of the parsed taggedImage into ProductTag objects that point back here,
 * and findProduct resolves a tag's link to an entry in the products array.
 */
package com.shop.app.model.content;

import java.util.ArrayList;
import java.util.List;

import com.d.a.api.ProductAPI;
import com.d.a.callback.FlagCallback;
import com.d.a.callback.ResponseListener;
import com.d.a.request.ApiResponse;
import com.d.a.request.JsonResponse;
import com.shop.product.model.ProductDetails;

import org.json.JSONArray;
import org.json.JSONObject;

public class Inspiration implements ResponseListener {
    private String name;
    private String description;
    private String collectionName;
    private boolean active;
    private JSONObject taggedImage;
    private JSONArray products;
    private ArrayList<Inspiration> inspirations;

    /**
     * Only one request is tracked at a time. A second load before the reply replaces this
     * callback, and the reply clears it.
     */
    private FlagCallback listener;

    /**
     * Set together through setPosition, since their setters are private.
     */
    private int x, y;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The reply is parsed in onResponse, and the callback's onFlag receives true on success.
     */
    public void loadInspiration(String contentId, FlagCallback callback){
        listener = callback;
        ProductAPI.getInstance().requestInspiration(contentId, this);
    }

    /**
     * Results arrive through the callback's onDone and fill getInspirations and getCollectionName.
     */
    public void loadCollection(String contentId, FlagCallback callback){
        listener = callback;
        ProductAPI.getInstance().requestInspirationCollection(contentId, this);
    }

    public void setPosition(int x, int y){
        setX(x);
        setY(y);
    }

    public int getX() {
        return x;
    }

    private void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    private void setY(int y) {
        this.y = y;
    }

    public JSONObject getTaggedImage(){
        return taggedImage;
    }

    /**
     * Requires parse to have set taggedImage. Each tag needs contents, geometry with arrow, x and
     * y, and link with target. price.price gives the amount and currency, and price.previousPrice
     * is read only when present. Any exception, including a missing required key, makes the whole
     * result null rather than a partial array. The returned array holds ProductTag objects, not
     * JSON.
     */
    public JSONArray buildTags(){
        JSONArray array = null;
        try {
            JSONArray t = taggedImage.optJSONArray("tags");
            array = new JSONArray();
            for (int i = 0; i < t.length(); i++){
                JSONObject o = t.getJSONObject(i);
                ProductTag tag = new ProductTag();
                tag.setInspiration(this);

                JSONObject contents = o.getJSONObject("contents");
                String nameTag = contents.optString("name");
                // optJSONObject returns null for a missing object, so a missing price object
                // raises a NullPointerException here. The catch turns that into a null result.
                String price = contents.optJSONObject("price").optJSONObject("price").optString("amount");
                String currency = contents.optJSONObject("price").optJSONObject("price").optString("currency");
                String previousPrice = null;
                if (!contents.optJSONObject("price").isNull("previousPrice")){
                    previousPrice = contents.optJSONObject("price").optJSONObject("previousPrice").optString("amount");
                }
                boolean isDiscounted = contents.optBoolean("isDiscounted");

                JSONObject geometry = o.getJSONObject("geometry");
                JSONObject arrow = geometry.getJSONObject("arrow");
                // These ints are widened to float by the ProductTag setters.
                int tagX = geometry.getInt("x");
                int tagY = geometry.getInt("y");

                // ProductTag.getProduct later uses this link target as the SKU to look up.
                String link = o.getJSONObject("link").getString("target");
                TagPosition position = parsePosition(arrow);

                tag.setName(nameTag);
                tag.setPrice(price);
                tag.setPreviousPrice(previousPrice);
                tag.setDiscounted(isDiscounted);
                tag.setCurrency(currency);
                tag.setPosition(position);
                tag.setX(tagX);
                tag.setY(tagY);
                tag.setLink(link);

                array.put(tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
            array = null;
        }
        return array;
    }

    /**
     * The SKU match ignores case. If nothing matches, the result is null.
     */
    public ProductDetails findProduct(String SKU){
        JSONObject product = null;
        // Requires parse to have set products. The first match in array order wins. An entry
        // without a SKU key gives an empty string, which matches only an empty argument.
        for (int i = 0; i < products.length(); i++){
            JSONObject obj = products.optJSONObject(i);
            String sku = obj.optString("SKU");
            if (sku.equalsIgnoreCase(SKU)){
                product = obj;
                break;
            }
        }
        ProductDetails p = product != null ? new ProductDetails(product, null) : null;
        return p;
    }

    /**
     * Only style BASIC yields a position. Other styles, unknown positions or a missing key give
     * none, and any exception is printed. Both the CENTRE and CENTER spellings are accepted, so
     * bottom-center maps to bottomCenter.
     */
    public TagPosition parsePosition(JSONObject arrow){
        TagPosition position = TagPosition.none;
        try {
            String style = arrow.getString("style");
            if (style.equalsIgnoreCase("BASIC")){
                String pos = arrow.getString("position");
                if (pos.equalsIgnoreCase("TOP-LEFT")){
                    position = TagPosition.topLeft;
                }
                else if (pos.equalsIgnoreCase("TOP-CENTRE") || pos.equalsIgnoreCase("TOP-CENTER")){
                    position = TagPosition.topCenter;
                }
                else if (pos.equalsIgnoreCase("TOP-RIGHT")){
                    position = TagPosition.topRight;
                }
                else if (pos.equalsIgnoreCase("BOTTOM-LEFT")){
                    position = TagPosition.bottomLeft;
                }
                else if (pos.equalsIgnoreCase("BOTTOM-CENTRE") || pos.equalsIgnoreCase("BOTTOM-CENTER")){
                    position = TagPosition.bottomCenter;
                }
                else if (pos.equalsIgnoreCase("BOTTOM-RIGHT")){
                    position = TagPosition.bottomRight;
                }
                else if (pos.equalsIgnoreCase("LEFT-TOP")){
                    position = TagPosition.leftTop;
                }
                else if (pos.equalsIgnoreCase("LEFT-MIDDLE")){
                    position = TagPosition.leftMiddle;
                }
                else if (pos.equalsIgnoreCase("LEFT-BOTTOM")){
                    position = TagPosition.leftBottom;
                }
                else if (pos.equalsIgnoreCase("RIGHT-TOP")){
                    position = TagPosition.rightTop;
                }
                else if (pos.equalsIgnoreCase("RIGHT-MIDDLE")){
                    position = TagPosition.rightMiddle;
                }
                else if (pos.equalsIgnoreCase("RIGHT-BOTTOM")){
                    position = TagPosition.rightBottom;
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return position;
    }

    public List<Inspiration> getInspirations(){
        return inspirations;
    }

    public String getCollectionName(){
        return collectionName;
    }

    /**
     * The opt methods give empty strings or null for missing keys instead of throwing. active is
     * true only when the value's string form equals true, ignoring case, so a missing key gives
     * false.
     */
    public void parse(JSONObject json){
        try{
            name = json.optString("name");
            description = json.optString("description");
            active = Boolean.valueOf(json.optString("active"));
            taggedImage = json.optJSONObject("taggedImage");
            products = json.optJSONArray("products");
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on response.code only, so other codes just clear the listener. On error, code 43
     * reports onFlag(false) and code 44 reports onDone(false). A parse exception on success is
     * printed and no callback method is called, but the listener is still cleared.
     */
    @Override
    public void onResponse(ApiResponse response) {
        if (response.error == null){
            if (response.code == 43){
                try{
                    JSONObject json = ((JsonResponse)response).getJsonObject();
                    parse(json);
                    if (listener != null){
                        listener.onFlag(true);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            else if (response.code == 44){
                // A fresh list is made for each reply, so earlier results are not kept. Each entry
                // is a new Inspiration filled by parse, with no listener of its own.
                inspirations = null;
                inspirations = new ArrayList<>();

                try{
                    JSONObject json = ((JsonResponse)response).getJsonObject();
                    collectionName = json.optString("name");
                    JSONArray a = json.optJSONArray("inspirations");
                    if (a != null){
                        for (int i = 0; i < a.length(); i++){
                            JSONObject j = a.getJSONObject(i);
                            Inspiration insp = new Inspiration();
                            insp.parse(j);
                            inspirations.add(insp);
                        }
                    }

                    if (listener != null){
                        listener.onDone(true);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        else{
            if (response.code == 43){
                if (listener != null){
                    listener.onFlag(false);
                }
            }
            else if (response.code == 44){
                if (listener != null){
                    listener.onDone(false);
                }
            }
        }
        // Cleared after every reply, so each load call gets at most one callback.
        listener =  null;
    }
}
