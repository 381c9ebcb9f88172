/*
 * Pulls the "pages" array out of a wrapper object and returns its elements as an untyped
 * List<Object>, decoded with the plain Gson from GsonProvider.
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

public class PageListDeserializer implements JsonDeserializer<Object> {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parsePages(json, typeOfT, context);
    }

    /**
     * json must be an object; if it has no "pages" member, list is null, Gson's fromJson returns
     * null for a null element, and so this method returns null.
     */
    public List<Object> parsePages(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonElement list = json.getAsJsonObject().get("pages");
        List<Object> models = GsonProvider.getPlainGson().fromJson(list, new TypeToken<List<Object>>() {
        }.getType());
        return models;
    }
}
