package uk.co.privirio.meshapi.deserializers;

import com.google.a.c.a_2;
import com.google.a.j;
import com.google.a.k;
import com.google.a.l;
import com.google.a.p;

import java.lang.reflect.Type;
import java.util.List;

import uk.co.privirio.meshapi.GsonProvider;

/**
 * Decodes a product list with the plain Gson into generic objects. The context passed in is not
 * used.
 */
public class ProductListDeserializer implements k {
    @Override
    public Object b(l json, Type typeOfT, j context) throws p {
        return parseList(json, typeOfT, context);
    }

    public List<Object> parseList(l json, Type typeOfT, j context) throws p {
        List<Object> models;
        // the products come either as a bare array or wrapped in a "products" member
        if(json.h()) {
            models = GsonProvider.getPlainGson().a(json, new a_2<List<Object>>() {
            }.b());
        }
        else {
            // The wrapped form reads only "products"; other members of the wrapper are dropped.
            l list = json.l().b("products");
            models = GsonProvider.getPlainGson().a(list, new a_2<List<Object>>() {
            }.b());
        }
        return models;
    }
}
