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
 * Only the "pages" member is decoded, with the plain Gson, into generic objects. Other members are
 * dropped.
 */
public class PageListDeserializer implements k {
    @Override
    public Object b(l json, Type typeOfT, j context) throws p {
        return parsePages(json, typeOfT, context);
    }

    public List<Object> parsePages(l json, Type typeOfT, j context) throws p {
        l list = json.l().b("pages");
        List<Object> models = GsonProvider.getPlainGson().a(list, new a_2<List<Object>>() {
        }.b());
        return models;
    }
}
