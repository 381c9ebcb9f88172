/*
 * Lazily creates and caches two Gson instances. The plain one stores tokens and reads error
 * envelopes. The adapted one carries the API's custom deserializers, and MeshapiClient hands it to
 * Retrofit's converter. Each is built on its first request and reused afterwards.
 */
package uk.co.privirio.meshapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import uk.co.privirio.meshapi.deserializers.OrderDeserializer;
import uk.co.privirio.meshapi.deserializers.PageListDeserializer;
import uk.co.privirio.meshapi.deserializers.ProductListDeserializer;
import uk.co.privirio.meshapi.deserializers.SearchResultDeserializer;
import uk.co.privirio.meshapi.objects.Product;
import uk.co.privirio.meshapi.objects.ProductList;

/**
 * Handles access and retrieval of Gson objects for serializing and deserializing
 */
public class GsonProvider {
    private static Gson adaptedGson = null;
    private static Gson plainGson = null;

    public static Gson getPlainGson() {
        if (plainGson == null) {
            plainGson = new Gson();
        }
        return plainGson;
    }

    public static Gson getAdaptedGson() {
        if (adaptedGson == null) {
            // Registers ProductListDeserializer and PageListDeserializer both against
            // List<Object>, SearchResultDeserializer for ProductList and OrderDeserializer for
            // Product. The instance is cached, so its adapter set is fixed at the first call.
            adaptedGson = new GsonBuilder()
                    .registerTypeAdapter(new TypeToken<List<Object>>(){}.getType(), new ProductListDeserializer())
                    .registerTypeAdapter(ProductList.class, new SearchResultDeserializer())
                    .registerTypeAdapter(Product.class, new OrderDeserializer())
                    .registerTypeAdapter(new TypeToken<List<Object>>() {
                    }.getType(), new PageListDeserializer())
                    .create();
        }
        return adaptedGson;
    }
}
