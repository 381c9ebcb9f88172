/*
 * Turns either a bare JSON array of products or an object holding a "products" array into an
 * untyped List<Object>, decoding both with the plain Gson from GsonProvider.
 */
package uk.co.privirio.meshapi.deserializers;

import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

import uk.co.privirio.meshapi.GsonProvider;

public class ProductListDeserializer implements JsonDeserializer<Object> {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseList(json, typeOfT, context);
    }

    public List<Object> parseList(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        List<Object> models;
        // the products come either as a bare array or wrapped in a "products" member
        if(json.isJsonArray()) {
            // A top-level array such as [{...},{...}] decodes directly into a two-element list.
            models = GsonProvider.getPlainGson().fromJson(json, new TypeToken<List<Object>>() {
            }.getType());
        }
        else {
            // Anything that is not an array must be an object, since a primitive makes
            // getAsJsonObject throw; an object without "products" gives a null list, and Gson
            // returns null for it.
            JsonElement list = json.getAsJsonObject().get("products");
            models = GsonProvider.getPlainGson().fromJson(list, new TypeToken<List<Object>>() {
            }.getType());
        }
        return models;
    }
}
