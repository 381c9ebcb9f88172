/*
 * Maps a search response object onto a ProductList. The paging numbers start, pageCount, count and
 * totalFound are copied as ints, and sortOrder, facets and products are decoded with the plain
 * Gson from GsonProvider. Each member is optional, and an absent one leaves the matching
 * ProductList property untouched.
 */
package uk.co.privirio.meshapi.deserializers;

import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import uk.co.privirio.meshapi.GsonProvider;
import uk.co.privirio.meshapi.objects.Label;
import uk.co.privirio.meshapi.objects.ProductList;

public class SearchResultDeserializer implements JsonDeserializer<Object> {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseSearchResult(json, typeOfT, context);
    }

    public ProductList parseSearchResult(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        ProductList model = new ProductList();
        JsonObject obj = json.getAsJsonObject();
        // These must be numeric primitives; there is no JSON null check, so a null value throws.
        if(obj.has("start")) model.setStart(obj.get("start").getAsInt());
        if(obj.has("pageCount")) model.setPageCount(obj.get("pageCount").getAsInt());
        if(obj.has("count")) model.setCount(obj.get("count").getAsInt());
        if(obj.has("totalFound")) model.setTotalFound(obj.get("totalFound").getAsInt());
        if(obj.has("sortOrder")) {
            // sortOrder must be an object holding a "values" array of labels and a string "key".
            // The key is copied into every label's subtitle, so key "sort" with three values gives
            // three Labels, each with subtitle "sort".
            JsonElement sortOrdersListObj = obj.get("sortOrder").getAsJsonObject().get("values");
            ArrayList<Label> sortOrders = GsonProvider.getPlainGson().fromJson(sortOrdersListObj, new TypeToken<ArrayList<Label>>() {
            }.getType());
            String sortOrderTitle = obj.get("sortOrder").getAsJsonObject().get("key").getAsString();
            for (Label sortOrder : sortOrders) {
                sortOrder.setSubtitle(sortOrderTitle);
            }
            model.setSortOrders(sortOrders);
        }
        if(obj.has("facets")) {
            JsonElement facetsListObj = obj.get("facets");
            // Facets and products stay untyped Object lists; only the sort orders get a concrete
            // element type.
            ArrayList<Object> facets = GsonProvider.getPlainGson().fromJson(facetsListObj, new TypeToken<ArrayList<Object>>() {
            }.getType());
            model.setFacets(facets);
        }
        if(obj.has("products")) {
            JsonElement productsListObj = obj.get("products");
            List<Object> products = GsonProvider.getPlainGson().fromJson(productsListObj, new TypeToken<List<Object>>() {
            }.getType());
            model.setProducts(products);
        }
        return model;
    }
}
